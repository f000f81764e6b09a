/*
 * Turns a permission set ("font.permissions" entity) into access-control records and keeps them in
 * step with it. Creating them reads each attribute of the permset and asks the shared producer for
 * ACLs, then adds a fixed baseline list. It then collapses equivalent entries and hands the result
 * to AclManager in one batch. Retrieval queries the persistor for ACLs whose subject is the
 * permset guid, and deletion reuses that query and passes the found guids to AclManager. The guid
 * overload of create loads the entity with the caller's credentials and then runs the entity
 * overload.
 */
package dalveza.font.manager;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.core.manager.AclProducer;
import dalveza.esp.db.Query;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Delegate used to encapsulate the creation of Access Control objects from Permissions.
 */

public class AclDelegate
{
	/**
	* Constructor.
	*/

	public AclDelegate()
	{
		// The producer is fetched once per delegate and reused for every permission attribute in
		// createACLsForPermset.
		producer = AclProducer.getInstance();
	}

	/**
	* Retrieves any ACL entities (value type) that are associated with the given permset.
	*/

	public Collection<AccessControl> retrieveACLsForPermset(Credentials creds, String 
		permsetGuid) throws EspException
	{
		// Both values are required because the query is scoped by credentials and filtered by
		// subject.
		if ( (creds == null) || (permsetGuid == null) )
		{
			throw new IllegalArgumentException("creds and permsetGuid cannot be null"); 
		}

		// The persistor query takes a set of subject guids, so a one-element set limits the result
		// to ACLs of this permset alone.
		Set<String> targetGuids = new HashSet<String>();
		targetGuids.add(permsetGuid);

		PersistorIF pif = PersistorFactory.getPersistor();
		PermissionsQueriesIF pqif = pif.getPermissionsQueriesIF();
		Set<AccessControl> results = pqif.getAccessControlsForSubjects(targetGuids, creds);

		return results;
	}

	/**
	* Removes any ACL entities (value type) that are associated with the given permset.
	*/

	public void deleteACLsForPermset(Credentials creds, String permsetGuid) throws EspException
	{
		if ( (creds == null) || (permsetGuid == null) )
		{
			throw new IllegalArgumentException("creds and permsetGuid cannot be null"); 
		}

		// Uses the same subject query as retrieval, so only ACLs whose subject is this permset are
		// removed.
		Collection<AccessControl> acls = retrieveACLsForPermset(creds, permsetGuid);
		
		// A null or empty result skips AclManager entirely, so deleting for a permset with no ACLs
		// is a no-op.
		if (acls != null)
		{
			if (!acls.isEmpty())
			{
				// The array is sized to the collection, and i fills slots 0 to size-1 in iteration
				// order.
				String[] aclGuidsToDelete = new String[acls.size()];
				int i = 0;

				for (AccessControl acl : acls)
				{
					aclGuidsToDelete[i] = acl.getGUID();
					i++;
				}
				
				// All found guids are deleted in a single AclManager call.
				new AclManager().deleteAccessControls(creds, aclGuidsToDelete);
			}
		}
	}

	/**
	* Creates ACLs assocated with the given permset guid.
	*/

	public void createACLsForPermset(Credentials creds, String permsetGuid) throws EspException
	{
		// Only the guid is checked here; creds are passed through to the lookup unchecked.
		if (permsetGuid == null)
		{
			throw new IllegalArgumentException("permset cannot be null"); 
		}

		CommonQueriesIF commonQueries =
		PersistorFactory.getPersistor().getCommonQueriesIF();
		// If no entity is found and null comes back, the entity overload rejects it with
		// IllegalArgumentException.
		Entity permset = commonQueries.getEntityForGuid("font.permissions", 
			permsetGuid, Query.makeReturnTemplate(true, false), true, creds);

		createACLsForPermset(creds, permset);
	}

	/**
	* Creates ACLs associated with the given permset.
	*/

	public void createACLsForPermset(Credentials creds, Entity permset) throws EspException
	{
		//Mapping of Permissions to ACLs

		Collection<AccessControl> acls = new ArrayList<AccessControl>();
		
		// The null check comes before any use of permset, because its guid becomes the subject of
		// every ACL.
		if (permset == null)
		{
			throw new IllegalArgumentException("permset cannot be null");
		}
	
		String permsetGuid = permset.getGUID();

		if (permsetGuid == null)
		{
			throw new IllegalArgumentException("permset guid cannot be null");
		}

		// Each attribute that has both a name and a value is given to the producer together with
		// the permset guid.
		Collection<Attribute> attrs = permset.getAttributesAsCollection();

		if (attrs != null)
		{
			Iterator<Attribute> attIter = attrs.iterator();

			while (attIter.hasNext())
			{
				Attribute attr = attIter.next();

				if ( (attr != null) && (attr.getName() != null) && (attr.getValue() != null) )
				{
					// A null result from the producer adds nothing, and that attribute contributes
					// no ACLs.
					Collection<AccessControl> aclsToAdd = producer.makeACLsForPermission(attr, permsetGuid);
					
					if (aclsToAdd != null)
					{
						acls.addAll(aclsToAdd);
					}
				}
			}
		}

		// Baseline entries are appended after the permission-derived ones, so a derived entry wins
		// the duplicate check when both are equivalent.
		Collection<AccessControl> baselineACLs = makeBaselineACLs(permsetGuid);
		acls.addAll(baselineACLs);

		//Remove duplicate acls.

		final Collection<AccessControl> newACLsToAdd = new ArrayList<AccessControl>();

		// Each candidate is compared with every entry kept so far using isEquivalent, and only the
		// first equivalent one is kept. Example: a derived deny that is equivalent to a later
		// baseline grant keeps the deny object, which is then flipped to a grant.
		for (AccessControl acl : acls)
		{
			boolean match = false;

			for (AccessControl addedACL : newACLsToAdd)
			{
				if (acl.isEquivalent(addedACL))
				{
					match = true;

					//Handle denies. If duplicate ACLs exist, one of which
					// is a grant and other is a deny, merge the two & 
					// keep the grant.
					if (acl.getGrant() && !addedACL.getGrant())
					{
						// The kept object itself is changed, so one grant among equivalent entries
						// makes the stored ACL a grant no matter the order.
						addedACL.setGrant(true);
					}

					break;
				}
			}

			if (!match)
			{
				newACLsToAdd.add(acl);
			}
		}

		if (newACLsToAdd.isEmpty())
		{
			return;
		}

		// AclManager takes an array, so the deduplicated list is copied in its kept order.
		AccessControl[] aclsAsArray = new AccessControl[newACLsToAdd.size()];
		int i = 0;

		for (AccessControl acl : newACLsToAdd)
		{
			aclsAsArray[i] = acl;
			i++;
		}

		if (  (aclsAsArray != null) && (aclsAsArray.length > 0) )
		{
			// All new ACLs are added in one AclManager call with the caller's credentials.
			AclManager am = new AclManager();
			am.addAccessControls(creds, aclsAsArray);
		}
		
	}

	/**
	* Provides 'baseline' ACLs for the permset.
	* @param permsetSubjectGuid - e.g. the guid for the 'font.permissions' entity of interest
	* @return a Collection of ACL entities.
	*/

	private Collection<AccessControl> makeBaselineACLs(String permsetSubjectGuid)
	{
		// Every baseline ACL uses this guid as its subject, so it must be present.
		if (permsetSubjectGuid == null)
		{
			throw new IllegalArgumentException("Subject guid cannot be null");
		}
	
		Collection<AccessControl> acls = new ArrayList<AccessControl>();
		
		// Builds eleven entries, each a grant with the permset as subject. The first two set only
		// a numeric action target, and the rest pair an action number with an entity or attribute
		// definition name.
		AccessControl queryACL = new AccessControl();
		queryACL.setActionTarget(7);
		queryACL.setGrant(true);
		queryACL .setSubject(permsetSubjectGuid);
		acls.add(queryACL);
		
		AccessControl aclACL = new AccessControl();
		aclACL.setActionTarget(15);
		aclACL.setGrant(true);
		aclACL.setSubject(permsetSubjectGuid);
		acls.add(aclACL);

		AccessControl familyACL = new AccessControl();
		familyACL.setActionWithDefTarget(5, "font.family");
		familyACL.setGrant(true);
		familyACL.setSubject(permsetSubjectGuid);
		acls.add(familyACL);

		AccessControl smartACL = new AccessControl();
		smartACL.setActionWithDefTarget(5, "font.smartSet");
		smartACL.setGrant(true);
		smartACL.setSubject(permsetSubjectGuid);
		acls.add(smartACL);

		AccessControl deleteSmartACL = new AccessControl();
		deleteSmartACL.setActionWithDefTarget(6, "font.smartSet");
		deleteSmartACL.setGrant(true);
		deleteSmartACL.setSubject(permsetSubjectGuid);
		acls.add(deleteSmartACL);

		AccessControl renameSmartACL = new AccessControl();
		renameSmartACL.setActionWithDefTarget(9, "font.smartSet.name");
		renameSmartACL.setGrant(true);
		renameSmartACL.setSubject(permsetSubjectGuid);
		acls.add(renameSmartACL);

		AccessControl changeQuerySmartACL = new AccessControl();
		changeQuerySmartACL.setActionWithDefTarget(9, "font.smartSet.query");
		changeQuerySmartACL.setGrant(true);
		changeQuerySmartACL.setSubject(permsetSubjectGuid);
		acls.add(changeQuerySmartACL);

		AccessControl updateWkgpSmartACL = new AccessControl();
		updateWkgpSmartACL.setActionWithDefTarget(10, "font.smartSet.workgroup");
		updateWkgpSmartACL.setGrant(true);
		updateWkgpSmartACL.setSubject(permsetSubjectGuid);
		acls.add(updateWkgpSmartACL);

		AccessControl deleteWkgpSmartACL = new AccessControl();
		deleteWkgpSmartACL.setActionWithDefTarget(11, "font.smartSet.workgroup");
		deleteWkgpSmartACL.setGrant(true);
		deleteWkgpSmartACL.setSubject(permsetSubjectGuid);
		acls.add(deleteWkgpSmartACL);
		
		AccessControl updateUserSmartACL = new AccessControl();
		updateUserSmartACL.setActionWithDefTarget(10, "font.smartSet.font-user");
		updateUserSmartACL.setGrant(true);
		updateUserSmartACL.setSubject(permsetSubjectGuid);
		acls.add(updateUserSmartACL);

		AccessControl deleteUserSmartACL = new AccessControl();
		deleteUserSmartACL.setActionWithDefTarget(11, "font.smartSet.font-user");
		deleteUserSmartACL.setGrant(true);
		deleteUserSmartACL.setSubject(permsetSubjectGuid);
		acls.add(deleteUserSmartACL);

		return acls;
	}

	/*State.*/
	
	AclProducer producer;
}
