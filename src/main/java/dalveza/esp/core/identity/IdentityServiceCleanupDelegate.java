package dalveza.esp.core.identity;

import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ProductImplLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Takes the users of an identity service out of workgroups when mappings or the whole service are
 * deleted, then strips identity-service attributes from those users. The instance keeps its
 * workgroup cache and user map across calls.
 */
public class IdentityServiceCleanupDelegate {

	// cache creds and manager instance to go with them
	Credentials         creds;
	EntityManager entityMgr;
	IdentityModelIF     identityModel;
	IdentityServiceDescription    resolvedService;
	IdentityServiceConnectionIF connection;
	Long                instantiationTime  = System.nanoTime();

	public IdentityServiceCleanupDelegate(Credentials creds) {
		this.creds = creds;
		this.entityMgr = new EntityManager(true);
	}



	boolean serviceIsBeingDeleted = false;

	Map<String,Entity> workgroupEntityCache = new HashMap<String,Entity>();

	private Set<String> identityServiceUserGuids;

	private Map<String,Entity> identityServiceUsers;

	/**
	 * A null or empty read result returns early. Null elements are dropped in place, so the
	 * returned collection must support Iterator.remove.
	 */
	public void removeUsersForMappingsBeingDeleted(String[] mappingUuids) throws EspException {
		Collection<IdentityMapping> resolvedMappings = null;
		resolvedMappings = entityMgr.getPersistor().getCrudIF().readIdentityMappings(mappingUuids, creds);

		if (resolvedMappings == null || resolvedMappings.size() == 0) {
			// nothing to do
			return;
		}

		Iterator<IdentityMapping> iMapping = resolvedMappings.iterator();
		while (iMapping.hasNext()) {
			IdentityMapping mapping = iMapping.next();
			if (mapping == null) {
				iMapping.remove();
			}
		}


		IdentityMapping[] mappingArray = resolvedMappings.toArray(new IdentityMapping[0]);

		// cleanup users in workgroups for the mappings
		if (removeUsersForMappingsBeingDeleted(mappingArray, null)) {
			// not hugely efficient to run this one on each call, but doesn't hurt much
			demoteOrphanedUsersForService(mappingArray[0].identityServiceUuid);
		}
	}

	private boolean removeUsersForMappingsBeingDeleted(IdentityMapping[] mappings, String identityServiceUuid) throws EspException {
		boolean changeApplied = false;

		Collection<String> workgroupGuids = new HashSet<String>();

		// build up workgroups to examine and keep track of idsvc uuid
		for (IdentityMapping mapping : mappings) {
			if (mapping != null) {
				workgroupGuids.add(mapping.getTargetGroupGuid());

				// The first non-null mapping fixes the service UUID when none was passed. Any
				// mapping with a different UUID throws, and that includes a mismatch with a UUID
				// passed by the caller.
				if (identityServiceUuid == null) {
					// first loop-through
					identityServiceUuid = mapping.getIdentityServiceUuid();
				} else if (!identityServiceUuid.equals(mapping.getIdentityServiceUuid())) {
					// only mappings of a single identity service are supported
					throw new EspException("InternalServerError - mappings from different services specified for deletion in 1 transaction");
				}
			}
		}

		// resolve workgroups
		Collection<Entity> workgroups = resolveWorkgroups(workgroupGuids);

		// find out which users have membership in those workgroups and are associated with the given identity service

		/**
		 * This step creates a listing of all users (from the database) who are 
		 * associated with the given identity service, keyed by their entity GUIDs.
		 */
		

		Entity[] idsvcUsers = IdentityServiceLocalQueries.queryForAllIdentityServiceUsers(entityMgr, creds, identityServiceUuid);
		// create guids list and cache
		identityServiceUsers = new HashMap<String,Entity>();
		// Users are keyed by GUID, and a repeated GUID keeps the last entity. The demote methods
		// later read this map, so they must run after it is built.
		for (Entity user : idsvcUsers) {
			identityServiceUsers.put(user.getGUID(), user);
		}

		// set for reference lists
		identityServiceUserGuids = identityServiceUsers.keySet();

		Map<String, Set<String>> removeUserGuidsPerWorkgroupGuid = new HashMap<String, Set<String>>();

		
		/**
		 * Loop through membership of each workgroup entity for the esp.group.user entity relationship, but only
		 * users who are associated with this identity service are of interest; others are discarded.
		 * Users associated with the service AND having a workgroup entity.user relationship are put in a
		 * pending list of users who need to be purged.
		 */
		
		for (Entity workgroup : workgroups) {
			Collection<String> userGuidsInThisGroup = workgroup.getRelationTargetGuidsByDefName("esp.group.user");
			for (String userGuid : userGuidsInThisGroup) {
				// Only members belonging to this service are collected; other members of the
				// workgroup stay.
				if (identityServiceUserGuids.contains(userGuid)) {
					// add to list for this mapping
					Set<String> userGuids = removeUserGuidsPerWorkgroupGuid.get(workgroup.getGUID());
					if (userGuids == null) {
						userGuids = new HashSet<String>();
						removeUserGuidsPerWorkgroupGuid.put(workgroup.getGUID(),userGuids);
					}
					userGuids.add(userGuid);
				}
			}
		}

		if (removeUserGuidsPerWorkgroupGuid.size() > 0) {
			Set<String> wgGuids = removeUserGuidsPerWorkgroupGuid.keySet();
			for (String wgGuid : wgGuids) {
				Set<String> guidsToRemove = removeUserGuidsPerWorkgroupGuid.get(wgGuid);
				if (guidsToRemove != null  && guidsToRemove.size() > 0) {
					// changeApplied is set even when the group update is skipped, so demotion
					// still runs during service deletion.
					changeApplied = true;
					if (!serviceIsBeingDeleted) {
						// skip the group update for a service that is going away
						getIdentityModel().updateUsersInGroup(creds, wgGuid, null, guidsToRemove);
					}
				}
			}
		}

		return changeApplied;
	}

	/**
	 * The flag is never reset, so later calls on this instance also skip group updates. Users are
	 * demoted only if some workgroup held one of them.
	 */
	public void removeUsersForServiceBeingDeleted(String identityServiceUuid, IdentityMapping[] mappings) throws EspException {
		serviceIsBeingDeleted = true;
		// cleanup users in workgroups for the mappings
		if (removeUsersForMappingsBeingDeleted(mappings, identityServiceUuid)) {
			demoteAllUsersForService(identityServiceUuid);
		}
	}

	private void demoteOrphanedUsersForService(String identityServiceUUID) throws EspException {

		Set<String> userGuids = identityServiceUsers.keySet();
		Collection<Entity> demoteUpdateParam = new ArrayList<Entity>();

		for (String userGuid : userGuids) {
			// Nested groups count, so a user who is only in a nested group is kept.
			Collection<String> wgGuids = getIdentityModel().getGroupsForUser(creds, userGuid, true);
			if (wgGuids.size() == 0) {
				// not in any groups; remove traces
				Entity user = identityServiceUsers.get(userGuid);
				Entity demoter = makeCopyOfUserEntityForDemotion(user);
				demoteUpdateParam.add(demoter);
			}        
		}

		if (demoteUpdateParam.size() > 0) {
			// The copies hold only the attributes to delete, so nothing else is removed from the
			// users.
			entityMgr.deleteAttributesFromEntities(demoteUpdateParam, creds);
		}
	}

	private void demoteAllUsersForService(String identityServiceUUID) throws EspException {

		Set<String> userGuids = identityServiceUsers.keySet();
		Collection<Entity> demoteUpdateParam = new ArrayList<Entity>();

		for (String userGuid : userGuids) {
			// need to demote regardless of group membership
			Entity user = identityServiceUsers.get(userGuid);
			Entity demoter = makeCopyOfUserEntityForDemotion(user);
			demoteUpdateParam.add(demoter);
		}

		if (demoteUpdateParam.size() > 0) {
			entityMgr.deleteAttributesFromEntities(demoteUpdateParam, creds);
		}
	}

	// return template limiting the workgroup fields that are fetched
	private Entity workgroupReturnTemplate = null; 

	/**
	 * Cached workgroups are returned without a query and reflect membership at first fetch. GUIDs
	 * the query does not find are neither returned nor cached, so they are queried again next
	 * time.
	 */
	private Collection<Entity> resolveWorkgroups(Collection<String> workgroupGuids) throws EspException {
		Collection<Entity> results = new ArrayList<Entity>();

		// check cache
		Set<String> guidsForQuery = new HashSet<String>();
		for (String workgroupGuid : workgroupGuids) {
			if (workgroupEntityCache.containsKey(workgroupGuid)) {
				results.add(workgroupEntityCache.get(workgroupGuid));
			} else {
				guidsForQuery.add(workgroupGuid);
			}
		}

		// check if another query required
		if (guidsForQuery.size() > 0) {
			// create return template
			if (workgroupReturnTemplate == null) {
				// The template limits the fetch to the name and the esp.group.user relation, which
				// is all the removal loop reads. It is built once per instance.
				Entity wgrt = new Entity();
				wgrt.setEntityDef("esp.group");
				wgrt.addAttribute(new Attribute("esp.group.name",""));
				Relation relTmpl = new Relation();
				relTmpl.setName("esp.group.user");
				wgrt.addRelation(relTmpl);
				workgroupReturnTemplate = wgrt;
			}

			// query for workgroups by GUIDs
			Set<Entity> wgs = null;
			wgs = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids("esp.group", guidsForQuery, workgroupReturnTemplate, false, creds);

			// add results to array and cache
			if (wgs != null && wgs.size() > 0) {
				// add to return value and also cache for future use
				results.addAll(wgs);
				for (Entity wg : wgs) {
					workgroupEntityCache.put(wg.getGUID(),wg);
				}
			}
		}

		return results;
	}

	/**
	 * The lookup result is cached. If the lookup fails, the field stays null and the next call
	 * retries.
	 */
	protected IdentityModelIF getIdentityModel() throws EspException {
		if (identityModel == null) {
			try {
				identityModel = (IdentityModelIF)
						ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.IDENTITY_MODEL);
			} catch (Exception e) {
				throw new EspException(e);
			}
		}

		return identityModel;
	}

	/**
	 * A null or empty UUID is rejected. If the service caches credentials, the stored login DN and
	 * credential are used; otherwise the caller's are used.
	 */
	protected void resolveServiceAndConnect(IdentityServiceDescription inputService) throws EspException {
		// read it and credentials from DB       
		if (inputService == null  ||  inputService.getUuid() == null  ||  inputService.getUuid().length() == 0) {
			throw new EspException("UnknownIdentityService");
		}

		IdentityServiceDescription dbService = null;
		dbService = entityMgr.getPersistor().getCrudIF().readIdentityService(inputService.getUuid(), creds);
		if (dbService == null) {
			throw new EspException("UnknownIdentityService");
		}

		// cache it
		resolvedService = new IdentityServiceDescription();
		resolvedService.copyAllFieldsExceptCredentials(dbService);
		if (resolvedService.isCacheCredentials()) {
			resolvedService.setLoginDN(dbService.getLoginDN());
			resolvedService.setCredential(dbService.getCredential());
		} else {
			resolvedService.setLoginDN(inputService.getLoginDN());
			resolvedService.setCredential(inputService.getCredential());
		}

		// connect
		this.connection = new IdentityServiceConnection(resolvedService);
		try {
			this.connection.connect();
		}
		catch (Exception e) {
			// A failed connect leaves no connection, so disconnect has nothing to close.
			this.connection = null;
			throw new EspException(e);
		}
	}

	/**
	 * A second call does nothing, because the connection is cleared after the first.
	 */
	protected void disconnect() throws Exception {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}   
	}

	@Override
	protected void finalize() throws Throwable {
		disconnect();
	}

	/**
	 * The copy carries only the GUID, the entity definition, version -1 and whichever
	 * identity-service attributes the source has.
	 */
	protected Entity makeCopyOfUserEntityForDemotion(Entity src) {
		Entity copy = new Entity();
		copy.setEntityDef(src.getEntityDef());
		copy.setGUID(src.getGUID());
		copy.setVersion(-1);
		if (src.hasAttribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF)) {
			copy.addAttribute(src.getAttribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF));
		}
		if (src.hasAttribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF)) {
			copy.addAttribute(src.getAttribute(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF));
		}
		if (src.hasAttribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF)) {
			copy.addAttribute(src.getAttribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF));
		}
		if (src.hasAttribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF)) {
			copy.addAttribute(src.getAttribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF));
		}
		if (src.hasAttribute(IdentityConstants.USER_USESSSO_ATTR_DEF)) {
			copy.addAttribute(src.getAttribute(IdentityConstants.USER_USESSSO_ATTR_DEF));
		}
		if (src.hasAttribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF)) {
			copy.addAttribute(src.getAttribute(IdentityConstants.USER_SSOPRINCIPAL_ATTR_DEF));
		}
		return copy;
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	protected String getUserEntityShortName(Entity ent) {
		Attribute attr = ent.getAttribute("esp.user.shortname");
		if (attr != null) {
			return attr.getValue();
		}
		return null;
	}

	protected String getUserEntityLdapDN(Entity ent) {
		Attribute attr = ent.getAttribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
		if (attr != null) {
			return attr.getValue();
		}
		return null;
	}  
}
