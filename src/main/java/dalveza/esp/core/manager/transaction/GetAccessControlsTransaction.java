/*
 * Builds the list of Access Controls for a single kind of subject named in a set of condition
 * Attributes. The constructor parses and checks the conditions once. It fills the subject fields
 * and the cascade flag, and rejects unknown keys, a lone user or group, and anything but exactly
 * one subject type. doTransaction then runs one query chosen from those fields. Permset and Access
 * Control GUID queries need the arbitrary-ACL right, while a user/group pair goes through a
 * membership check, stored ACLs, synthetic LDAP role ACLs and the handler's cascading. Every
 * lookup goes through the inherited persistor with the caller's credentials.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AclProducer;
import dalveza.esp.core.manager.handler.AccessControlsHandler;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AccessControlSubjectUndefinedException;
import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.UUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Gets the set of Access Controls for exactly one kind of subject: a user/group pair,
  one or more permsets (or all permsets), or one or more Access Control GUIDs.
  If an input user is specified, its value must be accompanied by a given group subject.
  If a value for a user subject is provided, the Access Controls that are returned
  are those for the combination of that user and their supplied group, plus any
  Access Controls derived from LDAP role permissions.
*/

public class GetAccessControlsTransaction extends EspTransaction {
  /**
   * Condition Attributes as given; only the constructor reads them.
   */
  private Attribute[] conditions;
  /**
   * When false, permset and Access Control GUID queries are refused, and a user/group query is
   * allowed only for the caller's own user and group names from the credentials.
   */
  private boolean getArbitraryAclAction;
  /**
   * GUIDs from 'acl.accesscontrol.guid' conditions; the Set drops duplicates, so the same GUID
   * given twice is queried once.
   */
  private Set<String> accessControlGuidsFromInput = new HashSet<String>();    

  //no more than one subject input allowed, plus cascade optional com param
  private String userGuidFromInput = null; 
  /**
   * Must be set exactly when userGuidFromInput is set; the constructor rejects either one alone.
   */
  private String groupGuidFromInput = null;
  private Set<String> permsetGuidsFromInput = new HashSet<String>();
  /**
   * Set by an 'acl.subject.permset.guid' condition with a null or empty value; it selects every
   * permset entity and wins over any explicit permset GUIDs also supplied.
   */
  private boolean getAllPermsets = false;
    
  /**
   * Set from 'acl.option.cascade'; only the user/group query reads it, to pick cascaded or
   * uncascaded results from the handler.
   */
  private boolean cascade = false;

  public GetAccessControlsTransaction(PersistorIF persistor, Attribute[] conditions, 
                                      boolean getArbitraryAclAction,
                                      boolean getOwnAclAction,
  									  Credentials creds) throws PersistenceException {
	super(persistor, creds);

    // Null is rejected here, but an empty array passes the loop and then fails the subject count
    // with AccessControlSubjectUndefinedException.
    if (conditions == null) {
      throw new IllegalArgumentException("Conditions cannot be null");
    }      

    this.conditions = conditions;
    this.getArbitraryAclAction = getArbitraryAclAction;

    // Each condition name is matched exactly and case-sensitively; any other name aborts
    // construction with IllegalArgumentException.
    for (int x = 0; x < this.conditions.length; x++) {
      Attribute attr = this.conditions[x];

      if (attr.getName().equals("acl.accesscontrol.guid")) {
        String guid = getAndValidateGuid(attr, false);
        accessControlGuidsFromInput.add(guid);
      } else if (attr.getName().equals("acl.subject.user.guid")) {
        String guid = getAndValidateGuid(attr, false);
        // A second user key is rejected even when it repeats the same GUID; the group key below
        // follows the same rule.
        if (this.userGuidFromInput != null) {
          throw new IllegalArgumentException("No more than one 'acl.subject.user.guid' subject key can be supplied.");
        }
        this.userGuidFromInput = guid;
      } else if (attr.getName().equals("acl.subject.group.guid")) {
        String guid = getAndValidateGuid(attr, false);
        if (this.groupGuidFromInput != null) {
          throw new IllegalArgumentException("No more than one 'acl.subject.group.guid' subject key can be supplied.");
        }
        this.groupGuidFromInput = guid;
      } else if (attr.getName().equals("acl.subject.permset.guid")) {
        // Permset is the only subject key that accepts an empty value, which getAndValidateGuid
        // returns as the empty string.
        String guid = getAndValidateGuid(attr, true); //empty GUID is acceptable here
        
        if (guid.length() == 0) {
          getAllPermsets = true;
        } else {        
          permsetGuidsFromInput.add(guid);
        }
      } else if (attr.getName().equals("acl.option.cascade")) {
        String cascadeValue = attr.getValue();

        // A null cascade value leaves the flag at its default; other values are compared ignoring
        // case, so 'TRUE' is accepted and 'yes' is rejected.
        if (cascadeValue != null) {
          if (cascadeValue.equalsIgnoreCase("true")) {
            cascade = true;
          } else if (cascadeValue.equalsIgnoreCase("false")) {
            cascade = false;
          } else {
            throw new IllegalArgumentException("Value for condition '" + attr.getName() + 
                                               "' must be either 'true' or 'false'.");
          }
        }      
      }
      else {
        throw new IllegalArgumentException("Condition '" + attr.getName() + "' is not a valid subject or object key.");
      }
    }

    // The user and group keys only work as a pair; this check and the next reject either one
    // without the other.
    if (userGuidFromInput != null && groupGuidFromInput == null) {
      throw new IllegalArgumentException("A 'acl.subject.group.guid' subject must be supplied with a 'acl.subject.user.guid' subject.");
    }

    if (groupGuidFromInput != null && userGuidFromInput == null) {
      throw new IllegalArgumentException("A 'acl.subject.user.guid' subject must be supplied with a 'acl.subject.group.guid' subject.");
    }

    // The user/group pair counts as one subject type. For example, one permset GUID plus one
    // 'acl.accesscontrol.guid' gives a count of 2 and is rejected, while two permset GUIDs give 1
    // and pass.
    int countSubjects = 0;

    if (this.userGuidFromInput != null) {
      countSubjects++;
    }

    if (getAllPermsets || !permsetGuidsFromInput.isEmpty()) {
      countSubjects++;
    }

    if (!accessControlGuidsFromInput.isEmpty()) {
      countSubjects++;
    }

    // Having no subject at all raises the subject-undefined exception, unlike the argument errors
    // above.
    if (countSubjects == 0) {
      throw new AccessControlSubjectUndefinedException("Either a permset, user/group, or AccessControl(s) subject must be supplied.");
    } else if (countSubjects > 1) {
      throw new IllegalArgumentException("Only one subject type (permset GUID, user/group names, or AccessControl GUID(s)) is allowed.");
    }
  }

  public AccessControl[] doTransaction() throws PersistenceException {
    AccessControl[] ret = null;

    try {
      // The constructor allows exactly one subject type, so exactly one branch applies, and the
      // final branch can rely on the user/group pair being set.
      if (getAllPermsets || (!permsetGuidsFromInput.isEmpty())) {
        if (getArbitraryAclAction) {
          ret = doPermsetQuery();
        } else {
          throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }
      } else if (!accessControlGuidsFromInput.isEmpty()) {
        if (getArbitraryAclAction) {
          ret = doAccessControlQuery();
        } else {
          throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }
      } else {
        // No privilege check here: doUserInGroupQuery limits callers without the arbitrary right
        // to their own user and group.
        ret = doUserInGroupQuery();
      }
    }  catch (InsufficientPrivilegesException ipe) {
      // A privilege refusal from any branch leaves this method as InternalDatabaseException with
      // the same message and cause.
      throw new InternalDatabaseException(ipe.getMessage(), ipe);
    }
   	
    return ret;
  }

  private AccessControl[] doAccessControlQuery() throws PersistenceException, 
                                                        AccessControlSubjectUndefinedException {
    Set<AccessControl> accessControlsFromDb = null;

    try {
      // An undefined Access Control GUID is reported as AccessControlSubjectUndefinedException
      // rather than AccessControlUndefinedException.
      accessControlsFromDb = this.persistor.getPermissionsQueriesIF().getAccessControlsForGuids(accessControlGuidsFromInput, true, this.creds);
    } catch (AccessControlUndefinedException e) {
      throw new AccessControlSubjectUndefinedException(e);
    }

    return (AccessControl[])accessControlsFromDb.toArray(new AccessControl[0]);
  }

  /**
   * Resolves the permset subject to permset entity GUIDs, then asks the persistor for the Access
   * Controls attached to those subjects.
   */
  private AccessControl[] doPermsetQuery() throws PersistenceException, AccessControlSubjectUndefinedException {
    Set<Entity> es = null;
    // An empty permset value fetches every 'esp.permset' entity; explicit GUIDs are looked up one
    // set at a time, and an unknown one aborts with the subject-undefined exception.
    if (getAllPermsets) {
      //get any and all conceivable permsets and run with it...
      es = this.persistor.getCommonQueriesIF().getEntitiesForDefname("esp.permset", null, creds);
    } else {
      try {
        es = this.persistor.getCommonQueriesIF().getEntitiesForGuids("esp.permset", 
                                                                            this.permsetGuidsFromInput, 
                                                                            null, true, creds);
      } catch (UnknownEntityException e) {
        throw new AccessControlSubjectUndefinedException(e);
      }
    }

    Set<String> permsetGUIDs = new HashSet<String>();
    for (Entity e: es) {
      permsetGUIDs.add(e.getGUID());
    }
    AccessControl[] ret = null;
    // When no permset entities are found, the method returns null instead of an empty array.
    if (permsetGUIDs.size() != 0) {
      Set<AccessControl> accessControlsFromDb = this.persistor.getPermissionsQueriesIF().
        getAccessControlsForSubjects(permsetGUIDs, this.creds);
      ret = accessControlsFromDb.toArray(new AccessControl[0]);
    }
    return ret;
  }

  /**
   * Resolves the user and group, checks privilege and membership, then merges stored and
   * LDAP-derived ACLs through AccessControlsHandler.
   */
  private AccessControl[] doUserInGroupQuery() throws PersistenceException, AccessControlSubjectUndefinedException, InsufficientPrivilegesException {
    Entity userEntity = null, groupEntity = null;

    //look up user, group
    try {
      // Each lookup asks the persistor only for the attributes named in its return template; the
      // names are used for the privilege check and the error messages.
      userEntity = this.persistor.getCommonQueriesIF().getEntityForGuid("esp.user", this.userGuidFromInput, 
                                                                               Query.makeReturnTemplate(new String[] {"esp.user.shortname"}, null), 
                                                                               true, this.creds);
    } catch (UnknownEntityException e) {
      throw new AccessControlSubjectUndefinedException("Could not find user with guid '" + this.userGuidFromInput + "' in the domain");
    }

    try {
      groupEntity = this.persistor.getCommonQueriesIF().getEntityForGuid("esp.group", this.groupGuidFromInput, 
                                                                         Query.makeReturnTemplate(new String[] {"esp.group.name"}, 
                                                                                                  new String[] {"esp.group.user"}), 
                                                                         true, this.creds);
    } catch (UnknownEntityException e) {
      throw new AccessControlSubjectUndefinedException("Could not find group with guid '" + this.groupGuidFromInput + "' in the domain");
    }
        
    /* If arbitrary query of ACL's is not permitted, only allow the requestor's ACL's
       to be retrieved */
    if (!this.getArbitraryAclAction) {
      Attribute userNameAttribute = userEntity.getAttribute("esp.user.shortname");
      String userName = null;

      if (userNameAttribute != null) {
        userName = userNameAttribute.getValue();
      }

      Attribute groupNameAttribute = groupEntity.getAttribute("esp.group.name");
      String groupName = null;

      if (groupNameAttribute != null) {
        groupName = groupNameAttribute.getValue();
      }

      // The comparison is case-sensitive against the credentials' user and group names, and a
      // missing name attribute on either entity also fails the check.
      if (userName == null || (!userName.equals(this.creds.getValueForKey("credentials.esp.user.name"))) 
          || groupName == null || (!groupName.equals(this.creds.getValueForKey("credentials.esp.group.name")))) {
        throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
      }
    }

    // These names serve only the membership error message below.
    String userName = userEntity.getAttribute("esp.user.shortname").getValue();
    String groupName = groupEntity.getAttribute("esp.group.name").getValue();

    try {
      // Membership is checked before any ACL is read; a failure is reported as an undefined
      // subject rather than as a credentials error.
      this.persistor.getPermissionsQueriesIF().assertUserInGroup(userEntity.getGUID(), groupEntity, this.creds);
    } catch (InvalidCredentialsException ice) {
      throw new AccessControlSubjectUndefinedException("User '" + userName + "' is not a member of group '" + groupName + "'");
    }

    AccessControlsHandler handler = new AccessControlsHandler(this.persistor, this.creds);

    // The synthetic LDAP map is appended to the end of this list before the handler receives it,
    // so the handler sees stored and LDAP ACLs together.
    List<Map<String, Set<AccessControl>>> accessControls = this.persistor.getPermissionsQueriesIF().getAccessControls(userEntity.getGUID(), groupEntity.getGUID(), this.creds);
    appendLdapRoleAcls(userEntity.getGUID(), groupEntity.getGUID(), accessControls, handler);
    handler.setAccessControls(accessControls);

    List<AccessControl> acs = null;

    // Both branches read the same list that was handed to the handler; only the cascade option
    // decides which view is returned.
    if (cascade) {
      acs = handler.getCascadedAccessControls();
    } else {
      acs = handler.getUncascadedAccessControls();
    }

    return (AccessControl[])acs.toArray(new AccessControl[0]);
  }

  /**
   * Compose a Set of "synthetic" LDAP role-based AccessControls and append them, keyed
   *  by a mock permset GUID, to the given access controls List.
   * 
   * Each LDAP role permission granted to the given user and group combination is
   *  turned into real AccessControls with freshly generated GUIDs.
   * 
   * @param userGuid
   * @param groupGuid
   * @param accessControls is the existing List of local access controls to which the
   *          LDAP-based access controls should be appended.
   * @param handler is the caller's AccessControlsHandler.
   * @throws PersistenceException In case of a problem accessing the domain DB
   */
  private void appendLdapRoleAcls(String userGuid, String groupGuid, 
              List<Map<String, Set<AccessControl>>> accessControls, AccessControlsHandler handler) 
        throws PersistenceException {
        
    Map<String, Set<AccessControl>> mockPermAclMap = new HashMap<String, Set<AccessControl>>();
    Set<AccessControl> ldapAcls = new HashSet<AccessControl>();
        
    // A null result from the LDAP role query adds no ACLs, but the empty map entry is still
    // appended below.
    List<Attribute> syntheticLdapPerms = persistor.getPermissionsQueriesIF().getUnionOfLdapRolePermissions(
            userGuid, groupGuid, creds, false);
    if (null != syntheticLdapPerms) {
      AclProducer aclProducer = AclProducer.getInstance();
      for (Attribute ldapPerm : syntheticLdapPerms) {
        // The same fixed GUID literal is passed to the producer here and used as the map key
        // below, so the synthetic ACLs and their map entry share one identifier.
        Collection<AccessControl> acl = aclProducer.makeACLsForPermission(ldapPerm, 
                "F0000000-F000-F000-F000-F00000000000");
        if ((null != acl) && (acl.size() > 0)) {
          for (AccessControl ac : acl) {
            // Each produced ACL receives a newly generated GUID before it is collected.
            ac.setGUID(new UUID().toString());
            ldapAcls.add(ac);
          }
        }                
      }
    }              
    // The map is appended even when ldapAcls is empty, so each call grows the list by exactly one
    // entry.
    mockPermAclMap.put("F0000000-F000-F000-F000-F00000000000", ldapAcls);
    accessControls.add(mockPermAclMap);
  }
    

  /**
   * Returns the attribute's value once it is confirmed to be a valid UUID string; a null or empty
   * value becomes the empty string when allowEmptyGuid is true and is rejected otherwise.
   */
  private String getAndValidateGuid(Attribute attr, boolean allowEmptyGuid) {
    if (attr == null) {
      throw new IllegalArgumentException("attr must be non-null");
    }

    String guid = attr.getValue();

    if (guid == null || guid.length() == 0) {
      if (!allowEmptyGuid) {
        throw new IllegalArgumentException("Empty GUID is not valid in this context.");
      }
      guid = "";
    } else if (!UUID.isValidUUID(guid)) {
      throw new IllegalArgumentException("Attribute value must be a valid guid");
    }

    return guid;
  }
}
