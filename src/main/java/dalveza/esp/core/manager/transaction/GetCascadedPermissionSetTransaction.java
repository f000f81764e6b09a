/*
 * Computes the effective permissions of the credentials' own user and group for one permset
 * Defname. The constructor reads both names from the credentials and the canonical permset
 * definition name from a product lookup. doTransaction resolves the names to entities and turns
 * each level returned by getPermissions into an attribute list. It appends the LDAP role grants as
 * a final list and lets PermissionsHandler cascade them over a baseline of false boolean
 * permissions. That baseline is built once from the permset Entity Definition and kept in a static
 * field for later instances.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CanonicalNamesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.PermissionsHandler;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.ProductImplLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Gets a permission set for the calling user/group pair and a desired permset Defname,
  applying cascading rules. The supplied permset Defname must not be null.

 The permissions handler is given a baseline of every boolean permission Attribute in the
 schema's permset Entity Definition, set to "false", along with the user's and group's
 permsets and any LDAP role-based grants. The returned Entity holds the resulting
 cascaded permission Attributes.
*/
public class GetCascadedPermissionSetTransaction extends EspTransaction {

  /**
   * Shared by all instances; null until makeBaselinePerms first succeeds, and never rebuilt after
   * that.
   */
  private static List<Attribute> baselinePerms = null;
  private String permSetDefname;
  private String userName, groupName;
  /**
   * Static but reassigned by every constructor; a failed lookup is only logged and leaves the
   * previous value, or null on the first call, for makeBaselinePerms.
   */
  private static String CANONICAL_PERMSET_ENTITYDEFNAME;

  public GetCascadedPermissionSetTransaction(PersistorIF persistor, String permSetDefname, 
                                             Credentials creds) throws PersistenceException {
	super(persistor, creds);

    try {
      CanonicalNamesIF namesIF = 
        (CanonicalNamesIF)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CANONICAL_DEF_NAMES);
      CANONICAL_PERMSET_ENTITYDEFNAME = namesIF.getCanonicalPermissionsDefname();
    } catch (Exception e) {
      CoreServiceLog.error("Failed to load canonical names for cascaded permissions transaction.", e);
    }

    if (permSetDefname == null) {
      throw new IllegalArgumentException("permSetDefname input param is null");
    }
    this.permSetDefname = permSetDefname;

    // Both names come from the credentials, so the result always describes the caller's own user
    // and group.
    this.userName = this.creds.getValueForKey("credentials.esp.user.name");
    this.groupName = this.creds.getValueForKey("credentials.esp.group.name");

    if (this.userName == null || this.groupName == null) {
      throw new InvalidCredentialsException("User and Group names must be non-null.");
    }
  
  }
	
public Entity doTransaction() throws PersistenceException {
    Attribute[] caseInsensitiveAttr = new Attribute[] {
      new Attribute("query.option.case-sensitive", "false")
    };

    // The user short name is matched ignoring case, while the group name lookup passes no options.
    Entity user = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user", "esp.user.shortname", 
                                                                                    this.userName, null, caseInsensitiveAttr, this.creds);
    Entity group = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.group", "esp.group.name", 
                                                                                     this.groupName, null, null, this.creds);

    List<List<Entity>> permissions = this.persistor.getPermissionsQueriesIF().getPermissions(user.getGUID(), group.getGUID(), this.permSetDefname, this.creds);

    List<List<Attribute>> listForPermissionsHandler = new ArrayList<List<Attribute>>();

    // Inserting at index x, which equals the current size, keeps each list at the same position as
    // its level in the permissions result; an empty level becomes an empty list so the positions
    // still line up.
    for (int x = 0; x < permissions.size(); x++) {
		List<Entity> permsets = permissions.get(x);

      if (permsets.isEmpty()) {
        listForPermissionsHandler.add(x, new ArrayList<Attribute>());
        continue;
      } else if (permsets.size() != 1) {
        throw new IllegalArgumentException("A permset query with a non-null Defname returned multiple permsets.");
      }

      Entity permset = (Entity)permsets.get(0);
      
      if (permset == null) {
        throw new IllegalArgumentException("A permset query with a non-null Defname returned a null permset entry.");
      }
      
      if (permset.getAttributesAsCollection() != null) {
        listForPermissionsHandler.add(x, new ArrayList<Attribute>(permset.getAttributesAsCollection()));
      } else {
        listForPermissionsHandler.add(x, new ArrayList<Attribute>());
      }
      
    }

    //Factor in any automatic LDAP-based role grants
    List<Attribute> ldapGrantedPerms = persistor.getPermissionsQueriesIF().getUnionOfLdapRolePermissions(
            user.getGUID(), group.getGUID(), creds, false);  //false=no bit checks,focus on specific perm attribute
    if (null == ldapGrantedPerms) {
      ldapGrantedPerms = new ArrayList<Attribute>();  //make an empty collection for LDAP grants
    }
    // The LDAP grants always go last, after every level from getPermissions, even when the list is
    // empty.
    listForPermissionsHandler.add(ldapGrantedPerms); //add our LDAP grant synthetic permset to the group hierarchy list
    
    PermissionsHandler handler = new PermissionsHandler(this.creds);
    handler.setPermissions(listForPermissionsHandler);
    // Checked here so the synchronized builder is skipped once the baseline exists.
    if (null == baselinePerms) {
      makeBaselinePerms();
    }
    handler.setBaselinePerms(baselinePerms);

    Entity ent = new Entity();
    
    ent.addAttributes(handler.getCascadedPermissions());

    return ent;
  }

  /**
   * Builds one Attribute valued 'false' for each AttributeDef whose value type is 'boolean',
   * ignoring case; a definition with two boolean and one string attribute yields two entries.
   */
  private synchronized void makeBaselinePerms() throws PersistenceException {
    if (null != baselinePerms) {
      return;
    }
    List<Attribute> basePerms = new ArrayList<Attribute>();
    EntityDef permSetDef = null;
    try {
      permSetDef = persistor.getDefsIF().getEntityDefForName(
          CANONICAL_PERMSET_ENTITYDEFNAME, true, true, creds);
      Collection<AttributeDef> permDefs = permSetDef.getAttributeDefsAsCollection();
      if (null != permDefs) {
        for (AttributeDef permDef : permDefs) {
          if (permDef.getValueType().equalsIgnoreCase("boolean")) {
            Attribute basePerm = new Attribute(permDef.getName(), "false");
            basePerms.add(basePerm);
          }
        }        
      }
    } catch (PersistenceException pe) {
      // A PersistenceException is logged and rethrown, leaving the baseline null so a later call
      // tries again; any other Throwable is only logged, and the list built so far is still
      // cached.
      CoreServiceLog.debug("Unexpected exception fetching permission entity def", pe);
      throw pe;
    } catch (Throwable th) {
      CoreServiceLog.debug("Unexpected exception fetching permission entity def", th);
    }
    baselinePerms = basePerms;
  }
}
