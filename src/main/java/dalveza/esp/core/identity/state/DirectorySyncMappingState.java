/*
 * Collects and caches what one directory-sync pass needs: local users, roles, user-in-group
 * contexts and stored LDAP objects for a target workgroup, plus the LDAP items reached by walking
 * mapping entries through users, groups and OUs. buildStateData runs three phases in a fixed
 * order. It loads local data, then queries LDAP for each mapping entry, then compares the two
 * sides to find LDAP users not in the workgroup and in-group users that no longer exist in LDAP.
 * Item lookups for entries, stored objects and group members go through
 * queryLDAPAndCacheResultsByUuidOrDN, which reads and updates shared sets of cached items,
 * processed DNs and missing uuids and DNs to avoid repeat queries. While entries are walked, the
 * current entry's role guid is held in a field, so each cached user collects the roles of every
 * entry that reaches it. Getters mostly expose the collections themselves for later sync steps,
 * and callers fill the promotion and dupe lists.
 */
package dalveza.esp.core.identity.state;

import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.OperationTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;

/**
 * Nothing here is ever cleared, so each build method adds to what earlier calls left;
 * allESPLdapUsers is replaced by whichever of buildLocalWorkgroupStateData or
 * buildGlobalUserStateData ran last.
 */
public class DirectorySyncMappingState
{

	//================= INPUT DATA ==================

	IdentityMapping mapping;

	//================= SCRATCH DATA ===================

	Entity workgroup;
	/**
	 * Role guid given to mapping entries with no role override. It comes from the workgroup's
	 * defaultRole relation, else from the role named Regular User; otherwise it stays null.
	 */
	String groupDefaultRole;

	EntityManager entityMgr;
	Credentials credentials;
	/**
	 * Used for every LDAP query; its descriptor supplies the default search base and the identity
	 * service uuid that selects local LDAP users.
	 */
	IdentityServiceConnectionIF ldapConn;

	// ESP Data
	Map<String, Entity> espUsersInGroupByGuid = new HashMap<String, Entity>();
	/**
	 * All roles keyed by guid, loaded only when the workgroup was found.
	 */
	Map<String, Entity> espRolesByGuid = new HashMap<String, Entity>();
	/**
	 * User-in-group-context entities whose group relation points at the target workgroup, loaded
	 * only when the workgroup has user relations.
	 */
	Map<String, Entity> espUGContextsByGuid = new HashMap<String, Entity>();
	/**
	 * Stored LDAP-object entities keyed by LDAP uuid; a later entity with the same uuid replaces
	 * an earlier one.
	 */
	Map<String, Entity> espLdapObjectsByLdapUuid = new HashMap<String, Entity>();
	/**
	 * Null until a build method sets it.
	 */
	Entity[] allESPLdapUsers = null;

	// LDAP Data
	Map<String, IdentityServiceQueryResultItem> ldapItemsByUuid = new HashMap<String, IdentityServiceQueryResultItem>();
	/**
	 * Filled only for cached items, so a DN that was missing or that has since moved has no entry.
	 */
	Map<String, String> currentLdapDnsToUuids = new HashMap<String, String>();
	/**
	 * DNs that need no further lookup: DNs of cached items, DNs whose query found nothing, and old
	 * DNs of items that moved.
	 */
	Set<String> ldapDNsProcessed = new HashSet<String>();
	/**
	 * Holds uuids and DNs whose query found nothing or that belong to disabled users; caching an
	 * item later removes its uuid and DN again.
	 */
	Set<String> missingLdapUUIDs = new HashSet<String>();
	Set<String> missingLdapDNs = new HashSet<String>();
	/**
	 * Disabled users keyed by uuid; the query path returns null for them instead of caching them.
	 */
	Map<String, IdentityServiceQueryResultItem> disabledUserItemMap = new HashMap<String, IdentityServiceQueryResultItem>();
	/**
	 * LDAP uuids named by user-exclusion entries or by stored exclusion objects.
	 */
	Set<String> excludedUserLdapUUIDs = new HashSet<String>();
	// old DN -> new DN
	Map<String, String> oldToChangedLdapDNs = new HashMap<String, String>();
	// LDAP user UUIDs that have no matching user in the workgroup
	Set<String> ldapUserUUIDsNotInWorkgroup = new HashSet<String>();
	/**
	 * Local users whose LDAP uuid is in ldapUserUUIDsNotInWorkgroup, keyed by local guid.
	 */
	Map<String, Entity> espUsersNotInWorkgroupByGuid = new HashMap<String, Entity>();

	// accumulates user role guids encountered in the current collection of mapping entries
	Map<String, Set<String>> ldapUserUuidToMappedRoleGuidSet = new HashMap<String, Set<String>>();

	// users that are scheduled to be created.
	// gets populated later in the process
	Map<String, Entity> promotedUsers = new HashMap<String, Entity>();

	// duplicate local users sharing one LDAP UUID that are marked for demotion
	List<Entity> dupeUsersToDemote = new ArrayList<Entity>();

	/**
	 * Role guid of the mapping entry being walked. It is assigned only in the entry loop of
	 * buildDirectoryStateData and reset to null afterwards; while it is null, no role is recorded
	 * for any user.
	 */
	String currentEntryRoleGuid = null;


	/**
	 * Only stores its arguments; the build methods check for nulls and throw EspException when a
	 * needed input is missing.
	 */
	public DirectorySyncMappingState(IdentityMapping mapping, EntityManager entMgr, Credentials creds, IdentityServiceConnectionIF connection)
	{
		this.mapping = mapping;
		this.workgroup = null;
		this.entityMgr = entMgr;
		this.credentials = creds;
		this.ldapConn = connection;
	}


	/**
	 * The phases must run in this order. Entry processing reads groupDefaultRole, which the local
	 * phase sets. The contingent phase compares the LDAP items cached by entry processing with the
	 * in-group users loaded by the local phase. A missing target group guid or any null input
	 * throws before any query runs.
	 */
	public void buildStateData() throws EspException
	{
		// inputs needed from the directory mapping to process queries and parse query response data
		if(mapping != null && entityMgr != null && credentials != null && ldapConn != null && mapping.getTargetGroupGuid() != null)
		{
			// level zero: query UTS info for workgroup and query LDAP info for entries
			Long startTime = System.nanoTime();
			buildLocalWorkgroupStateData();
			Long duration = OperationTimer.calculateDurationInMillis(startTime);
			CoreServiceLog.info("DIRSYNCPROFILE: buildLocalWorkgroupStateData() ms: " + duration.toString());

			startTime = System.nanoTime();
			buildDirectoryStateData();
			duration = OperationTimer.calculateDurationInMillis(startTime);
			CoreServiceLog.info("DIRSYNCPROFILE: buildDirectoryStateData() ms: " + duration.toString());

			// level one: based on the initial directory sync data, query ldap for information on contingent things
			startTime = System.nanoTime();
			buildContingentStateData();
			duration = OperationTimer.calculateDurationInMillis(startTime);
			CoreServiceLog.info("DIRSYNCPROFILE: buildContingentStateData() ms: " + duration.toString());
		}
		else
		{
			throw new EspException("InvalidParameterData - DirectoryMappingState was not propertly constructed for mapping sync.");
		}
	}

	/**
	 * Walks stored LDAP-object entities through the same cached query paths as mapping entries.
	 * After buildStateData has finished, currentEntryRoleGuid is null, so this walk records no
	 * roles.
	 */
	public void buildLdapObjectStateData(Collection<Entity> ldapObjects) throws EspException
	{
		if(entityMgr != null && credentials != null && ldapConn != null)
		{
			for(Entity ldapObject : ldapObjects)
			{
				String ldapUuid = ldapObject.getAttributeValueString("esp.ldap-object.uuid");
				// The object is indexed before its type is parsed, so it stays in the map even
				// when the type is unknown or fails to parse.
				espLdapObjectsByLdapUuid.put(ldapUuid, ldapObject);
				String ldapDN = ldapObject.getAttributeValueString("esp.ldap-object.dn");
				String objTypeStr = ldapObject.getAttributeValueString("esp.ldap-object.type");

				// Integer.parseInt throws NumberFormatException for null or non-numeric text,
				// which ends the whole walk.
				switch(Integer.parseInt(objTypeStr))
				{
					case IdentityMappingEntry.SOURCE_TYPE_GROUP:
						queryLDAPAndCacheResultsForGroup(ldapUuid, ldapDN, "group");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_USER:
						queryLDAPAndCacheResultsForUser(ldapUuid, ldapDN, "user");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION:
						// Unlike an exclusion entry that carries a uuid in
						// buildDirectoryStateData, this one is also queried, so the excluded user
						// can end up in ldapItemsByUuid.
						excludedUserLdapUUIDs.add(ldapUuid);
						queryLDAPAndCacheResultsForUser(ldapUuid, ldapDN, "user exclusion");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_OU:
						queryLDAPAndCacheResultsForOU(ldapUuid, ldapDN, "ou");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP:
						queryLDAPAndCacheResultsForGroup(ldapUuid, ldapDN, "group");
						break;
					default:
						CoreServiceLog.warn("Unknown mapping entry source-type: " + objTypeStr);
						break;
				}

			}
		}
		else
		{
			throw new EspException("InvalidParameterData -DirectoryMappingState was not properly constructed for ldap object sync.");
		}
	}

	/**
	 * Selects users with fromldap 'T' whose every row in the workgroup-user table has eid1 equal
	 * to 1, returning guid, short name, source DN and source uid in that column order.
	 */
	private static String UTS_SPECIFIC_LDAP_USER_IN_NO_GROUP_QUERY_SQL = "SELECT guid, esp_user_shortname, font_user_ldapsourcedn,  font_user_ldapsourceuid FROM font__font_user WHERE id IN (" +
	    "    SELECT eid2 FROM font__font_workgroup__esp_group_user WHERE eid2 NOT IN (" +
	        "        SELECT eid2 FROM font__font_workgroup__esp_group_user WHERE eid1 <> 1" +
		    "    )" +
		") AND font_user_fromldap = 'T'";
	/**
	 * Replaces allESPLdapUsers with those users and checks each one against LDAP, adding the ones
	 * not found to the missing sets. It uses existence queries only, so found users are not
	 * cached.
	 */
	public void buildGlobalUserStateData() throws EspException
	{
		SQLQuery query = getEntityMgr().getPersistor().getSessionIF().getCurrentSession().createSQLQuery(UTS_SPECIFIC_LDAP_USER_IN_NO_GROUP_QUERY_SQL);
		// Declaring the scalars makes each row come back as an Object array of four strings in
		// select order, which the length check below relies on.
		query.addScalar("guid", Hibernate.STRING);
		query.addScalar("esp_user_shortname", Hibernate.STRING);
		query.addScalar("font_user_ldapsourcedn", Hibernate.STRING);
		query.addScalar("font_user_ldapsourceuid", Hibernate.STRING);

		List results = query.list();
		Collection<Entity> orphanedLdapUsers = new ArrayList<Entity>();

		if(null != results && results.size() > 0)
		{
			for(Object result : results)
			{
				Object[] resultArray = (Object[])result;
				if(null != resultArray && resultArray.length == 4)
				{
					Entity userEnt = new Entity();
					userEnt.setEntityDef(IdentityConstants.USER_ENTITY_DEF);
					// The entity carries only these four values and version -1; it is not a fully
					// loaded user.
					userEnt.setVersion(-1);

					userEnt.setGUID(resultArray[0].toString());
					userEnt.setAttributeValue("esp.user.shortname", resultArray[1].toString());
					if(null != resultArray[2])
					{
						userEnt.setAttributeValue(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, resultArray[2].toString());
					}
					if(null != resultArray[3])
					{
						userEnt.setAttributeValue(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, resultArray[3].toString());
					}

					orphanedLdapUsers.add(userEnt);
				}
			}
		}

		allESPLdapUsers = orphanedLdapUsers.toArray(new Entity[0]);
		CoreServiceLog.info("Found " + allESPLdapUsers.length + " Orphaned Users");
		for (Entity orphanedLdapUser : orphanedLdapUsers)
		{
			String ldapUuid = orphanedLdapUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
			String ldapDN = orphanedLdapUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);

			// A uuid lookup is preferred and the DN only narrows its search base; a user with
			// neither value is only logged.
			if(null != ldapUuid)
			{
				String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
				if(null == searchBase)
				{
					searchBase = ldapConn.getDesc().getDefaultSearchBase();
				}
				Long startTime = System.nanoTime();
				boolean found = IdentityServiceLDAPQueries.queryExistenceByUuid(ldapUuid, ldapDN, searchBase, ldapConn);
				Long duration = OperationTimer.calculateDurationInMillis(startTime);
				CoreServiceLog.debug("DIRSYNCPROFILE: QUERY_BY_UUID_ORPHANED_USER: " + ldapDN  + " ms: " + duration.toString());

				// Not found adds the uuid to the missing set, and the DN too when there is one.
				if(!found)
				{
					missingLdapUUIDs.add(ldapUuid);
					if(null != ldapDN)
					{
						missingLdapDNs.add(ldapDN);
					}
				}
			}
			else if(null != ldapDN)
			{
				boolean found = IdentityServiceLDAPQueries.queryExistenceByDn(ldapDN, ldapConn);
				CoreServiceLog.info("DIRSYNCPROFILE: query orphaned users by DN: " + ldapDN);
				if(!found)
				{
					missingLdapDNs.add(ldapDN);
				}
			}
			else
			{
				CoreServiceLog.warn("User " + orphanedLdapUser.getAttributeValueString("esp.user.shortname") + " marked as ldap user but has no ldap uuid or dn.");
			}
		}
	}

	/**
	 * Loads local data in a fixed order: the workgroup and its default-role relation, its users
	 * and contexts, all LDAP users of this identity service, all roles, then all stored LDAP
	 * objects. Roles come after the relation lookup because the roles pass fills groupDefaultRole
	 * only when the relation gave none.
	 */
	private void buildLocalWorkgroupStateData() throws EspException
	{
		String wgGuid = mapping.getTargetGroupGuid();
		CoreServiceLog.info("DIRSYNCPROFILE: targetGroup: " + wgGuid.toString());
		Long startTime = System.nanoTime();
		workgroup = IdentityServiceLocalQueries.getWorkgroupByGuidReturningNameAndUsers(entityMgr, credentials, wgGuid);
		Long duration = OperationTimer.calculateDurationInMillis(startTime);
		CoreServiceLog.info("DIRSYNCPROFILE: query workgroup took ms: " + duration.toString());
		// With no workgroup for the guid, users, contexts, LDAP users, roles and LDAP objects all
		// stay unloaded and groupDefaultRole stays null.
		if(workgroup == null)
		{
			return;
		}

		CoreServiceLog.info("DIRSYNCPROFILE: workgroup id: " + workgroup.getGUID());
		// try to get the group def role guid from the workgroup - if found, use it, otherwise query by known role name
		groupDefaultRole = workgroup.getSoleRelationTargetGUID("font.workgroup.defaultRole");
		if(null == groupDefaultRole)
		{
			CoreServiceLog.info("groupDefaultRole came back NULL! will set to regular user downstream.");
		}

		Collection<String> targetUserGuids = workgroup.getRelationTargetGuidsByDefName("esp.group.user");
		// Users and contexts are loaded only when the workgroup has user relations; otherwise both
		// maps stay empty.
		if(null != targetUserGuids && targetUserGuids.size() > 0)
		{
			Set<String> userGuidSet = new HashSet<String>();
			userGuidSet.addAll(workgroup.getRelationTargetGuidsByDefName("esp.group.user"));

			Entity returnTemplate = Query.makeReturnTemplate(true, false);
			returnTemplate.addRelation(new Relation("font.user.clientSettings", "*"));

			startTime = System.nanoTime();
			Collection<Entity> users = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids("esp.user",
					userGuidSet, returnTemplate, false, credentials);
			duration = OperationTimer.calculateDurationInMillis(startTime);
			CoreServiceLog.info("DIRSYNCPROFILE: getUsers ms: " + duration.toString());
			if(null != users)
			{
				CoreServiceLog.info("DIRSYNCPROFILE: #users: " + users.size());
				for(Entity user : users)
				{
					espUsersInGroupByGuid.put(user.getGUID(), user);
				}
			}

			Entity matchTemplate = new Entity();
			matchTemplate.setEntityDef("esp.user-in-group-context");
			matchTemplate.addRelation(new Relation("esp.user-in-group-context.group", wgGuid));

			returnTemplate = Query.makeReturnTemplate(true, true);

			startTime = System.nanoTime();
			Entity[] contexts = entityMgr.getPersistor().getQueryIF().queryByExample(matchTemplate, returnTemplate, null, credentials);
			duration = OperationTimer.calculateDurationInMillis(startTime);
			CoreServiceLog.info("DIRSYNCPROFILE: getAllUsersInWorkgroupContexts ms: " + duration.toString());
			if(null != contexts)
			{
				CoreServiceLog.info("DIRSYNCPROFILE: #contexts: " + contexts.length);
				for(Entity context : contexts)
				{
					espUGContextsByGuid.put(context.getGUID(), context);
				}
			}
		}

		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF, "*"));
		returnTemplate.addAttribute(new Attribute(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF, "*"));
		returnTemplate.addAttribute(new Attribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF, "*"));
		startTime = System.nanoTime();
		// collect all local users of this identity service that came from LDAP
		Entity[] allUsers = getEntityMgr().getPersistor().getCommonQueriesIF().getEntitiesWithAttributeValue(
				"esp.user", IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF, getLdapConn().getDesc().getUuid(), returnTemplate, null,
				getCredentials());
		Collection<Entity> ldapUsers = new ArrayList<Entity>();
		for (Entity entity : allUsers)
		{
			Attribute fromLdap = entity.getAttribute(IdentityConstants.USER_FROMLDAP_ATTR_DEF);
			if (fromLdap != null && Boolean.parseBoolean(fromLdap.getValue()) )
			{
				ldapUsers.add(entity);
			}
		}
		allESPLdapUsers = ldapUsers.toArray(new Entity[ldapUsers.size()]);
		duration = OperationTimer.calculateDurationInMillis(startTime);
		CoreServiceLog.info("DIRSYNCPROFILE: getAllEspLdapUsers ms: " + duration.toString());

		startTime = System.nanoTime();
		Collection<Entity> roles = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForDefname("esp.role",
					Query.makeReturnTemplate(true, true), credentials);
		duration = OperationTimer.calculateDurationInMillis(startTime);
		CoreServiceLog.info("DIRSYNCPROFILE: getRoles ms: " + duration.toString());
		if(null != roles)
		{
			CoreServiceLog.info("DIRSYNCPROFILE: #roles: " + roles.size());
			for(Entity role : roles)
			{
				espRolesByGuid.put(role.getGUID(), role);

				// A role named Regular User, in any case, becomes the default only when the
				// workgroup gave none; if several roles have that name, the first in returned
				// order wins.
				if(null == groupDefaultRole)
				{
					String roleName = role.getAttributeValueString("esp.role.name");
					if(null != roleName && roleName.equalsIgnoreCase("Regular User"))
					{
						groupDefaultRole = role.getGUID();
					}
				}
			}
		}

		startTime = System.nanoTime();
		Collection<Entity> ldapObjects = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForDefname("esp.ldap-object",
				Query.makeReturnTemplate(true, false), credentials);
		duration = OperationTimer.calculateDurationInMillis(startTime);
		CoreServiceLog.info("DIRSYNCPROFILE: getLdapObjects ms: " + duration.toString());
		if(null != ldapObjects)
		{
			CoreServiceLog.info("DIRSYNCPROFILE: #ldapObjects: " + ldapObjects.size());
			for(Entity ldapObj : ldapObjects)
			{
				String ldapUuid = ldapObj.getAttributeValueString("esp.ldap-object.uuid");
				espLdapObjectsByLdapUuid.put(ldapUuid, ldapObj);
			}
		}

	}

	/**
	 * Walks mapping entries in collection order and writes back into them: a blank role override
	 * becomes the group default, and a blank source uuid is filled from the query result. The
	 * DN-to-uuid cache grows as entries are walked, so an exclusion given only by DN finds its
	 * uuid without a query when an earlier entry already reached that user.
	 */
	private void buildDirectoryStateData() throws EspException
	{
		Collection<IdentityMappingEntry> entries = mapping.getEntries();
		if(null != entries)
		{
			for(IdentityMappingEntry entry : entries)
			{
				currentEntryRoleGuid = entry.getRoleOverrideGuid();
				// entries without a role override (other than user exclusions) get the group's default role
				if ((currentEntryRoleGuid == null || currentEntryRoleGuid.length() == 0) && entry.getSourceType().intValue() != IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION)
				{
					// Example: a group entry with no override and default role R is set to R, and
					// every user found under that group is recorded with R. If the default is
					// null, the entry gets a null override and its users collect no role.
					String defaultRoleGuid = getGroupDefaultRole();
					CoreServiceLog.info("SETTING ROLE GUID for entry " + entry.getSourceDN() + " to " + defaultRoleGuid );
					entry.setRoleOverrideGuid(defaultRoleGuid);
					currentEntryRoleGuid = defaultRoleGuid;
				}

				IdentityServiceQueryResultItem queryResult = null;
				switch(entry.getSourceType())
				{
					case IdentityMappingEntry.SOURCE_TYPE_USER:
						queryResult = queryLDAPAndCacheResultsForUser(entry.getSourceUUID(), entry.getSourceDN(), "user");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_GROUP:
						queryResult = queryLDAPAndCacheResultsForGroup(entry.getSourceUUID(), entry.getSourceDN(), "same - named group");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP:
						queryResult = queryLDAPAndCacheResultsForGroup(entry.getSourceUUID(), entry.getSourceDN(), "same - named group");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_OU:
						queryResult = queryLDAPAndCacheResultsForOU(entry.getSourceUUID(), entry.getSourceDN(), "ou");
						break;
					case IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION:
						// An exclusion with a uuid is recorded without any LDAP query; otherwise
						// its DN is resolved from the cache first and from LDAP only as a last
						// step.
						boolean uuidWasNull = (null == entry.getSourceUUID() || entry.getSourceUUID().length() == 0);
						if(!uuidWasNull)
						{
							excludedUserLdapUUIDs.add(entry.getSourceUUID());
						}
						else
						{
							String ldapUuid = currentLdapDnsToUuids.get(entry.getSourceDN());
							if(null != ldapUuid && ldapUuid.length() > 0)
							{
								CoreServiceLog.info("jdoe - found cached uuid for excluded entry: "  + ldapUuid);
								excludedUserLdapUUIDs.add(ldapUuid);
							}
							else
							{
								// Passing the blank uuid sends the lookup down the DN path; a user
								// found this way is cached like any other.
								IdentityServiceQueryResultItem excludeItem = queryLDAPAndCacheResultsForUser(entry.getSourceUUID(),
										entry.getSourceDN(), "user exclusion");
								if(null != excludeItem)
								{
									excludedUserLdapUUIDs.add(excludeItem.getSourceUid());
									// this was unknown so fill in query result with its item
									queryResult = excludeItem;
								}
							}
						}
						break;
					default:
						CoreServiceLog.warn("Unknown mapping entry source-type: " + entry.getSourceType());
						break;
				}

				// if the uuid was null, fill in the entry's uuid based on latest query from proper source
				if(null != queryResult && (null == entry.getSourceUUID() || entry.getSourceUUID().length() == 0))
				{
					entry.setSourceUUID(queryResult.getSourceUid());
				}
			}
			// Reset so that lookups outside the entry loop record no roles.
			currentEntryRoleGuid = null;
		}
	}

	/**
	 * Runs after entry processing and fills ldapUserUUIDsNotInWorkgroup,
	 * espUsersNotInWorkgroupByGuid and further missing uuids and DNs.
	 */
	private void buildContingentStateData() throws EspException
	{
		// build list of user entries with UUIDs from LDAP query data
		Set<String> userLdapUUIDs = getLdapUserItemUuids();

		Set<String> espUserGuids = espUsersInGroupByGuid.keySet();
		// Nested scan of every cached LDAP user uuid against every in-group user's LDAP uid.
		// Example: cached users with uuids A and B, and one in-group user whose LDAP uid is A,
		// give the set {B}.
		for(String ldapUUID : userLdapUUIDs)
		{
			boolean foundUuid = false;
			for(String espUserGuid : espUserGuids)
			{
				Entity espUser = espUsersInGroupByGuid.get(espUserGuid);
				String checkUUID = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
				espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
				if(null != checkUUID && checkUUID.equals(ldapUUID))
				{
					foundUuid = true;
					break;
				}
			}
			if(!foundUuid)
			{
				ldapUserUUIDsNotInWorkgroup.add(ldapUUID);
			}
		}

		if(ldapUserUUIDsNotInWorkgroup.size() > 0)
		{
			// look up local users carrying LDAP UUIDs that have no matching user in the workgroup
			Long startTime = System.nanoTime();
			// Local users carrying those uuids are indexed by local guid;
			// getESPUserNotInWorkgroupByLdapUuid later scans them by uuid.
			Entity[] results = IdentityServiceLocalQueries.queryForUserEntitiesByLdapUUIDs(getEntityMgr(), getCredentials(),
					ldapUserUUIDsNotInWorkgroup);
			Long duration = OperationTimer.calculateDurationInMillis(startTime);
			CoreServiceLog.info("DIRSYNCPROFILE: ldapUserUUIDsNotInWorkgroup ms: " + duration.toString());
			if(null != results)
			{
				CoreServiceLog.info("DIRSYNCPROFILE: users not in a workgroup: " + ldapUserUUIDsNotInWorkgroup.size() + "; queryForUserByUuid results: " + results.length);
				for(Entity result : results)
				{
					espUsersNotInWorkgroupByGuid.put(result.getGUID(), result);
				}
			}
		}

		// check LDAP existence for users in the workgroup whose ldap uuid or dn has not been looked up yet
		Long startTime = System.nanoTime();
		CoreServiceLog.info("DIRSYNCPROFILE: check workgroup for user AD query start");
		currentEntryRoleGuid = null;
		// Blank uuid or DN strings count as null, and a user with neither is skipped.
		for(String espUserGuid : espUserGuids)
		{
			Entity espUser = espUsersInGroupByGuid.get(espUserGuid);
			String ldapUUID = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
			if(null != ldapUUID && ldapUUID.trim().length() == 0)
			{
				ldapUUID = null;
			}
			String ldapDN = espUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
			if(null != ldapDN && ldapDN.trim().length() == 0)
			{
				ldapDN = null;
			}

			if(null != ldapUUID || null != ldapDN)
			{
				boolean found = false;
				// Users known only by DN are checked by DN; users with a uuid are checked by uuid,
				// and their DN only narrows the search base.
				if(null == ldapUUID)
				{
					// don't re-process any ldap DNs that were already seen or already recorded as missing
					if(!ldapDNsProcessed.contains(ldapDN) && !missingLdapDNs.contains(ldapDN))
					{
						found = IdentityServiceLDAPQueries.queryExistenceByDn(ldapDN, ldapConn);
					}
					else
					{
						continue;
					}
				}
				else
				{
					// don't re-process any items which are already cached or already recorded as missing
					if(!ldapItemsByUuid.containsKey(ldapUUID) && !missingLdapUUIDs.contains(ldapUUID))
					{
						// narrow the search base to the user's DN when possible, else use the default search base
						String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
						if(null == searchBase)
						{
							searchBase = ldapConn.getDesc().getDefaultSearchBase();
						}
						found = IdentityServiceLDAPQueries.queryExistenceByUuid(ldapUUID, ldapDN, searchBase, ldapConn);
					}
					else
					{
						continue;
					}
				}

				// These are existence checks only: a found user is neither cached nor marked
				// processed.
				if(!found)
				{
					if(null != ldapUUID)
					{
						missingLdapUUIDs.add(ldapUUID);
					}
					if(null != ldapDN)
					{
						missingLdapDNs.add(ldapDN);
					}
				}
			}
		}
		Long duration = OperationTimer.calculateDurationInMillis(startTime);
		CoreServiceLog.info("DIRSYNCPROFILE: check workgroup for user AD query end. ms: " + duration.toString());

	}

	/**
	 * Looks up one LDAP object by uuid when a non-empty uuid is given, else by DN. It returns the
	 * object only when it is new to the cache or newly reached under the current role. A null
	 * return means missing, disabled, the administrator account or already handled. Callers walk
	 * group or OU members only for a non-null return, which stops repeat walks of shared or nested
	 * groups.
	 */
	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsByUuidOrDN(String ldapUuid, String ldapDN, String info)
			throws EspException
	{
		IdentityServiceQueryResultItem queryResult = null;
		if(null != ldapUuid && ldapUuid.length() > 0)
		{
			if(missingLdapUUIDs.contains(ldapUuid))
			{
				// the UUID search already failed for this uuid
				return null;
			}

			// first check the cache to try to avoid hitting the AD
			queryResult = ldapItemsByUuid.get(ldapUuid);
			if(null != queryResult)
			{
				// A cache hit returns the item only if the current role is new for it. A group's
				// role is first recorded on its first cache hit, so under one role its members can
				// be walked twice before this returns null.
				return cachedItemForCurrentEntry(ldapUuid);
			}

			// The uuid search is narrowed to the container taken from the given DN when one can be
			// extracted; otherwise the connection's default search base is used.
			String searchBase = IdentityUtils.extractSearchBaseFromDN(ldapDN);
			if(null == searchBase)
			{
				searchBase = ldapConn.getDesc().getDefaultSearchBase();
			}
			long initialTime = System.currentTimeMillis();
			queryResult = IdentityServiceLDAPQueries.queryForObjectBySourceUid(ldapUuid, searchBase, ldapConn);
			CoreServiceLog.debug("DIRSYNCPROFILE - QUERY_BY_UUID_ALL_ATTRS: " + info + " dn: " + ldapDN +
					" ms: " + Long.toString(System.currentTimeMillis() - initialTime));

		}
		else if(null != ldapDN)
		{
			// A DN marked missing, or the old DN of a moved item, has no uuid in
			// currentLdapDnsToUuids and yields null.
			if(ldapDNsProcessed.contains(ldapDN))
			{
				// a DN that was already handled is not queried again
				ldapUuid = currentLdapDnsToUuids.get(ldapDN);
				return (null != ldapUuid) ? cachedItemForCurrentEntry(ldapUuid) : null;
			}

			// On the DN path the uuid is learned only from the result, so a miss can mark only the
			// DN.
			queryResult = IdentityServiceLDAPQueries.queryForLdapUnknownByDN(ldapDN, ldapConn);

			// if it was found, put this search uuid into the string var
			if(null != queryResult)
			{
				ldapUuid = queryResult.getSourceUid();
			}
		}
		else
		{
			throw new IllegalArgumentException("Either ldapUuid or ldapDN must be non-null");
		}

		// Example: uuid U with DN D not found adds U to missingLdapUUIDs and D to both
		// missingLdapDNs and ldapDNsProcessed. Later calls for U or for D alone then return null
		// without a query.
		if(null == queryResult)
		{
			if(null != ldapUuid)
			{
				missingLdapUUIDs.add(ldapUuid);
			}
			if(null != ldapDN)
			{
				missingLdapDNs.add(ldapDN);
				// mark the DN as processed so it is not queried again
				ldapDNsProcessed.add(ldapDN);
			}
		}
		else
		{
			if(queryResult.isUser())
			{
				boolean disabled = IdentityUtils.isUserDisabled(queryResult);
				if(disabled)
				{
					if(disabledUserItemMap.containsKey(queryResult.getSourceUid()))
					{
						// already recorded as disabled
						return null;
					}
					else
					{
						// a disabled user is treated as missing and remembered in the disabled map
						missingLdapUUIDs.add(queryResult.getSourceUid());
						missingLdapDNs.add(queryResult.getDn());
						CoreServiceLog.debug("Sync code encountered a disabled user:\n" + queryResult.toString());
						disabledUserItemMap.put(queryResult.getSourceUid(), queryResult);
						// these can never be imported so dont go any farther
						return null;
					}
				}
				else
				{
					String shortName = IdentityUtils.getLdapUserItemShortName(queryResult);

					// The administrator account, matched by short name in any case, is dropped
					// without being cached or marked missing.
					if(null != shortName && shortName.equalsIgnoreCase("administrator"))
					{
						return null;
					}
				}
			}

			// if we get here we need to cache this result
			cacheLDAPQueryResultItem(queryResult);

			// capture the current mapping role for this user
			if(queryResult.isUser())
			{
				cacheCurrentRoleGuidForMappedLdapUser(queryResult.getSourceUid());
			}

			// A DN that differs from the item's current DN, ignoring case, means the object moved.
			// The old DN is marked processed but not mapped to the uuid, so a later DN lookup for
			// it returns null.
			if(null != ldapDN && !ldapDN.equalsIgnoreCase(queryResult.getDn()))
			{
				// remember that the DN has changed
				ldapDNsProcessed.add(ldapDN);
				oldToChangedLdapDNs.put(ldapDN, queryResult.getDn());
			}
		}

		return queryResult;
	}

	/**
	 * Records the role guid of the current mapping entry for the given LDAP user.
	 *
	 * @param ldapUuid
	 */
	private void cacheCurrentRoleGuidForMappedLdapUser(String ldapUuid)
	{
		// With no current role nothing is recorded; the set keeps each role once per uuid.
		if(currentEntryRoleGuid != null)
		{
			Set<String> roleGuids = ldapUserUuidToMappedRoleGuidSet.get(ldapUuid);
			if(null == roleGuids)
			{
				roleGuids = new HashSet<String>();
				ldapUserUuidToMappedRoleGuidSet.put(ldapUuid, roleGuids);
			}
			roleGuids.add(currentEntryRoleGuid);
		}
	}

	/**
	 * Records the current entry's role for an item already cached.
	 *
	 * @return the cached item when it had not had this role yet, so that a group's members are walked for it too; else null
	 */
	private IdentityServiceQueryResultItem cachedItemForCurrentEntry(String ldapUuid)
	{
		// newRole is computed before recording, since recording first would always make the role
		// look known. Example: uuid U with roles {R1} and current role R2 records R2 and returns
		// U's item; with current role R1, or none, it returns null.
		Set<String> roleGuids = ldapUserUuidToMappedRoleGuidSet.get(ldapUuid);
		boolean newRole = currentEntryRoleGuid != null && (null == roleGuids || !roleGuids.contains(currentEntryRoleGuid));
		cacheCurrentRoleGuidForMappedLdapUser(ldapUuid);
		return newRole ? ldapItemsByUuid.get(ldapUuid) : null;
	}

	private void cacheLDAPQueryResultItem(IdentityServiceQueryResultItem queryResult)
	{
		// The first item stored for a uuid is kept; a later result for the same uuid only
		// refreshes the DN bookkeeping.
		if(!ldapItemsByUuid.containsKey(queryResult.getSourceUid()))
		{
			ldapItemsByUuid.put(queryResult.getSourceUid(), queryResult);
		}

		// if this ldap uuid is in the missing list, remove it
		if(missingLdapUUIDs.contains(queryResult.getSourceUid()))
		{
			missingLdapUUIDs.remove(queryResult.getSourceUid());
		}
		ldapDNsProcessed.add(queryResult.getDn());
		currentLdapDnsToUuids.put(queryResult.getDn(), queryResult.getSourceUid());
		// if this current DN is in missing list, remove it
		if(missingLdapDNs.contains(queryResult.getDn()))
		{
			missingLdapDNs.remove(queryResult.getDn());
		}
	}

	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsForUser(String ldapUuid, String ldapDN, String info) throws EspException
	{
		// Users have no members to walk, so this only delegates.
		return queryLDAPAndCacheResultsByUuidOrDN(ldapUuid, ldapDN, info);
	}

	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsForGroup(String ldapUuid, String ldapDN, String info) throws EspException
	{
		// Members are walked only for a non-null result and a non-null mapping; the info text only
		// labels debug log lines.
		IdentityServiceQueryResultItem queryResult = queryLDAPAndCacheResultsByUuidOrDN(ldapUuid, ldapDN, info);
		if(null != queryResult && null != mapping)
		{
			queryAndCacheLDAPGroupChildren(queryResult, "orphan" + info);
		}
		return queryResult;
	}

	private void queryAndCacheLDAPGroupChildren(IdentityServiceQueryResultItem groupItem, String info) throws EspException
	{
		Collection<String> memberIDs = groupItem.getLDAPGroupMembers();
		for(String memberID : memberIDs)
		{
			IdentityServiceQueryResultItem childResultItem = null;
			// Active Directory member ids are looked up as DNs and Open Directory ones as uuids;
			// for any other directory kind no member is queried.
			if(ldapConn.isActiveDirectory())
			{
				childResultItem = queryLDAPAndCacheResultsByUuidOrDN(null, memberID, info);
			}
			else if(ldapConn.isOpenDirectory())
			{
				childResultItem = queryLDAPAndCacheResultsByUuidOrDN(memberID, null, info);
			}
			if(childResultItem != null)
			{
				// Nested groups recurse; the recursion ends because the lookup returns null once
				// an item is cached under the current role.
				if(childResultItem.isGroup())
				{
					queryAndCacheLDAPGroupChildren(childResultItem, info);
				}
				else if(childResultItem.isOU())
				{
					queryAndCacheLDAPOUChildren(childResultItem);
				}
			}

		}
	}

	private IdentityServiceQueryResultItem queryLDAPAndCacheResultsForOU(String ldapUuid, String ldapDN, String info) throws EspException
	{
		IdentityServiceQueryResultItem queryResult = queryLDAPAndCacheResultsByUuidOrDN(ldapUuid, ldapDN, info);
		// without a mapping the OU children are always walked
		if(null != queryResult || null == mapping)
		{
			queryAndCacheLDAPOUChildren(queryResult);
		}
		return queryResult;
	}

	/**
	 * Fetches the OU's direct children by its DN; nested OUs are cached but not descended into
	 * here.
	 */
	private void queryAndCacheLDAPOUChildren(IdentityServiceQueryResultItem ouItem) throws EspException
	{
		Collection<IdentityServiceQueryResultItem> childItems = IdentityServiceLDAPQueries
		        .queryForOUChildUserOrGroupItems(ouItem.getDn(), ldapConn, false);
		// users go through the full query path; groups and OUs are cached directly
		if(childItems != null && childItems.size() != 0)
		{
			for(IdentityServiceQueryResultItem childItem : childItems)
			{
				String info = "children of ou: ";
				if(childItem.isUser())
				{
					queryLDAPAndCacheResultsByUuidOrDN(childItem.getSourceUid(), childItem.getDn(), info + " user");
					// The role is recorded even when the lookup returned null, so a disabled,
					// missing or administrator user can hold roles without an item in
					// ldapItemsByUuid.
					cacheCurrentRoleGuidForMappedLdapUser(childItem.getSourceUid());
				}
				else if(childItem.isGroup())
				{
					// This path has no cache check, so a group's members are walked every time the
					// group appears under an OU, even if the group is already cached.
					cacheLDAPQueryResultItem(childItem);
					queryAndCacheLDAPGroupChildren(childItem, info + " group");
				}
				else if(childItem.isOU())
				{
					cacheLDAPQueryResultItem(childItem);
				}
			}
		}
	}

	/**
	 * Returns the map itself, so changes made by callers alter this state.
	 */
	public Map<String, IdentityServiceQueryResultItem> getLdapItemsByUuidMap()
	{
		return ldapItemsByUuid;
	}

	/**
	 * Key view of the cache; removing a uuid from it removes the item from the map.
	 */
	public Set<String> getLdapItemUuids()
	{
		return ldapItemsByUuid.keySet();
	}

	/**
	 * Builds a new set of the cached uuids whose item is a user, the same result as
	 * getLdapUserItemUuids.
	 */
	public Set<String> getAllUserItemUuids()
	{
		Set<String> userItemUuids = new HashSet<String>();
		for(String ldapUuid : getLdapItemUuids())
		{
			IdentityServiceQueryResultItem ldapItem = getLdapItemByUuid(ldapUuid);
			if(ldapItem != null && ldapItem.isUser())
			{
				userItemUuids.add(ldapUuid);
			}
		}
		return userItemUuids;
	}

	/**
	 * Returns a fresh set that later cache changes do not affect.
	 */
	public Set<String> getLdapUserItemUuids()
	{
		Set<String> userItemUuids = new HashSet<String>();

		Set<String> allItemUuids = getLdapItemUuids();
		for(String ldapUuid : allItemUuids)
		{
			IdentityServiceQueryResultItem item = getLdapItemByUuid(ldapUuid);
			if(null != item && item.isUser())
			{
				userItemUuids.add(ldapUuid);
			}
		}

		return userItemUuids;
	}

	public IdentityServiceQueryResultItem getLdapItemByUuid(String ldapUuid)
	{
		return ldapItemsByUuid.get(ldapUuid);
	}

	/**
	 * Resolves only DNs of cached items; old or missing DNs give null.
	 */
	public String getLdapUuidByCurrentDN(String dn)
	{
		return currentLdapDnsToUuids.get(dn);
	}

	/**
	 * Unlike the internal cache path, this replaces any existing item for the uuid and leaves the
	 * DN map and missing sets untouched.
	 */
	public void addLdapItem(IdentityServiceQueryResultItem item)
	{
		ldapItemsByUuid.put(item.getSourceUid(), item);
	}

	/**
	 * Only the uuid map changes; the DN map still resolves the item's DN to this uuid.
	 */
	public void removeLdapItemByUuid(String ldapUuid)
	{
		if(ldapItemsByUuid.containsKey(ldapUuid))
		{
			ldapItemsByUuid.remove(ldapUuid);
		}
	}

	public Entity getESPUserByGuid(String guid)
	{
		return espUsersInGroupByGuid.get(guid);
	}

	/**
	 * Key view of the in-group users loaded by the local phase.
	 */
	public Set<String> getESPUserGuids()
	{
		return espUsersInGroupByGuid.keySet();
	}

	public EntityManager getEntityMgr()
	{
		return entityMgr;
	}

	public Credentials getCredentials()
	{
		return credentials;
	}

	public IdentityServiceConnectionIF getLdapConn()
	{
		return ldapConn;
	}

	public Set<String> getEspLdapObjectLdapUuids()
	{
		return espLdapObjectsByLdapUuid.keySet();
	}

	public Map<String, Entity> getEspLdapObjectsByLdapUuidMap()
	{
		return espLdapObjectsByLdapUuid;
	}

	public Entity getEspLdapObjectByLdapUuid(String ldapUuid)
	{
		return espLdapObjectsByLdapUuid.get(ldapUuid);
	}

	public IdentityMapping getMapping()
	{
		return mapping;
	}

	public Entity getWorkgroup()
	{
		return workgroup;
	}

	/**
	 * Returns the set itself; entries added by callers make later lookups skip those uuids.
	 */
	public Set<String> getMissingLdapUUIDs()
	{
		return missingLdapUUIDs;
	}

	public Set<String> getMissingLdapDNs()
	{
		return missingLdapDNs;
	}

	/**
	 * Maps each old DN given for an object to the DN LDAP returned for it.
	 */
	public Map<String, String> getOldToChangedLdapDNs()
	{
		return oldToChangedLdapDNs;
	}

	public Set<String> getLdapUserUUIDsNotInWorkgroup()
	{
		return ldapUserUUIDsNotInWorkgroup;
	}

	public Set<String> getESPUsersNotInWorkgroupGuids()
	{
		return espUsersNotInWorkgroupByGuid.keySet();
	}

	public Entity getESPUserNotInWorkgroup(String guid)
	{
		return espUsersNotInWorkgroupByGuid.get(guid);
	}

	/**
	 * Linear scan of non-workgroup users. If several carry the uuid, which one is returned depends
	 * on HashMap iteration order; a null or empty uuid returns null.
	 */
	public Entity getESPUserNotInWorkgroupByLdapUuid(String ldapUuid)
	{
		Entity foundUser = null;
		if(null != ldapUuid && ldapUuid.length() != 0)
		{
			for(Entity tryUser : espUsersNotInWorkgroupByGuid.values())
			{
				String checkLdapUuid = tryUser.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
				if(null != checkLdapUuid && checkLdapUuid.equals(ldapUuid))
				{
					foundUser = tryUser;
					break;
				}
			}
		}
		return foundUser;
	}

	public void addPromotedUser(String userGuid, Entity promotedUser)
	{
		// A second call with the same guid replaces the entity.
		promotedUsers.put(userGuid, promotedUser);
	}

	public Set<String> getPromotedUserGuids()
	{
		return promotedUsers.keySet();
	}

	public Entity getPromotedUserEntity(String userGuid)
	{
		return promotedUsers.get(userGuid);
	}

	/**
	 * Null when the guid was not promoted or the entity has no LDAP uid.
	 */
	public String getPromotedUserLdapUUID(String userGuid)
	{
		String result = null;
		Entity ent = getPromotedUserEntity(userGuid);
		if(null != ent)
		{
			result = ent.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
		}
		return result;
	}

	public Set<String> getUserLdapUuidsForRoles()
	{
		// May include uuids recorded for OU-child users whose own lookup returned null.
		return ldapUserUuidToMappedRoleGuidSet.keySet();
	}

	public Set<String> getRoleGuidsForUserLdapUuid(String ldapUuid)
	{
		// Returns the set itself, or null when no role was recorded for the uuid.
		return ldapUserUuidToMappedRoleGuidSet.get(ldapUuid);
	}

	public Map<String, Entity> getESPRolesByGuid()
	{
		return espRolesByGuid;
	}

	public Collection<Entity> getAllESPRoles()
	{
		return espRolesByGuid.values();
	}

	public Set<String> getExcludedUserLdapUUIDs()
	{
		return excludedUserLdapUUIDs;
	}

	public Entity[] getAllESPLdapUsers()
	{
		// Null until a build method sets it, including when the workgroup was not found.
		return allESPLdapUsers;
	}

	public Set<String> getDisabledUserLdapUUIds()
	{
		// Uuids of disabled users met by the query path, each recorded once.
		return disabledUserItemMap.keySet();
	}

	public IdentityServiceQueryResultItem getDiabledUserItem(String uuid)
	{
		return disabledUserItemMap.get(uuid);
	}

	public synchronized String getGroupDefaultRole()
	{
		// Null when neither the workgroup relation nor a Regular User role supplied a value.
		return groupDefaultRole;
	}


	public List<Entity> getDupeUsersToDemote()
	{
		return dupeUsersToDemote;
	}

	/**
	 * Compares guids ignoring case, scanning the list until a match.
	 */
	public boolean isUserInDupeDemotionList(Entity user)
	{
		boolean inList = false;
		for(Entity dupeUser : dupeUsersToDemote)
		{
			if(dupeUser.getGUID().equalsIgnoreCase(user.getGUID()))
			{
				inList = true;
				break;
			}
		}
		return inList;
	}

	/**
	 * Expects users sharing one LDAP uuid and adds all but the keepers to dupeUsersToDemote. The
	 * uuid, LDAP item and short name are taken once, from the first user that has a uuid, and are
	 * not checked against later users. The list grows across calls and is never cleared.
	 */
	public void determineDupeUsersToDemote(Entity[] dupeLdapUserResults)
	{
		if(null != dupeLdapUserResults && dupeLdapUserResults.length > 1)
		{
			String ldapUuid = null;
			IdentityServiceQueryResultItem item = null;
			String ldapShortName = null;
			List<Entity> tempUsersToDemote = new ArrayList<Entity>();
			Entity userToPreserve = null;

			for(Entity userEnt : dupeLdapUserResults)
			{
				// Users before the first one with a uuid are skipped, so they are neither kept nor
				// demoted.
				if(null == ldapUuid)
				{
					ldapUuid = userEnt.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
					if(null == ldapUuid)
					{
						CoreServiceLog.warn("determineUsersToDemote called for user with no ldap uuid!\n" + userEnt.toString());
						continue;
					}
				}

				if(null == item)
				{
					item = ldapItemsByUuid.get(ldapUuid);
					if(null == item)
					{
						// no LDAP item for this uuid, skip this step
						CoreServiceLog.debug("No LDAP item exists for dupe user ldap UUID " + ldapUuid + " - probably deleted, skipping this demotion step.");
						// With no cached LDAP item, this call demotes nobody.
						return;
					}
				}

				if(null == ldapShortName)
				{
					ldapShortName = IdentityUtils.getLdapUserItemShortName(item);
				}

				// Without an LDAP short name, each remaining user is demoted at once and none is
				// preserved.
				if(null == ldapShortName)
				{
					CoreServiceLog.warn("Could not get short name from ldap UUID that had dupe UTS users.");
					dupeUsersToDemote.add(userEnt);
				}
				else
				{
					String dbShortName = userEnt.getAttributeValueString("esp.user.shortname");
					// Example: LDAP short name jsmith with users jsmith, jsmith2 and JSMITH keeps
					// both matching users and demotes only jsmith2.
					if(dbShortName.equalsIgnoreCase(ldapShortName))
					{
						// preserve the user whose local db shortname matches the ldap shortname
						userToPreserve = userEnt;
					}
					else
					{
						// doesnt match so demote the user below
						tempUsersToDemote.add(userEnt);
					}
				}
			}

			// if no user matches the ldap shortname, keep the first candidate so one user for this ldap uuid remains
			if(null == userToPreserve && tempUsersToDemote.size() > 0)
			{
				// Example: non-matching users X, Y and Z in that order keep X and demote Y and Z.
				tempUsersToDemote.remove(0);
			}

			if(tempUsersToDemote.size() > 0)
			{
				for(Entity demoteUser : tempUsersToDemote)
				{
					dupeUsersToDemote.add(demoteUser);
				}
			}
		}
	}

}
