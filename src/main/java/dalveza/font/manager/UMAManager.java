package dalveza.font.manager;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.UtilsIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.manager.handler.ChangesHandler;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.dao.ChangeListDao;
import dalveza.esp.dao.FontDao;
import dalveza.esp.dao.FontSetDao;
import dalveza.esp.dao.IdentityMappingDao;
import dalveza.esp.dao.SmartSetDao;
import dalveza.esp.dao.WorkgroupDao;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;
import dalveza.font.user.Group;
import dalveza.font.user.Permission;
import dalveza.font.user.Preference;
import dalveza.font.user.Role;
import dalveza.font.user.User;
import dalveza.font.user.UserDetails;
import dalveza.font.user.UserInGroupInfo;
import dalveza.font.user.UserInGroupInfo2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages workgroups, roles, users, and their permsets and ACLs. It works through two lazily built
 * entity managers, one ACL-respecting and one trusted, plus DAOs that act on the database
 * directly.
 */
public class UMAManager {

    private EntityManager entityMgr = null;
    private EntityManager trustedEntityMgr = null;

    private WorkgroupDao workgroupDao = new WorkgroupDao();
    private FontSetDao fontSetDao = new FontSetDao();
    private SmartSetDao smartSetDao = new SmartSetDao();
    private FontDao fontDao = new FontDao();
    private IdentityMappingDao identityMappingDao = new IdentityMappingDao();
    private ChangeListDao changeListDao = new ChangeListDao();

    private SystemManager systemManager = SystemManager.getInstance();
    private AclDelegate aclDelegate = new AclDelegate();

    /**
     * Gets the entity manager for this UMA Manager. Use this when you want to
     * respect ACL restrictions.
     */
    public EntityManager getEntityManager() {
        // Built on first use and then reused for the life of this UMAManager.
        if (entityMgr == null) {
            entityMgr = new EntityManager();
        }
        return entityMgr;
    }

    /**
     * Gets a trusted entity manager for this UMA Manager. Use this when you
     * want to bypass ACL restrictions. (Be careful!)
     */
    private EntityManager getTrustedEntityManager() {
        if (trustedEntityMgr == null) {
            // The true flag gives the ACL-bypassing variant described above.
            trustedEntityMgr = new EntityManager(true);
        }
        return trustedEntityMgr;
    }

    /**
     * Pseudo-preferences, which pretend to be user preferences but are not
     * pertinent to the user alone
     */
    private static final String PSEUDO_PREFERENCE_IS_SSO_REQUIRED =
            "font.pseudoClientSettings.is_sso_required";

    // workaround for the transform applied by Flex/Java marshalling code: double-escaped '&' to "&"
    private String workaroundForFlexDoubleEscapes(String input) {
        // Undoes exactly one level of escaping. "A &amp; B" becomes "A & B", and "&amp;amp;"
        // becomes "&amp;". A null input throws NullPointerException, so the update paths check for
        // null before calling.
        return input.replace("&amp;", "&");
    }

    /**
     * Adds the specified Group to the system.
     */
    public Group addGroup(Credentials creds, Group group)
            throws EspException {
        CoreServiceLog.info("UmaManager.addGroup has been invoked");
        Group result = null;
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }
        if (group == null) {
            throw new IllegalArgumentException("Group parameter was null.");
        }
        // Set creation and last modified info
        String nowString = ISO8601.dateToString(new Date(System.currentTimeMillis()));
        // The same user name and timestamp go into both the creator and modifier fields, so a new
        // group shows identical created and modified values.
        String uName = creds.getValueForKey("credentials.esp.user.name");
        group.setCreatedBy(uName);
        group.setCreationDate(nowString);
        group.setModifiedBy(uName);
        group.setLastModifiedDate(nowString);

        // Work around Flex/Java double-escape marshalling for '&'
        group.setName(workaroundForFlexDoubleEscapes(group.getName()));

        String guid = group.getDefaultRoleGuid();
        // Only a null role is replaced, not an empty string. The Regular User guid is looked up by
        // name among read-only roles, and the lookup throws if that role is missing.
        if (guid == null) {
            // Default role not specified, use standard User role
            group.setDefaultRoleGuid(getRegularUserRoleGuid(creds));
        }
        // If the DTO cannot be turned into an entity, the method returns null without adding
        // anything.
        Entity groupEntity = Group.createEntityFromGroup(group);
        if (groupEntity != null) {
            ArrayList<Entity> ents = new ArrayList<Entity>();
            ents.add(groupEntity);
            Collection<Entity> results = getEntityManager().addEntities(ents, creds, false);

            // result stays null unless the manager returns exactly one entity.
            if (results != null && results.size() == 1) {
                Entity resultEnt = (Entity)results.toArray()[0];
                result = Group.createGroupFromEntity(resultEnt);
            }
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Deletes the specified group from the system.
     * @param creds the credentials
     * @param group the group DTO, with the uuid and version set.
     */
    public void deleteGroup(Credentials creds, Group group)
            throws EspException {
        CoreServiceLog.info("UmaManager.deleteGroup has been invoked");

        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (group == null) {
            throw new IllegalArgumentException("Group parameter was null.");
        }

        // "*" is rejected on top of the UUID check, because this class uses "*" as a wildcard name
        // in its queries and return templates.
        if (!UUID.isValidUUID(group.getUuid()) || "*".equals(group.getUuid())) {
            throw new IllegalArgumentException("Group guid is not valid.");
        }

        // A version must be present, but its value is not used for the delete. The version
        // recorded comes from workgroupDao. deletePersonalWorkgroupForUser passes -1 just to
        // satisfy this check.
        if (null == group.getVersion()) {
            throw new IllegalArgumentException("Group version cannot be null.");
        }

        // The full-admin check below runs before any deletion, so a refused caller leaves the
        // workgroup and its sets untouched.
        long start = System.nanoTime();

        // Only a user with full admin may delete a group
        verifyUserIsFullAdmin(creds, group);

        // before deleting the group, delete the font sets and smart sets related to the group
        fontSetDao.deleteFontSetsForWorkgroup(group.getUuid());
        // Sets, font relations and identity mappings go before the workgroup row. After that row
        // is deleted, fonts no longer tied to any workgroup show up as orphans.
        smartSetDao.deleteSmartSetsForWorkgroup(group.getUuid());
        // delete all font-workgroup relationships before deleting the workgroup itself
        fontDao.removeFontsRelatedToWorkgroup(group.getUuid());
        identityMappingDao.removeIdentityMappingsForTargetWorkgroup(group.getUuid());

        // retrieve the workgroup's last version
        int version = workgroupDao.getWorkgroupVersion(group.getUuid());
        // delete the workgroup
        int usersRemovedFromGroupCount = workgroupDao.deleteWorkgroupByGuid(group.getUuid());

        // now that the workgroup is deleted, remove the fonts that are now orphaned,
        // keeping their guid and version
        Map<String, Long> fontGuidsByVersion = fontDao.removeOrphanFonts();

        // record the font deletions in the change list
        changeListDao.recordRelationshipChangesForDeletedFonts(fontGuidsByVersion.keySet());

        // Keys of the map are font guids and values their versions. Relationship changes are
        // recorded even for an empty key set, font deletions only when at least one font was
        // orphaned.
        if (fontGuidsByVersion.size() > 0) {
            changeListDao.recordFontDeletions(fontGuidsByVersion);
        }

        // The version used here was read before the workgroup row was deleted, because afterwards
        // there is nothing left to read it from.
        changeListDao.recordChange("DEL", group.getUuid(), "font.workgroup", version);

        if (usersRemovedFromGroupCount > 0) {
            // invalidate the user-in-group cache manually, since the users were removed
            // from the group by the workgroup deletion
            CoreServiceLog.info("Invalidate user-in-group cache. Workgroup was deleted containing " + usersRemovedFromGroupCount + " users.");
            // The whole "db.UserInGroup" cache is cleared, not single entries. This happens only
            // when the deletion actually removed members.
            CacheManagerFactory.getInstance().get("db.UserInGroup").invalidate();
        }
        long end = System.nanoTime();
        CoreServiceLog.debug("*********** TIME TO DELETE WORKGROUP:  " + (end-start) + " in nanoseconds.");
    }

    /**
     * Throws InsufficientPrivilegesException unless SetManager reports full admin. If the guid
     * lookup fails, it logs and asks SetManager with a null guid. The group argument is only used
     * in the log message.
     */
    private void verifyUserIsFullAdmin(Credentials creds, Group group) throws EspException,
            InsufficientPrivilegesException {
        PermissionsQueriesIF permQueries = PersistorFactory.getPersistor().getPermissionsQueriesIF();
        String userName = creds.getValueForKey("credentials.esp.user.name");
        String userGuid = null;
        try {
            userGuid = permQueries.getGuidForUserName(userName, creds);
        }
        catch (PersistenceException e) {
            CoreServiceLog.warn("Could not find guid for user " + userName +
                " when deleting group " + group.getName());
        }

        if (! SetManager.isUserFullAdmin(userGuid, creds)) {
            throw new InsufficientPrivilegesException();
        }
    }

    /**
     * Updates the specified Group in the system. This can be a rename, change in notes, or change
     * in users belonging to that group.
     *
     * @param creds the user credentials
     * @param group the group DTO the attributes/values you want to update, with a valid uuid and version
     * @param usersToAdd any users to add to this group
     * @param usersToRemove any users to remove from this group
     */
    public void updateGroup(Credentials creds, Group group,
            Set<UserInGroupInfo> usersToAdd, Set<String> usersToRemove) throws EspException{
        // Steps, in order. Stamp and strip the DTO, check that the add and remove sets are
        // disjoint, read the stored group, swap the default role if it changed, update the group,
        // remove users, then create or adjust the contexts of added users.
        CoreServiceLog.info("UmaManager.updateGroup has been invoked");

        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (group == null) {
            throw new IllegalArgumentException("Group parameter was null.");
        }

        if (!UUID.isValidUUID(group.getUuid()) || "*".equals(group.getUuid())) {
            throw new IllegalArgumentException("Group guid is not valid.");
        }

        if (null == group.getVersion()) {
            throw new IllegalArgumentException("Group version cannot be null.");
        }

        // Work around Flex/Java double-escape marshalling for '&'
        if (null != group.getName()) {
            group.setName(workaroundForFlexDoubleEscapes(group.getName()));
        }

        // If we are modifying group name, notes, or group membership
        // at all, then set the modification date and time.
        if ((null != group.getName() ||
            null != group.getNotes() ||
            (usersToAdd != null && ! usersToAdd.isEmpty()) ||
            (usersToRemove != null && ! usersToRemove.isEmpty())))
        {
            group.setLastModifiedDate(ISO8601.dateToString(new Date(System.currentTimeMillis())));
            group.setModifiedBy(creds.getValueForKey("credentials.esp.user.name"));
        }

        // Created By and Creation Date should never be modifiable
        if (null != group.getCreatedBy()) {
            // Creation fields are always stripped, so an update can never overwrite them whatever
            // the caller sends.
            group.setCreatedBy(null);
        }
        if (null != group.getCreationDate()) {
            group.setCreationDate(null);
        }

        Entity groupEntity = Group.createEntityFromGroup(group);
        if (groupEntity == null) {
            throw new IllegalArgumentException("Group translated to a null entity");
        }
        // Set version to -1 so this operation ignores versioning on the entity.
        groupEntity.setVersion(-1);

        // Empty sets become null, so later code only has to test for null to mean "no membership
        // change".
        if (null != usersToAdd && usersToAdd.size() == 0) {
            usersToAdd = null;
        }
        if (null != usersToRemove && usersToRemove.size() == 0) {
            usersToRemove = null;
        }

        // extract user uuids
        Set<String> userGuidsForAdd = new HashSet<String>();
        if (null != usersToAdd) {
            for (UserInGroupInfo u : usersToAdd) {
                userGuidsForAdd.add(u.getUserUUID());
            }
        }

        // verify 'add' users not in 'delete' users
        if (null != usersToAdd && null != usersToRemove &&
            !(Collections.disjoint(userGuidsForAdd, usersToRemove))) {
            throw new IllegalArgumentException("The set of users being added is not disjoint " +
                    "from the users being deleted from the group.");
        }

        //
        // Modifying some aspect of the group (name, notes), or modifying group membership
        //
    	PersistorIF persistor = PersistorFactory.getPersistor();
    	CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
    	// Only the group name and the membership and default-role relations are read back, which
    	// is all the diffing below needs.
    	String[] groupNameAttr = { "esp.group.name" };
    	String[] groupRelations = { "esp.group.user",
    			"font.workgroup.defaultRole", "font.workgroup.defaultRole"
    	};

    	Entity groupEntityFromDb = commonQueries.getEntityForGuid(
                "esp.group", group.getUuid(), Query.makeReturnTemplate(groupNameAttr, groupRelations),
                true, creds);

    	// A group guid that does not resolve stops the update, after the group DTO has already
    	// been adjusted but before anything is written.
    	if (null == groupEntityFromDb) {
    		throw new UnknownEntityException();
    	}

        // Default role we will use for user addition and for updating context roles
        String defaultRoleGuid = null;
    	Relation oldDefaultRoleRelation = null;

        // Workgroup already exists, perform group modification as a whole
    	Set<String> usersInGroupGuids = new HashSet<String>();

    	// If several default-role relations come back, the last one read wins.
    	Relation[] allGroupRelations = groupEntityFromDb.getRelations();
    	if (allGroupRelations != null) {
    		for (Relation r : allGroupRelations) {
    			if ("esp.group.user".equals(r.getName())) {
    				usersInGroupGuids.add(r.getTargetEntityGuid());
    			}
                else if ("font.workgroup.defaultRole".equals(r.getName())) {
                	oldDefaultRoleRelation = r;
    				defaultRoleGuid = r.getTargetEntityGuid();
    			}
    		}
    	}

    	// Only logs. Processing continues with a null default, so new non-LDAP users without a
    	// role get no role context further down.
    	if (defaultRoleGuid == null || defaultRoleGuid.length() == 0) {
    		// If group has no default role relation (should never happen), log an error
    		CoreServiceLog.error("GROUP " + group.getName() + " has no default role relation");
    	}

    	// prepare users for addition.
    	for (String s : userGuidsForAdd) {
    		// Only guids that are not already members get an esp.group.user relation. Existing
    		// members are not related twice.
    		if (!usersInGroupGuids.contains(s)) {
    			// this is a new group relation, so add it.
    			groupEntity.addRelation(new Relation(
    					"esp.group.user", groupEntity, s));
    		}
    	}

    	// If default role is modified, then delete previous default role relation
    	// before attempting update, to avoid the 'Source entity nnn already has a
    	// relation of this type to a different target' error
    	Relation newDefaultRoleRelation = groupEntity.getSoleRelationByDefName(
    			"font.workgroup.defaultRole");

    	// The old default-role relation is deleted only when both old and new targets are present
    	// and differ. A DTO without a default role leaves the stored one untouched.
    	if (oldDefaultRoleRelation != null && newDefaultRoleRelation != null) {
    		String oldTargetGuid = oldDefaultRoleRelation.getTargetEntityGuid();
    		String newTargetGuid = newDefaultRoleRelation.getTargetEntityGuid();
    		if (oldTargetGuid != null && newTargetGuid != null &&
    			! oldTargetGuid.equals(newTargetGuid)) {

    			// create an entity with only the previous default role relation
    			Entity update = new Entity();
    			update.setGUID(groupEntityFromDb.getGUID());
    			update.setEntityDef(groupEntityFromDb.getEntityDef());
    			update.setVersion(-1);
    			update.addRelation(oldDefaultRoleRelation);

    			Collection<Entity> updates = new ArrayList<Entity>();
    			updates.add(update);
    			// delete the role relation
    			getEntityManager().deleteAttributesFromEntities(updates, creds);

    			// Users added later in this same call get the new default role, not the old one.
    			defaultRoleGuid = newTargetGuid;
    		}
    	}

        // Attempt an update on the group, at this point, the group entity should already
        // have the default role from the parameter
        ArrayList<Entity> groupEntityList = new ArrayList<Entity>();
        groupEntityList.add(groupEntity);

        // Runs even when membership is unchanged, so name, notes and default-role edits apply on
        // their own. The trusted manager bypasses ACL restrictions.
        getTrustedEntityManager().updateEntities(groupEntityList, creds);

        if (null == usersToAdd && null == usersToRemove) {
            // nothing more to be done here for the add or remove
            return;
        }

        // Retrieve the various user-in-group or user-in-group-role contexts so that
        // we can figure out who we are adding to the group and who we are removing from the group
        Entity[] groupRoleContextEntities =
            getUserRoleContextsForGroup(group.getUuid(), creds);
        // The contexts are read once, before removals and additions, and are used for both.
        Entity[] groupUserSpecificContextEntities =
            getUserSpecificContextsForGroup(group.getUuid(), creds);

        // Remove users from group...
        if (null != usersToRemove && usersToRemove.size() > 0) {
            // find all contexts relating the users being deleted from the group
            // and delete those contexts, the respective permset, and their ACLs
            deleteContextAndPermsetObjectsForUsers(
                usersToRemove, groupRoleContextEntities, groupUserSpecificContextEntities, creds);

            // delete the pseudo-sets of these users in this group
            deleteTheseUsersSetsInGroup(usersToRemove, group.getUuid(), creds);

            // delete the relation between the group and the users being removed
            removeUserGroupRelations(usersToRemove, group.getUuid(), creds);

            rebuildUsersAllFontsSetsAfterRemovalOfUsersFromGroup(usersToRemove, group.getUuid(), creds);
        }

        // 1) Observe which user-group-role contexts exist
        HashMap<String, Entity> userGuidToRoleContextMap = new HashMap<String, Entity>();
        // Only contexts of users being added are mapped. If a user has several role contexts, the
        // last one in the array wins.
        for (int n=0; n < groupRoleContextEntities.length; n++) {
            Entity ctxEnt = groupRoleContextEntities[n];
            String userGuidTarget = ctxEnt.getSoleRelationTargetGUID(
                    "esp.user-in-group-role-context.user");
            if ((null != userGuidTarget) && userGuidsForAdd.contains(userGuidTarget)) {
                userGuidToRoleContextMap.put(userGuidTarget, ctxEnt);
            }
        }

        // 2) Get info about users whose guid was given to us so that we
        //    can determine who is an LDAP user vs. a local user
        Map<String, Entity> userGuidToUserEntMap = new HashMap<String, Entity>();
        // userGuidsForAdd is never null here. The size check avoids an empty guid query.
        if (null != userGuidsForAdd && userGuidsForAdd.size() > 0) {
        	Entity userReturnTemplate = new Entity();
        	userReturnTemplate.addAttribute(new Attribute("font.user.fromLdap", "*"));
        	Set<Entity> userEnts = getEntityManager().getPersistor().
        		getCommonQueriesIF().getEntitiesForGuids("esp.user", userGuidsForAdd,
        				userReturnTemplate, true, creds);

        	for (Entity userEnt : userEnts) {
        		userGuidToUserEntMap.put(userEnt.getGUID(), userEnt);
        	}
        }

        // 3) Observe which non-role contexts exist
        HashMap<String, Entity> userGuidToGroupContextMap = new HashMap<String, Entity>();
        for (int n=0; n < groupUserSpecificContextEntities.length; n++) {
            Entity ctxEnt = groupUserSpecificContextEntities[n];
            String userGuidTarget = ctxEnt.getSoleRelationTargetGUID(
                    "esp.user-in-group-context.user");
            if ((null != userGuidTarget) && userGuidsForAdd.contains(userGuidTarget) ) {
                userGuidToGroupContextMap.put(userGuidTarget, ctxEnt);
            }
        }

        // 4) Create or Remove relations for user-in-group-role contexts...
        ArrayList<Entity> contextsToUpdate = new ArrayList<Entity>();
        ArrayList<Entity> contextsToDeleteRelations = new ArrayList<Entity>();
        ArrayList<Entity> userInGroupContextsToCreate = new ArrayList<Entity>();
        ArrayList<Entity> roleContextsToCreate = new ArrayList<Entity>();


        if (usersToAdd != null) {
            for (UserInGroupInfo info : usersToAdd) {
            	boolean isLdapUser = false;
            	Entity userEnt = userGuidToUserEntMap.get(info.getUserUUID());

            	String isLdapAttrValue = userEnt.getAttributeValueString("font.user.fromLdap");
            	if (null != isLdapAttrValue) {
            		isLdapUser = Boolean.parseBoolean(isLdapAttrValue.toLowerCase());
            	}

                // Check if a user-in-group generic context exists
                Entity userContextCheck = userGuidToGroupContextMap.get(info.getUserUUID());
                // A generic context is created for each added user who lacks one, whatever their
                // role, and carries no permset or role relation.
                if (null == userContextCheck) {
                    // If user and group exist, but context does not exist, create
                    // user-in-group context
                    Entity newContext = new Entity();
                    newContext.setEntityDef("esp.user-in-group-context");
                    newContext.addRelation(new Relation(
                            "esp.user-in-group-context.group", group.getUuid() ));
                    newContext.addRelation(new Relation(
                            "esp.user-in-group-context.user", info.getUserUUID()));
                    // note: PermSet and Role not set
                    userInGroupContextsToCreate.add(newContext);
                }

                 Entity ctxToUpdate = userGuidToRoleContextMap.get(info.getUserUUID());
                 if (null != ctxToUpdate) {
                     // Current user already exists in group with a role, check
                     // if we will be updating the role or not
                     Entity ctxToDeleteRelation = null;
                     Relation contextRole = ctxToUpdate.getSoleRelationByDefName(
                             "esp.user-in-group-role-context.role");

                     // For an LDAP user who already has a role, only the old role relation is
                     // queued for deletion. The continue skips any role update for this user, so a
                     // role given in info is ignored. The context itself is kept.
                     if (isLdapUser && null != contextRole && null != contextRole.getTargetEntityGuid()) {
                       // delete context relation of LDAP users so they can get default roles later
                       ctxToDeleteRelation = new Entity();
                       ctxToDeleteRelation.setGUID(ctxToUpdate.getGUID());
                       ctxToDeleteRelation.setVersion(-1);
                       ctxToDeleteRelation.setEntityDef(ctxToUpdate.getEntityDef());
                       Relation oldRoleRelation = new Relation();
                       oldRoleRelation.setName(contextRole.getName());
                       oldRoleRelation.setTargetEntityGuid(contextRole.getTargetEntityGuid());
                       Relation[] relsToDelete = { oldRoleRelation };
                       ctxToDeleteRelation.setRelations(relsToDelete);
                       contextsToDeleteRelations.add(ctxToDeleteRelation);
                       continue;
                     }

                     // The context is touched only when a non-empty role is given and it differs
                     // from the current one. The same role or an empty role leaves the context
                     // unchanged.
                     if (null != info.getRoleUUID() &&
                             info.getRoleUUID().length() > 0 &&
                             !(contextRole.getTargetEntityGuid().equals(
                                     info.getRoleUUID()))) {
                         // If role is modified, then first delete previous
                         // relation before attempting update, to avoid error:
                         // "Source entity nnn already has a relation of this type
                         // to a different target"
                         // Create an entity with only the previous user-in-group-role
                         // context relation
                         ctxToDeleteRelation = new Entity();
                         ctxToDeleteRelation.setGUID(ctxToUpdate.getGUID());
                         ctxToDeleteRelation.setVersion(-1);
                         ctxToDeleteRelation.setEntityDef(ctxToUpdate.getEntityDef());
                         Relation oldRoleRelation = new Relation();
                         oldRoleRelation.setName(contextRole.getName());
                         oldRoleRelation.setTargetEntityGuid(contextRole.getTargetEntityGuid());
                         Relation[] relsToDelete = { oldRoleRelation };

                         if (oldRoleRelation.getTargetEntityGuid() != null &&
                                 oldRoleRelation.getTargetEntityGuid().length() > 0) {
                             ctxToDeleteRelation.setRelations(relsToDelete);
                             contextsToDeleteRelations.add(ctxToDeleteRelation);
                         }

                         if (null != info.getRoleUUID() && info.getRoleUUID().length() > 0) {
                             // Update the context with the new role
                             contextRole.setTargetEntityGuid(info.getRoleUUID());
                             // Set version to -1 so we circumvent optimistic locking
                             ctxToUpdate.setVersion(-1);
                             contextsToUpdate.add(ctxToUpdate);
                         }
                     }
                 }
                 else {
                     // If user is currently not in this group, then (re)assign
                     // user to that group and give them the role from the param

                	 // If user is an LDAP user do NOT assign roles based on the info
                     // given to us.  Only allow user to have the default role.
                	 if (!isLdapUser && (info.getRoleUUID() == null || info.getRoleUUID().length() == 0)) {
                    	 // The user has no role set, assign them the default role of the group
                    	 info.setRoleUUID(defaultRoleGuid);
                     }

                	 // By now a non-LDAP user with no role has been given the group default. An
                	 // LDAP user with no role gets no role context, and neither does anyone else
                	 // if the group had no default role. The assignment above writes into the
                	 // caller's UserInGroupInfo object.
                	 if (info.getRoleUUID() != null && info.getRoleUUID().length() > 0) {
	                     // Don't assign roles to users if we have none
	                     Entity ctxToCreate = new Entity();
	                     ctxToCreate.setEntityDef("esp.user-in-group-role-context");
	                     ctxToCreate.addRelation(new Relation(
	                             "esp.user-in-group-role-context.user", ctxToCreate, info.getUserUUID()));
	                     if (null != info.getRoleUUID() && info.getRoleUUID().length() > 0) {
	                         ctxToCreate.addRelation(new Relation(
	                                 "esp.user-in-group-role-context.role", ctxToCreate, info.getRoleUUID()));
	                     }
	                     ctxToCreate.addRelation(new Relation(
	                             "esp.user-in-group-role-context.group", ctxToCreate, group.getUuid()));
	                     roleContextsToCreate.add(ctxToCreate);
                	 }
                   ctxToUpdate = null;
                 }
            }
        }

        // The generic user-in-group contexts go through the trusted manager, which bypasses ACLs.
        // Role contexts go through the ACL-respecting manager.
        if (userInGroupContextsToCreate.size() > 0) {
            getTrustedEntityManager().addEntities(
                    userInGroupContextsToCreate, creds, false);
        }
        if (roleContextsToCreate.size() > 0) {
            getEntityManager().addEntities(
                    roleContextsToCreate, creds, false);
        }

        // Old role relations are deleted and flushed before the role updates below. Writing the
        // new target while the old relation exists would hit the "already has a relation of this
        // type to a different target" error.
        if (contextsToDeleteRelations.size() > 0) {
            getTrustedEntityManager().deleteAttributesFromEntities(contextsToDeleteRelations, creds);
            getTrustedEntityManager().getPersistor().getSessionIF().flushCurrentSession();
        }
        if (contextsToUpdate.size() > 0) {
            getTrustedEntityManager().updateEntities(contextsToUpdate, creds);
        }

    }

    private Entity[] getUserSpecificContextsForGroup(String groupUUID, Credentials creds)
                    throws EspException {
        // Returns the generic user-in-group contexts of the group, with only their user and
        // permset relations hydrated.
        QueryTerm qtGetGroupRoleContexts = new QueryTerm("query.criterion.relation.sources",
                "esp.user-in-group-context.group", "esp.user-in-group-context",
                new String[] { groupUUID });
        Entity contextReturnTemplate = new Entity();
        Relation userCtxRelation = new Relation();
        userCtxRelation.setName("esp.user-in-group-context.user");
        Relation roleCtxRelation = new Relation();
        roleCtxRelation.setName("esp.user-in-group-context.permset");
        contextReturnTemplate.addRelation(userCtxRelation);
        contextReturnTemplate.addRelation(roleCtxRelation);
        return getEntityManager().queryForEntities(creds, qtGetGroupRoleContexts, contextReturnTemplate, null);
    }

    /**
     * Collects, in one list, the role contexts and generic contexts of the given users plus the
     * permsets of those generic contexts. Everything is deleted in a single call. A context
     * without a user relation never matches.
     */
    private void deleteContextAndPermsetObjectsForUsers(Set<String> usersToRemove,
            Entity[] roleContexts, Entity[] userContexts,
            Credentials creds) throws EspException {
        // find all contexts and permsets relating these users, and delete them
        if (null != usersToRemove && usersToRemove.size() != 0) {
            if ((null != roleContexts && roleContexts.length != 0) ||
                (null != userContexts && userContexts.length != 0)
                ) {
                ArrayList<Entity> entitiesToDelete = new ArrayList<Entity>();
                String userGuid;
                //first, let's find all objects to delete...
                for (int index = 0; (null != roleContexts) && index < roleContexts.length; index++) {
                    userGuid = roleContexts[index].getSoleRelationTargetGUID("esp.user-in-group-role-context.user");
                    if (usersToRemove.contains(userGuid)) {
                        entitiesToDelete.add(roleContexts[index]);
                    }
                }
                for (int index = 0; (null != userContexts) && index < userContexts.length; index++) {
                    userGuid = userContexts[index].getSoleRelationTargetGUID("esp.user-in-group-context.user");
                    if (usersToRemove.contains(userGuid)) {
                        userGuid = userContexts[index].getSoleRelationTargetGUID("esp.user-in-group-context.user");
                        if (usersToRemove.contains(userGuid)) {
                            entitiesToDelete.add(userContexts[index]);
                            // also make sure the permset objects are marked for deletion
                            String permsetGuid = userContexts[index].getSoleRelationTargetGUID(
                                    "esp.user-in-group-context.permset");
                            if (null != permsetGuid && permsetGuid.length() > 0) {
                                // Permsets are deleted as stubs with version -1, and their cached
                                // ACLs are removed before the bulk delete.
                                Entity permset = new Entity();
                                permset.setGUID(permsetGuid);
                                permset.setVersion(-1);
                                permset.setEntityDef("font.permissions");
                                entitiesToDelete.add(permset);
                                //remove the appropriate ACLs from cache
                                aclDelegate.deleteACLsForPermset(creds, permsetGuid);
                            }
                        }
                    }
                }

                // now that all objects have been accounted for, attempt deletion all at once
                if (entitiesToDelete.size() > 0) {
                    getEntityManager().deleteEntities(entitiesToDelete, creds);
                }
            }
        }
    }

    private void deleteTheseUsersSetsInGroup(Set<String> usersToRemove, String groupUUID,
            Credentials creds) throws EspException {
        if (null != usersToRemove && usersToRemove.size() != 0 && null != groupUUID) {
            //find all sets in this group for these users
            QueryTerm subqUserSetsForUsers = new QueryTerm(
                    "query.criterion.relation.sources", "font.set.font-user", "font.set",
                    usersToRemove.toArray(new String[usersToRemove.size()]));
            QueryTerm subqUserSetsForGroup = new QueryTerm(
                    "query.criterion.relation.sources", "font.set.workgroup", "font.set",
                    new String[] { groupUUID });
            // Matches sets related to any of the given users AND to this group. An empty template
            // returns just the set identities needed for deletion.
            QueryTerm qtUserSetsInGroup = new QueryTerm(
                    "query.operator.AND", null, "font.set",
                    new QueryTerm[] { subqUserSetsForUsers, subqUserSetsForGroup });
            Entity returnTemplate = new Entity();
            Entity[] userSetEnts = getEntityManager().queryForEntities(
                    creds, qtUserSetsInGroup,
                    returnTemplate, null);

            //now delete these entities
            if (null != userSetEnts && userSetEnts.length > 0) {
                ArrayList<Entity> entitiesToDelete = new ArrayList<Entity>();
                for (int index = 0; index < userSetEnts.length; index++) {
                    entitiesToDelete.add(userSetEnts[index]);
                }
                getEntityManager().deleteEntities(entitiesToDelete, creds);
            }
        }
    }

    private void removeUserGroupRelations(Set<String> usersToRemove, String groupUUID, Credentials creds)
    throws EspException {
    	if (null == usersToRemove || usersToRemove.size() == 0 || null == groupUUID) {
    		return;
    	}

        // The stub carries only the relations to remove, with version -1, so
        // deleteAttributesFromEntities drops exactly those membership relations.
        Entity groupEntity = new Entity();
        groupEntity.setEntityDef("font.workgroup");
        groupEntity.setGUID(groupUUID);
        groupEntity.setVersion(-1);
        ArrayList<Entity> groupEntityList = new ArrayList<Entity>();
        groupEntityList.add(groupEntity);

        // delete user-group entity relations
        for (String deleteGuid : usersToRemove) {
            groupEntity.addRelation(new Relation(
                    "esp.group.user", groupEntity, deleteGuid));
        }
        // The flush that follows writes the relation removal to the database before the All Fonts
        // rebuild runs.
        getEntityManager().deleteAttributesFromEntities(groupEntityList, creds);

        // flush session to DB even though no manual commit surrounds this deletion.
        getEntityManager().getPersistor().getSessionIF().flushCurrentSession();
    }

    private void rebuildUsersAllFontsSetsAfterRemovalOfUsersFromGroup(Set<String> usersToRemove,
    		String groupUUID, Credentials creds) throws EspException {
    	// When removing a user from a group, remove the fonts no longer visible to them from their 'All Fonts' sets
    	if (null == usersToRemove || usersToRemove.size() == 0 || null == groupUUID) {
    		return;
    	}

    	SetManager setManager = new SetManager();
    	for (String userToRemove : usersToRemove) {
    		// Only the user's private sets in this one fixed workgroup guid are pruned, not sets
    		// in other workgroups.
    		Entity[] privateSets =
    			setManager.getPrivateSetsForUserInWorkgroup(creds, userToRemove, "55BD3AC3-CEC6-4635-B799-2B4C176392E1");
    		if (null != privateSets && privateSets.length > 0) {
    			for (Entity privateSet : privateSets) {
    				setManager.removeFontsFromSetThatAreNoLongerVisible(creds, privateSet);
				}
    		}
    	}
    }

    /**
     * Deletes every set and smart set tied to the group, using guid-only stubs with version -1.
     */
    private void deleteAllSetsInGroup(String groupUUID, Credentials creds) throws EspException {
        String[] setGuidsInGroup = null;
        String[] smartSetGuidsInGroup = null;

        String[] groupUUIDValues = { groupUUID };

        QueryTerm qtSets = new QueryTerm("query.criterion.relation.sources",
                "font.set.workgroup", "font.set", groupUUIDValues);
        setGuidsInGroup = getEntityManager().queryForGuids(creds, qtSets, null /* returnTemplate */);

        QueryTerm qtSmartSets = new QueryTerm("query.criterion.relation.sources",
                "font.smartSet.workgroup", "font.smartSet", groupUUIDValues);
        smartSetGuidsInGroup = getEntityManager().queryForGuids(creds, qtSmartSets, null /* returnTemplate */);

        ArrayList<Entity> setsToDelete = new ArrayList<Entity>();

        if (null != setGuidsInGroup) {
            for (String setGuid : setGuidsInGroup) {
                Entity set = new Entity();
                set.setGUID(setGuid);
                set.setEntityDef("font.set");
                set.setVersion(-1);
                setsToDelete.add(set);
            }
        }

        if (null != smartSetGuidsInGroup) {
            for (String smartSetGuid : smartSetGuidsInGroup) {
                Entity smartSet = new Entity();
                smartSet.setGUID(smartSetGuid);
                smartSet.setEntityDef("font.smartSet");
                smartSet.setVersion(-1);
                setsToDelete.add(smartSet);
            }
        }

        if (setsToDelete.size() > 0) {
            getEntityManager().deleteEntities(setsToDelete, creds, false);
        }
    }

    /**
     * Get a list of the Groups that exist in the system for the given Credentials
     * (list will only contain groups that the user has permissions for).
     *
     * If is user is a system admin the list will contain all groups in the system,
     * otherwise it will have zero or more groups.
     *
     * @param creds the Credentials
     * @return a list of the Group objects
     */
    public List<Group> getGroups(Credentials creds)
            throws EspException {
        Entity[] entities;

        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        // Query for all groups of type 3 with all attributes and relations.
        QueryTerm groupTypeQuery = new QueryTerm("query.criterion.attribute.value-eq",
                    "font.workgroup.type", "font.workgroup", new String[] { "3" });
        // A "*" attribute and relation in the template request every attribute and relation of
        // each group.
        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));
        returnTemplate.addRelation(new Relation("*",returnTemplate, new UUID().toString()));
        entities = getEntityManager().queryForEntities(creds, groupTypeQuery, returnTemplate, new Attribute[0]);

        // Add all groups to a list.
        List<Group> groupList = new ArrayList<Group>();
        Map<String, Group> groupsByUuid = new HashMap<String, Group>();

        for (Entity e : entities) {
            Group g = Group.createGroupFromEntity(e);
            groupList.add(g);
            groupsByUuid.put(g.getUuid(), g);
        }

        // Admins get every type "3" group. Everyone else gets only groups they belong to whose
        // permset grants canManageUsers.
        if (systemManager.isAdmin(creds)) {
            // an admin sees all groups
            return groupList;
        }

        // If user is not admin, then continue restricting list of groups
        PermissionsQueriesIF permQueries =
            PersistorFactory.getPersistor().getPermissionsQueriesIF();

        // User can find his own groups easily via relations
        String userGuid = permQueries.getGuidForUserName(
                creds.getValueForKey("credentials.esp.user.name"), creds);
        UserInGroupInfo2[] uigs = getGroupsForUser(creds, userGuid);

        List<Group> newGroups = new ArrayList<Group>();
        if (null != uigs) {
            for (UserInGroupInfo2 u : uigs) {
                newGroups.add(groupsByUuid.get(u.getGroupUUID()));
            }
        }

        List<Group> finalResults = new ArrayList<Group>();
        // Keep only the groups in which the user can manage users
        for (Group g : newGroups) {

            // Need to check through user-in-group-role-context
            List<Entity> uigrPerms = permQueries.getUserInGroupCxtRolePerms(
                    userGuid, g.getUuid(), "font.permissions");

            // Also need to check through user-in-group-context
            List<Entity> uigPerms = permQueries.getUserInGroupCxtPerms(
                    userGuid, g.getUuid(), "font.permissions");

            Attribute uigrIsAdmin = null;
            Attribute uigIsAdmin = null;

            // A permset counts only when the query returns exactly one. The role-context permset
            // is checked first, then the user-specific one, and either one holding the string
            // "true" admits the group.
            if (null != uigrPerms && uigrPerms.size() == 1) {
                Entity uigrPermSet = uigrPerms.get(0);
                uigrIsAdmin = uigrPermSet.getAttribute("font.permissions.canManageUsers");

            }
            if (null != uigPerms && uigPerms.size() == 1) {
                Entity uigPermSet = uigPerms.get(0);
                uigIsAdmin = uigPermSet.getAttribute("font.permissions.canManageUsers");
            }

            if (null != uigrIsAdmin && "true".equals(uigrIsAdmin.getValue())) {
                finalResults.add(g);
            }
            else if (null != uigIsAdmin && "true".equals(uigIsAdmin.getValue())) {
                finalResults.add(g);
            }
        }
        return finalResults;
    }

    /**
     * Get a list of groups for the user. Will return zero or more groups.
     *
     * @param creds
     * @param userGuid
     * @return a list of UserInGroupInfo2 of groups for user
     */
    public UserInGroupInfo2[] getGroupsForUser(Credentials creds, String userGuid)
        throws EspException {

        List<UserInGroupInfo2> groups = new ArrayList<UserInGroupInfo2>();

        QueryTerm userRelQuery = new QueryTerm("query.criterion.relation.sources",
                    "esp.group.user", "font.workgroup", new String[] { userGuid });

        QueryTerm groupTypeQuery = new QueryTerm(
            "query.criterion.attribute.value-eq",
            "font.workgroup.type", "font.workgroup", new String[] { "3" });
        QueryTerm qt = new QueryTerm("query.operator.AND", null, "font.workgroup",
                new QueryTerm[] { userRelQuery, groupTypeQuery });

        // Both terms must match: membership of the user and workgroup type "3". Personal
        // workgroups are therefore excluded.
        String[] groupGuids = getEntityManager().queryForGuids(creds, qt, null);
        PermissionsQueriesIF permissionsQueries =
            PersistorFactory.getPersistor().getPermissionsQueriesIF();

        // Each group found costs one extra query for the user's role guid there. A user with no
        // groups gets an empty array, not null.
        for (String s : groupGuids) {
            // Add to groups list
            String roleGuid = permissionsQueries.getRoleGuidForUserAndGroup(userGuid, s);
            UserInGroupInfo2 uig = new UserInGroupInfo2(userGuid, s, roleGuid);
            groups.add(uig);
        }

        return groups.toArray(new UserInGroupInfo2[0]);
    }

    /**
     * Gets the personal group for the given user GUID.
     */
    public Group getPersonalGroupForUser (Credentials creds, String userGuid)
        throws EspException {

        QueryTerm userRelQuery = new QueryTerm(
                "query.criterion.relation.sources", "esp.group.user", "font.workgroup",
                new String[] { userGuid });
        QueryTerm groupTypeQuery = new QueryTerm(
                "query.criterion.attribute.value-eq", "font.workgroup.type",
                "font.workgroup", new String[] { "2" });
        QueryTerm qt = new QueryTerm("query.operator.AND", null, "font.workgroup",
                new QueryTerm[] { userRelQuery, groupTypeQuery });
        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*"));
        returnTemplate.addRelation(new Relation("*",returnTemplate, new UUID().toString()));
        Entity[] groups = getEntityManager().queryForEntities(creds, qt, returnTemplate,
                new Attribute[0]);

        // user should have only one personal group
        if (null == groups || groups.length == 0) {
            return null;
        }

        // If several personal workgroups exist, only the first returned is used. None gives null.
        return Group.createGroupFromEntity(groups[0]);
    }

    /**
     * Get a list of users who belong to the specified group.
     * @param creds the Credentials
     * @param groupGuid the guid for the group
     * @return a list of users in the group
     */
    public Set<UserInGroupInfo> getUsersInGroup(Credentials creds, String groupGuid)
        throws EspException {
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (groupGuid == null) {
            throw new IllegalArgumentException("Group parameter was null.");
        }

        // may throw an exception; we're just calling it to make sure that there is
        // a valid group guid on which to get the users
        PersistorIF persistor = PersistorFactory.getPersistor();
        // Throws for an unknown group guid. The result is not used.
        persistor.getCommonQueriesIF().getEntityForGuid(
                "esp.group", groupGuid, Query.makeReturnTemplate(false, false), true,
                creds);
        Entity[] userEntities = persistor.getCommonQueriesIF().getTargetEntitiesForSourceGuidAndRelationName(
                groupGuid, "esp.group.user", Query.makeReturnTemplate(false, false), creds);
        Set<UserInGroupInfo> results = new HashSet<UserInGroupInfo>();
        // An empty group gives an empty, non-null set.
        if (null == userEntities || userEntities.length == 0) {
            return results;
        }

        // Need to craft a query to look in esp.user-in-group-role-context entities for
        // all users of given group
        QueryTerm qtUserGroupRoleContexts = new QueryTerm(
                "query.criterion.relation.sources", "esp.user-in-group-role-context.group",
                "esp.user-in-group-role-context", new String[] { groupGuid });
        Entity template = new Entity();
        Relation allRelations = new Relation();
        allRelations.setName("*");
        Relation[] relationsToSet = { allRelations };
        template.setRelations(relationsToSet);

        Entity[] uigrContexts = getEntityManager().queryForEntities(creds,
                qtUserGroupRoleContexts, template, null);
        Map<String, Entity> userGuidToUserInGroupRoleCtxMap = new HashMap<String, Entity>();

        // map user guid to user-in-group-role context
        if (null != uigrContexts) {
            for (Entity ctx : uigrContexts) {
                String userGuid = ctx.getSoleRelationTargetGUID("esp.user-in-group-role-context.user");
                if (null != userGuid) {
                    userGuidToUserInGroupRoleCtxMap.put(userGuid, ctx);
                }
            }
        }

        // iterate over userEntities and look for its role context in the role context map
        for (Entity userEnt : userEntities) {
            // Members without a role context, or with a context that has no role relation, are
            // returned with a null role. If a user has several contexts, the last one mapped wins.
            Entity ctx = userGuidToUserInGroupRoleCtxMap.get(userEnt.getGUID());
            UserInGroupInfo info = new UserInGroupInfo();
            info.setUserUUID(userEnt.getGUID());
            if (null != ctx) {
                String roleGuid = ctx.getSoleRelationTargetGUID("esp.user-in-group-role-context.role");
                if (null != roleGuid) {
                    info.setRoleUUID(roleGuid);
                }
            }
            results.add(info);
        }

        return results;
    }

    /**
     *  Adds the specified Role to the system.
     */
    public Role addRole(Credentials creds, Role role)
            throws EspException {
        CoreServiceLog.info("UmaManager.addRole has been invoked");
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (role == null) {
            throw new IllegalArgumentException("Role parameter was null.");
        }

        // Work around Flex/Java double-escape marshalling for '&'
        role.setName(workaroundForFlexDoubleEscapes(role.getName()));

        // The role entity is added first because the permset is built from the role's new guid.
        Entity roleToAdd = Role.createEntityFromRole(role);
        // TODO: check if role with this name already exists, if so, throw exception?
        Collection<Entity> roles = new HashSet<Entity>();
        roles.add(roleToAdd);

        Collection<Entity> results = getEntityManager().addEntities(roles, creds, false);
        Entity resultRole = null;
        // role's uuid is overwritten with the stored guid only when exactly one entity comes back.
        if (results != null && results.size() == 1) {
            resultRole = (Entity) results.toArray()[0];
            String guid = resultRole.getGUID();
            role.setUuid(guid);
        }
        // With the guid available, now we can create the permset
        Entity permsetToAdd = Role.createPermsetFromRole(role);
        Collection<Entity> permsets = new HashSet<Entity>();
        permsets.add(permsetToAdd);
        results = getEntityManager().addEntities(permsets, creds, false);

        Entity addedPermset = null;

        // ACLs are created from the first permset returned.
        Iterator iterator = results.iterator();
        if (iterator.hasNext()) {
			Object permset = (Object) iterator.next();
			addedPermset = (Entity)permset;
		}

        // Create permset ACLs as the new Role is created
        aclDelegate.createACLsForPermset(creds, addedPermset);

        // The returned role reports a version one higher than the one addEntities gave back.
        resultRole.setVersion(resultRole.getVersion().intValue()+1);

        Entity resultPermSet = null;
        if (results != null && results.size() == 1) {
            resultPermSet = (Entity) results.toArray()[0];
        }
        return Role.createRoleFromEntity(resultRole, resultPermSet);
    }

    /**
     *  Deletes the specified role from the system.
     */
    public void deleteRole(Credentials creds, Role role)
            throws EspException {
        CoreServiceLog.info("UmaManager.deleteRole has been invoked");
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (role == null) {
            throw new IllegalArgumentException("Role parameter was null.");
        }

        if (!UUID.isValidUUID(role.getUuid()) || "*".equals(role.getUuid())) {
            throw new IllegalArgumentException("Role guid is not valid.");
        }

        if (null == role.getVersion()) {
            throw new IllegalArgumentException("Role version cannot be null.");
        }

        // Read-only roles cannot be deleted
        Collection<Entity> readOnlyRoles = getReadOnlyRoles(
                Query.makeReturnTemplate(false, false), creds);
        // contains depends on Entity equality for a stub made only of guid and def name. A
        // read-only role is rejected before anything is touched.
        if (readOnlyRoles.contains(new Entity(role.getUuid(), "font.role"))) {
            throw new IllegalArgumentException("Role cannot be deleted, it is a read-only role.");
        }

        // ACLs go first, then users and groups are moved to Regular User, and only then are the
        // permset and role deleted together.
        Entity permset = getPermsetForRoleGuid(role.getUuid(), creds);
        if (null != permset) {
            aclDelegate.deleteACLsForPermset(creds, permset.getGUID());
        }

        // Updates all users with the role being deleted to have the regular user role
        replaceDeletedRolesWithRegularUserRole(role.getUuid(), creds);

        Collection<Entity> entsToDelete = new ArrayList<Entity>();
        if (null != permset) {
            permset.setVersion(-1);
            entsToDelete.add(permset);
        }
        entsToDelete.add(Role.createEntityFromRole(role));

        // If there are no entities to delete, it is not an error
        try {
            // A role or permset already gone counts as success.
            getEntityManager().deleteEntities(entsToDelete, creds);
        }
        catch (UnknownEntityException e) {
            // do nothing
        }

    }

    /**
     * All users with the role being deleted are updated to have the "Regular User" role
     * @param roleGuid the guid for the role being deleted
     * @param creds
     */
    private void replaceDeletedRolesWithRegularUserRole(String roleGuid, Credentials creds)
            throws EspException {
        // Retrieve groups that have the role being deleted assigned as the default role
        Entity[] retrievedGroupsToUpdate = retrieveGroupsWithDefaultRole(roleGuid, creds);

        // Each single-valued relation is removed and then re-added in two passes. Adding a second
        // relation of the same type to a different target fails. Each pass uses a fresh
        // ACL-respecting EntityManager.
        if (null != retrievedGroupsToUpdate && retrievedGroupsToUpdate.length != 0) {
            // first delete the existing default role relations of these groups
            Collection<Entity> groupsToUpdate = new ArrayList<Entity>();
            for (Entity group : retrievedGroupsToUpdate) {
                Entity groupToUpdate = new Entity();
                groupToUpdate.setEntityDef(group.getEntityDef());
                groupToUpdate.setVersion(-1);
                groupToUpdate.setGUID(group.getGUID());

                Collection<Relation> relations = group.getRelationsByDefName("font.workgroup.defaultRole");
                groupToUpdate.addRelations(relations);

                groupsToUpdate.add(groupToUpdate);
            }

            new EntityManager().deleteAttributesFromEntities(groupsToUpdate, creds);

            //set guid, version, and hydrated relations (role now set to regular user) to those same groups
            groupsToUpdate = new ArrayList<Entity>();
            for (Entity group : retrievedGroupsToUpdate) {
                Entity groupToUpdate = new Entity();
                groupToUpdate.setEntityDef(group.getEntityDef());
                groupToUpdate.setVersion(-1);
                groupToUpdate.setGUID(group.getGUID());

                // The Regular User guid is looked up again for each group and each context. That
                // role is read-only, so deleteRole never removes it.
                groupToUpdate.addRelation(new Relation(
                        "font.workgroup.defaultRole", groupToUpdate,
                        getRegularUserRoleGuid(creds)));

                groupsToUpdate.add(groupToUpdate);
            }

            //let entity manager take care of updating these groups in new group state
            new EntityManager().updateEntities(groupsToUpdate, creds);
        }

        // Retrieve contexts that have the role being deleted assigned as the context role
        Entity[] retrievedContextsToUpdate = retrieveContextsForRole(roleGuid, creds);

        if (null != retrievedContextsToUpdate && retrievedContextsToUpdate.length != 0) {
            Collection<Entity> contextsToUpdate = new ArrayList<Entity>();
            for (Entity context : retrievedContextsToUpdate) {
                Entity contextToUpdate = new Entity();
                contextToUpdate.setEntityDef(context.getEntityDef());
                contextToUpdate.setVersion(-1);
                contextToUpdate.setGUID(context.getGUID());

                Collection<Relation> relations = context.getRelationsByDefName("esp.user-in-group-role-context.role");
                contextToUpdate.addRelations(relations);

                contextsToUpdate.add(contextToUpdate);
            }

            new EntityManager().deleteAttributesFromEntities(contextsToUpdate, creds);

            //set guid, version, and hydrated relations (role now set to regular user) to those same contexts
            contextsToUpdate = new ArrayList<Entity>();
            for (Entity context : retrievedContextsToUpdate) {
                Entity contextToUpdate = new Entity();
                contextToUpdate.setEntityDef(context.getEntityDef());
                contextToUpdate.setVersion(-1);
                contextToUpdate.setGUID(context.getGUID());

                contextToUpdate.addRelation(new Relation(
                        "esp.user-in-group-role-context.role", contextToUpdate,
                        getRegularUserRoleGuid(creds)));

                contextsToUpdate.add(contextToUpdate);
            }

            //let entity manager take care of updating these contexts in new context state
            new EntityManager().updateEntities(contextsToUpdate, creds);
        }
    }

    // TODO: must access the entity manager per the acl model
    private Entity[] retrieveContextsForRole(String roleGuid, Credentials creds)
            throws EspException {
        // Finds role contexts whose role relation points at the given role, with every attribute
        // and relation hydrated.
        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources", "esp.user-in-group-role-context.role",
                "esp.user-in-group-role-context", new String[] { roleGuid });

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*")); //get all attributes
        returnTemplate.addRelation(new Relation("*", returnTemplate, new UUID().toString())); //get all relations

        // return the contexts for this role
        Entity[] contexts = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);
        return contexts;
    }

    private Entity[] retrieveGroupsWithDefaultRole(String roleGuid, Credentials creds)
            throws EspException {
        // Finds workgroups whose default-role relation points at the given role, with every
        // attribute and relation hydrated.
        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources", "font.workgroup.defaultRole",
                "font.workgroup", new String[] { roleGuid });

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", "*")); //get all attributes
        returnTemplate.addRelation(
                new Relation("*", returnTemplate, new UUID().toString())); //get all relations

        // return the groups with this default role
        Entity[] groups = new EntityManager().queryForEntities(creds, qt, returnTemplate, null);
        return groups;
    }

    /**
     *  Updates the specified Role in the system.
     */
    public void updateRole(Credentials creds, Role role)
            throws EspException {
        CoreServiceLog.info("UmaManager.updateRole has been invoked");
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (role == null) {
            throw new IllegalArgumentException("Role parameter was null.");
        }

        if (!UUID.isValidUUID(role.getUuid()) || "*".equals(role.getUuid())) {
            throw new IllegalArgumentException("Role guid is not valid.");
        }

        if (null == role.getVersion()) {
            throw new IllegalArgumentException("Role version cannot be null.");
        }

        // If it is a read only role, do not allow Role to be updated
        Collection<Entity> readOnlyRoles = getReadOnlyRoles(Query.makeReturnTemplate(false, false), creds);
        if (readOnlyRoles.contains(new Entity(role.getUuid(), "font.role"))) {
            throw new IllegalArgumentException("Role cannot be updated, it is a read-only role.");
        }

        // Work around Flex/Java double-escape marshalling for '&'
        if (null != role.getName()) {
            role.setName(workaroundForFlexDoubleEscapes(role.getName()));
        }

        // Read-only roles are refused before any change is made.
        Entity roleEntity = Role.createEntityFromRole(role);
        if (roleEntity == null) {
            throw new IllegalArgumentException("Role translated to a null entity");
        }

        ArrayList<Entity> roleEntityList = new ArrayList<Entity>();
        roleEntityList.add(roleEntity);

        //TODO: check if updated role name is the same as another's role name? throw exception?
        getEntityManager().updateEntities(roleEntityList, creds);

        // If permset exists, update the permset and ACLs
        Entity permset = getPermsetForRoleGuid(roleEntity.getGUID(), creds);
        if (null != permset) {
            Entity newPermset = Role.createPermsetFromRole(role);
            newPermset.setGUID(permset.getGUID());
            // The permset is updated with its stored version, so optimistic locking applies to it,
            // while its ACLs are rebuilt from the new permset.
            newPermset.setVersion(permset.getVersion());
            Collection<Entity> permSetEntityList = new ArrayList<Entity>();
            permSetEntityList.add(newPermset);
            getEntityManager().updateEntities(permSetEntityList, creds);
            // Delete and recreate the ACLs for the permset
            aclDelegate.deleteACLsForPermset(creds, permset.getGUID());
            aclDelegate.createACLsForPermset(creds, newPermset);
        }
    }

    /**
     * Gets a list of roles that are read/only roles
     */
    private static Collection<Entity> getReadOnlyRoles(Entity returnTemplate,
            Credentials creds) throws EspException {
        // Add attribute so we know what roles to add to readOnlyRolesList
        returnTemplate.addAttribute(new Attribute("font.role.isProtected", null));

        // The caller's template is modified in place: the protection attribute is added to it.
        Collection<Entity> readOnlyRoles = new ArrayList<Entity>();
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();

        Set<Entity> roles = commonQueries.getEntitiesForDefname("font.role", returnTemplate, creds);

        if (roles == null || roles.size() == 0) {
            // no roles exist, probably something went wrong
            return readOnlyRoles;
        }

        for (Entity role : roles) {
            // read-only roles will utilize the "font.role.isProtected" attribute
            if (role.getAttribute("font.role.isProtected", "true") != null) {
                // A role is read-only only when the "font.role.isProtected" attribute is present
                // with the value "true". Having no roles gives an empty collection.
                readOnlyRoles.add(role);
            }
        }
        return readOnlyRoles;
    }


    /**
     * Returns all generic user-in-group contexts for the user, without relations. A null guid
     * throws.
     */
    private Entity[] getUserInGroupContextsForUser(String userUUID, Credentials creds) throws EspException {
        if (null == userUUID) {
            throw new IllegalArgumentException("user UUIS cannot be null");
        }

        QueryTerm qtGetGroupRoleContexts = new QueryTerm("query.criterion.relation.sources",
                "esp.user-in-group-context.user", "esp.user-in-group-context", new String[] { userUUID });

        Entity[] results = getEntityManager().queryForEntities(creds, qtGetGroupRoleContexts,
                new Entity(), null);     // hydrate no terminal relations

        return results;
    }

    /**
     * Returns the permsets for the given user-in-group contexts, or null if no
     * contexts were given.
     * @param contexts the contexts to pull permsets for
     * @return the permsets for the contexts
     */
    private Entity[] getPermsetsForContexts(Entity[] contexts, Credentials creds) throws EspException {
        // Looks permsets up as targets of the contexts' permset relations. A null or empty context
        // array gives null.
        Entity[] permsets = null;
        if (null != contexts && contexts.length > 0) {
            String[] contextGuids = new String[contexts.length];
            int ix = 0;
            for (Entity context : contexts) {
                contextGuids[ix] = context.getGUID();
                ix++;
            }

            QueryTerm qt = new QueryTerm(
                    "query.criterion.relation.targets",
                    "esp.user-in-group-context.permset",
                    "font.permissions",
                    contextGuids);

            permsets = getEntityManager().queryForEntities(creds, qt,
                    new Entity(), null);     // hydrate no terminal relations
        }

        return permsets;
    }

    /**
     * Returns the group's role contexts, with only their user and role relations hydrated.
     */
    private Entity[] getUserRoleContextsForGroup(String groupUUID, Credentials creds)
                    throws EspException {
        QueryTerm qtGetGroupRoleContexts = new QueryTerm("query.criterion.relation.sources",
                "esp.user-in-group-role-context.group", "esp.user-in-group-role-context",
                new String[] { groupUUID });
        Entity contextReturnTemplate = new Entity();
        Relation userCtxRelation = new Relation();
        userCtxRelation.setName("esp.user-in-group-role-context.user");
        Relation roleCtxRelation = new Relation();
        roleCtxRelation.setName("esp.user-in-group-role-context.role");
        contextReturnTemplate.addRelation(userCtxRelation);
        contextReturnTemplate.addRelation(roleCtxRelation);
        return getEntityManager().queryForEntities(creds, qtGetGroupRoleContexts, contextReturnTemplate, null);
    }

    private String getRegularUserRoleGuid(Credentials creds) throws EspException {
        String ret = getRoleGuidForName("Regular User", creds);
        return ret;
    }

    private String getFontAdminRoleGuid(Credentials creds) throws EspException {
        String ret = getRoleGuidForName("Font Administrator", creds);
        return ret;
    }

    /**
     * Only read-only roles are searched, by exact case-sensitive name. A miss throws
     * UnknownEntityException.
     */
    private String getRoleGuidForName(String roleName, Credentials creds)
            throws EspException {
        // Return template gets role name for comparison to role parameter
        Collection<Entity> readOnlyRoles = getReadOnlyRoles(
                Query.makeReturnTemplate(new String[] { "esp.role.name" }, null), creds);

        for (Entity role : readOnlyRoles) {
            Attribute attr = role.getAttribute("esp.role.name");
            if (attr != null && attr.getValue() != null &&
                attr.getValue().equals(roleName)) {
                return role.getGUID();
            }
        }
        throw new UnknownEntityException("Can not find the " + roleName + " role.");
    }

    /**
     * Get a list of the Roles that exist in the system.
     * @param creds the Credentials
     * @return a list of the Role objects
     */
    public List<Role> getRoles(Credentials creds) throws EspException {

        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        List<Role> retRoles = new ArrayList<Role>();

        UtilsIF utils = PersistorFactory.getPersistor().getUtilsIF();
        utils.verifyCredentialsAndLoginID(creds);
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
        Set<Entity> roleEntities = commonQueries.getEntitiesForDefname(
                    "font.role", Query.makeReturnTemplate(true, true), creds);
        if (roleEntities == null || roleEntities.size() == 0) {
            // no roles exist, probably something went wrong
            return retRoles;
        }

        // Complete list of permsets
        Entity[] permsets = getPermsetsForRoleEntities(roleEntities, creds);

        // TODO: optimize this, very ugly right now
        for (Entity role : roleEntities) {

            Entity permsetForRole = null;

            // Find the appropriate permset for the current role
            for (Entity permset : permsets) {

                // Pairs each role with a permset whose esp.permset.role relation targets it. The
                // break only leaves the inner loop, so if several permsets match, the last one
                // wins. A role with no match gets a null permset.
                Collection<Relation> relations= permset.getRelationsByDefName("esp.permset.role");
                for (Relation relation : relations) {
                    if (relation.getTargetEntityGuid().equals(role.getGUID())) {
                        permsetForRole = permset;
                        break;
                    }
                }
            }

            Role roleDTO = Role.createRoleFromEntity(role, permsetForRole);
            retRoles.add(roleDTO);
        }
        return retRoles;
    }

    /**
     * Fetches, in one query, every permset related to any of the given roles, with every attribute
     * and relation hydrated.
     */
    private Entity[] getPermsetsForRoleEntities(Collection<Entity> roleEntities, Credentials creds)
            throws EspException {
        Entity[] permsets = null;

        if (null != roleEntities && 0 != roleEntities.size()) {
            String[] roleGuids = new String[roleEntities.size()];
            int ix = 0;
            for (Entity roleEntity : roleEntities) {
                roleGuids[ix] = roleEntity.getGUID();
                ix++;
            }

            QueryTerm qt = new QueryTerm("query.criterion.relation.sources", "esp.permset.role",
                    "font.permissions", roleGuids);

            Entity returnTemplate = new Entity();
            returnTemplate.addAttribute(new Attribute("*", null));
            returnTemplate.addRelation(new Relation("*", null, new UUID().toString()));

            permsets = getEntityManager().queryForEntities(creds, qt, returnTemplate, null);
        }

        return permsets;
    }

    private Entity getPermsetForRoleGuid(String roleGuid, Credentials creds)
            throws EspException {

        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources", "esp.permset.role",
                "font.permissions", new String[] { roleGuid });

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", null)); //get all attributes
        returnTemplate.addRelation(new Relation("*", null, new UUID().toString())); //get all relations

        Entity[] permsets = getEntityManager().queryForEntities(creds, qt, returnTemplate, null);
        // If several permsets point at the role, the first one returned is used.
        if (null != permsets && permsets.length >= 1) {
            return permsets[0];
        }
        return null;
    }

    /**
     * Adds the specified User to the system.
     * @param creds the user credentials
     * @param user the new user to add
     * @return the user as added to the system
     */
    public User addUser(Credentials creds, User user) throws EspException{
        CoreServiceLog.info("UmaManager.addUser has been invoked");
        User result = null;
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (user == null) {
            throw new IllegalArgumentException("User parameter was null.");
        }

        // Stamp user when created
        stampUser(user, creds);

        // Work around Flex/Java double-escape marshalling for '&'
        user.setName(workaroundForFlexDoubleEscapes(user.getName()));
        // Any non-empty answer from checkUserName is reported as a uniqueness failure, whatever
        // the actual reason.
        String checkedUserName = systemManager.checkUserName(creds,user.getName());

        //checkUserName method returns null if no error found, an error string
        //if there are any errors, i.e., not a valid user Name, we should throw an exception
        if (null != checkedUserName && checkedUserName.length() > 0) {
            throw new UniqueAttributeValueAlreadyExistsException();
        }

        Entity userEntity = User.createEntityFromUser(user);
        // TODO: if user guid exists, throw exception?
        if (userEntity != null) {
            // Look at the user details's preferences during user add operations.
            UserDetails details = user.getUserDetails();
            Entity clientSettingsEnt = null;
            if (null != details) {
                Preference[] prefs = details.getPreferences();
                if (null != prefs && prefs.length > 0) {
                    clientSettingsEnt = makeNewUserSettingsFromPreferences(prefs, creds);
                }
            }
            // The client settings entity is written before the user, and the user is then related
            // to it by guid.
            if (null != clientSettingsEnt) {
                userEntity.addRelation(new Relation(
                        "font.user.clientSettings", clientSettingsEnt.getGUID()));
            }

            ArrayList<Entity> ents = new ArrayList<Entity>();
            ents.add(userEntity);

            CoreServiceLog.debug("addUser is creating this user entity:\n" + userEntity.toString());
            Collection<Entity> results = getEntityManager().addEntities(ents, creds, false);

            if (results != null && results.size() == 1) {
                Entity resultEnt = ((Entity[]) results.toArray(new Entity[0]))[0];
                result = User.createUserFromEntity(resultEnt);
            }

            // Add the auth identity for this user
            AuthenticationIdentity ident = new AuthenticationIdentity();
            // Order: user entity, then auth identity, then baseline permset and ACLs.
            ident.setIdentity(user.getName());
            ident.setCredential(user.getPassword());
            AuthenticationIdentity[] idents = { ident };
            systemManager.addAuthIdentities(creds, idents);

            // Create permset ACLs as new user is created
            createBaselineACLsForNewUser(creds, result);
        }

        return result;
    }

    private Entity makeNewUserSettingsFromPreferences(Preference[] prefs, Credentials creds) throws EspException {
        Entity clientSettings = new Entity();
        clientSettings.setEntityDef("font.clientSettings");
        // Version 0 with a fresh guid marks this entity for creation. Pseudo-preferences and null
        // entries are skipped, so the entity may end up with no attributes.
        clientSettings.setVersion(0);
        clientSettings.setGUID(new UUID().toString());
        for (Preference p : prefs) {
            if (null != p && !isPseudoPreference(p)) {
                clientSettings.addAttribute(new Attribute(p.getKey(), p.getValue()));
            }
        }
        PersistorIF persistor = PersistorFactory.getPersistor();
        CrudIF crud = persistor.getCrudIF();

        return crud.createEntity(clientSettings, creds);
    }

    private void createBaselineACLsForNewUser(Credentials creds, User user) throws EspException {
        Entity permset = new Entity();
        permset.setEntityDef("font.permissions");

        // The baseline permset has no attributes, only the user relation. ACLs are built from the
        // first permset returned.
        permset.addRelation(new Relation("esp.permset.user", permset, user.getUuid()));

        Collection<Entity> permsets = new ArrayList<Entity>();
        permsets.add(permset);

        Collection<Entity> permsetResults = getEntityManager().addEntities(permsets, creds, false);
        String permsetGuid = null;

        if (permsetResults != null) {
            Iterator iterator = permsetResults.iterator();
            if (iterator.hasNext()) {
    			Object tempPermsetResult=  (Object) iterator.next();
                Entity tempPermsetResultEntity = (Entity) tempPermsetResult;

                permsetGuid = tempPermsetResultEntity.getGUID();
                aclDelegate.createACLsForPermset(creds, permsetGuid);
            }
        }
        // The DTO handed back to the caller is reported at version 1.
        user.setVersion(1);
    }

    /**
     * Adds the specified Users to the system.
     * @param creds the user credentials
     * @param users the array of Users to add
     * @return the users as added to the system (attempted adds will not include
     * users that already exist i.e. those with same name)
     */
    public List<User> addUsers(Credentials creds, User[] users) throws EspException {
        CoreServiceLog.debug("UmaManager.addUsers has been invoked");
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (users == null || users.length == 0) {
            throw new IllegalArgumentException("Users parameter was null or empty.");
        }

        List<User> returnUsers = new ArrayList<User>();
        // Existing users are read once, so the duplicate check does not see names added earlier in
        // the same array.
        List<User> currUsers = getUsers(creds);

        for (User user : users) {
            boolean foundDupe = false;

            // Work around Flex/Java double-escape marshalling for '&'
            user.setName(workaroundForFlexDoubleEscapes(user.getName()));
            String nameIn = user.getName();

            // A name matching an existing user, ignoring case, is skipped silently and does not
            // appear in the result.
            for (User currUser : currUsers) {
                String currName = currUser.getName();
                if (null != currName && currName.equalsIgnoreCase(nameIn)) {
                    foundDupe = true;
                }
            }

            if (!foundDupe) {
                String checkedUserName = systemManager.checkUserName(creds, user.getName());
                // A checkUserName failure aborts the whole batch with an exception. Users added
                // before it stay added.
                if (null != checkedUserName && checkedUserName.length() > 0) {
                    throw new UniqueAttributeValueAlreadyExistsException();
                }
                else {
                    // Stamp user when created
                    stampUser(user, creds);

                    Entity userEntity = User.createEntityFromUser(user);

                    // Any failure while adding one user is logged, and that user is left out of
                    // the result. The loop then moves on to the next user.
                    try {
                        userEntity = getEntityManager().addEntity(userEntity, creds, false);
                        if (userEntity != null) {
                            // Add the auth identity for this user
                            AuthenticationIdentity ident = new AuthenticationIdentity();
                            ident.setIdentity(user.getName());
                            ident.setCredential(user.getPassword());
                            AuthenticationIdentity[] authIdentsToAdd = { ident };
                            SystemManager.getInstance().addAuthIdentities(creds, authIdentsToAdd);

                            User userToReturn = User.createUserFromEntity(userEntity);
                            returnUsers.add(userToReturn);

                            // Create permset ACLs as new user is created
                            createBaselineACLsForNewUser(creds, userToReturn);
                        }
                    }
                    catch (Exception e) {
                        // Something went wrong adding the user/auth identity.
                        // So, do not add the user to the expanded list of users, and continue on
                        CoreServiceLog.warn("Could not add user or auth identity for user: " + user.getName());
                    }
                }
            }
        }

        return returnUsers;
    }

    private void stampUser(User user, Credentials creds) {
        String nowString = ISO8601.dateToString(new Date(System.currentTimeMillis()));
        String uName = creds.getValueForKey("credentials.esp.user.name");
        user.setCreatedBy(uName);
        // Modified Date should never be set during creation (prior to modification)
        user.setModifiedBy(null);
        user.setCreationDate(nowString);
        // Modifier fields stay null until the first update.
        user.setLastModifiedDate(null);
    }

    /**
     * Deletes the specified user from the system.
     * @param creds the user credentials
     * @param user the user to delete from the system
     */
    public void deleteUser(Credentials creds, User user) throws EspException {
        CoreServiceLog.info("UmaManager.deleteUser has been invoked");
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (user == null) {
            throw new IllegalArgumentException("User parameter was null.");
        }

        if (!UUID.isValidUUID(user.getUuid()) || "*".equals(user.getUuid())) {
            throw new IllegalArgumentException("User guid is not valid.");
        }

        if (null == user.getVersion()) {
            throw new IllegalArgumentException("User version cannot be null.");
        }

        // get user entity from database so we can get the name, make sure its GUID exists
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
        Entity userFromDb = null;
        // A guid that no longer exists makes the whole call a silent no-op, so deleting twice is
        // not an error.
        try {
            userFromDb = commonQueries.getEntityForGuid(
                    "esp.user", user.getUuid(),
                    Query.makeReturnTemplate(new String[] {"esp.user.shortname"}, null),
                    true, creds);
        }
        catch (UnknownEntityException e) {
            // user was already deleted, that's a no-op
            return;
        }
        String userName = null;
        Attribute nameAttr = userFromDb.getAttribute("esp.user.shortname");
        if (null != nameAttr) {
            userName = nameAttr.getValue();
        }
        // The account named "administrator", in any letter case, can never be deleted. Only the
        // stored short name is compared, not the caller's DTO.
        if (null != userName && userName.equalsIgnoreCase("administrator")) {
            throw new IllegalArgumentException("Administrator account cannot be deleted.");
        }

        Entity userEntity = new Entity();
        userEntity.setEntityDef("font.user");
        userEntity.setGUID(user.getUuid());
        // The caller's version is set here but replaced by -1 for every entity in the loop further
        // down, so versioning is ignored.
        userEntity.setVersion(user.getVersion());

        ArrayList<Entity> entitiesToDelete = new ArrayList<Entity>();

        entitiesToDelete.add(userEntity);

        // also make sure user's permset and its ACLs are marked for deletion
        Entity permset = getGlobalPermsetForUserGuid(user.getUuid(), creds);
        if (null != permset) {
            aclDelegate.deleteACLsForPermset(creds, permset.getGUID());
            entitiesToDelete.add(permset);
        }

        // also make sure user's contexts and their permsets and their ACLs are marked for deletion

        Entity[] contexts = getUserInGroupContextsForUser(user.getUuid(), creds);
        // Permset ACLs are dropped from the ACL store before the entities themselves are deleted
        // in the bulk call below.
        if (null != contexts && contexts.length > 0) {
            Entity[] permsets = getPermsetsForContexts(contexts, creds);
            if (null != permsets && permsets.length > 0) {
                for (Entity permsetToDelete : permsets) {
                    aclDelegate.deleteACLsForPermset(creds, permsetToDelete.getGUID());
                    entitiesToDelete.add(permsetToDelete);
                }
            }
            for (Entity context : contexts) {
                entitiesToDelete.add(context);
            }
        }

        // Delete user's personal group
        deletePersonalWorkgroupForUser(userEntity, creds);

        // Delete user's smartsets
        deleteSmartSetsForUser(userEntity, creds);

        // Delete all user's private sets in any workgroup
        deletePrivateSetsInAnyGroupForUser(userEntity);

        // Delete all font digests of the user
        deleteFontDigestsForUser(userEntity, creds);

        // Now, attempt to delete the entities all at once
        for (Entity ent : entitiesToDelete) {
            // Permsets and contexts came from queries with their stored versions. Forcing -1 makes
            // the single bulk delete ignore versioning for all of them.
            ent.setVersion(-1);
        }

        if (entitiesToDelete.size() > 0) {
            getEntityManager().deleteEntities(entitiesToDelete, creds);
        }

        // delete the user credentials (auth identity)
        AuthenticationIdentity ident = new AuthenticationIdentity();
        // The auth identity is removed by the stored short name read at the start, after the
        // entity deletes.
        ident.setIdentity(userName);
        AuthenticationIdentity[] idents = { ident };
        systemManager.deleteAuthIdentities(creds, idents);
        systemManager.setUseSeatsTaken(false);          // remember to recalc seats taken
    }

    private Entity getGlobalPermsetForUserGuid (String userUuid, Credentials creds)
            throws EspException {

        if (null == userUuid) {
            throw new IllegalArgumentException("user UUID must be non-null");
        }

        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources", "esp.permset.user",
                "font.permissions", new String[] { userUuid });

        Entity[] permsets = getEntityManager().queryForEntities(creds, qt, new Entity(), null);     // hydrate no terminal relations

        if (null != permsets && permsets.length >= 1) {
            return permsets[0];
        }

        return null;
    }

    /**
     * Deletes the specified users from the system.
     * @param creds the user credentials
     * @param users the users to delete from the system
     */
    public void deleteUsers(Credentials creds, User[] users) throws EspException {
        // Users are deleted one at a time. The first failure stops the loop, and earlier deletions
        // stay.
        for (User u : users) {
            deleteUser(creds, u);
        }
    }

    /**
     * Updates the specified user in the system.
     * @param creds the Credentials
     * @param user to be updated in the system
     */
    public void updateUser(Credentials creds, User user) throws EspException {
        CoreServiceLog.info("UmaManager.updateUser has been invoked");
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        if (user == null) {
            throw new IllegalArgumentException("User parameter was null.");
        }

        if (!UUID.isValidUUID(user.getUuid()) || "*".equals(user.getUuid())) {
            throw new IllegalArgumentException("User guid is not valid.");
        }

        if (null == user.getVersion()) {
            throw new IllegalArgumentException("User version cannot be null.");
        }

        // Update user modification dates
        user.setLastModifiedDate(ISO8601.dateToString(new Date(System.currentTimeMillis())));
        user.setModifiedBy(creds.getValueForKey("credentials.esp.user.name"));

        // Work around Flex/Java double-escape marshalling for '&'
        if (null != user.getName()) {
            user.setName(workaroundForFlexDoubleEscapes(user.getName()));
        }

        Entity userEntity = User.createEntityFromUser(user);
        if (userEntity == null) {
            throw new IllegalArgumentException("User translated to a null entity");
        }

        ArrayList<Entity> userEntityList = new ArrayList<Entity>();
        userEntityList.add(userEntity);
        //get entity from database so we can observe the user name quickly
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
        Entity entFromDb = commonQueries.getEntityForGuid(
                "esp.user", user.getUuid(),
                Query.makeReturnTemplate(new String[]{"esp.user.shortname"}, null),
                true, creds);

        Attribute userNameAttr = entFromDb.getAttribute("esp.user.shortname");
        String nameFromDb = null != userNameAttr ? userNameAttr.getValue() : null;
        String userName = user.getName();

        // Uniqueness is only checked when the name differs ignoring case. A case-only rename never
        // reaches checkUserName.
        if (null != userName && !(userName.equalsIgnoreCase(nameFromDb))) {
            //new user name is different...
            String checkedUserName = systemManager.checkUserName(creds,userName);
            //checkUserName method returns null if no error found, an error string
            //if there are any errors, i.e., not a valid user Name, we should throw an exception
            if (null != checkedUserName && checkedUserName.length() > 0) {
            throw new UniqueAttributeValueAlreadyExistsException();
            }
        }

        // Uses the trusted manager, so ACL restrictions do not apply to the user entity update.
        getTrustedEntityManager().updateEntities(userEntityList, creds);

        // If the password or the user name changed, update the user's auth identity
        String password = user.getPassword();
        if ((null != password) || (null != userName)) {
            // The auth identity is updated when a password is given, or when the name is given and
            // differs from the stored name, compared case-sensitively. Example: stored "alice",
            // new "Alice", no password. The uniqueness check above is skipped because it compares
            // case-insensitively, but the identity here is still renamed.
            if ((null != password) || ((null == userName) || !(userName.equals(nameFromDb)))) {
              AuthenticationIdentity ident = new AuthenticationIdentity();
              ident.setCredential(password);
              ident.setIdentity(userName);
              Map<String, AuthenticationIdentity> update = new HashMap<String, AuthenticationIdentity>();
              // The identity is keyed by the stored name, so a rename finds the old identity. With
              // no new name, the identity value is null and only the credential changes.
              update.put(nameFromDb, ident);
              systemManager.updateAuthIdentities(creds, update);
            }
        }

        UserDetails ud = user.getUserDetails();
        if (null != ud) {
            Permission[] perms = ud.getPermissions();
            Preference[] prefs = ud.getPreferences();

            // Details are applied only if permissions or preferences are non-empty, using a
            // freshly read user. The whole "acl" cache family is then cleared.
            if ((null != perms && perms.length != 0) ||
                (null != prefs && prefs.length != 0)) {

            // If we have any perms or prefs coming in, update the user's details
            entFromDb = commonQueries.getEntityForGuid(
                    "font.user", user.getUuid(), Query.makeReturnTemplate(true, true), true, creds);
                if (null != prefs) {
                    updatePreferences(entFromDb, prefs, creds);
                }
                if (null != perms) {
                    updatePermissions(entFromDb, perms, creds);
                }
                // invalidate the cached acls
                CacheManagerFactory.getInstance().invalidateFamily("acl");

            }
        }
    }

    /**
     * Get a list of users that exist in the system.
     * @param creds the Credentials
     * @return a list of the User objects
     */
    public List<User> getUsers(Credentials creds) throws EspException {
        if (creds == null) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }

        UtilsIF utils = PersistorFactory.getPersistor().getUtilsIF();
        utils.verifyCredentialsAndLoginID(creds);
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
        Set<Entity> entities = commonQueries.getEntitiesForDefname("font.user",
                Query.makeReturnTemplate(true, false), creds);

        List<User> userList = new ArrayList<User>();
        for (Entity e : entities) {
            userList.add(User.createUserFromEntity(e));
        }

        return userList;
    }

    public User getUserDetails (Credentials creds, String userGuid) throws EspException {
        if (null == creds) {
            throw new IllegalArgumentException("Credentials parameter was null.");
        }
        // null, an invalid UUID and the wildcard "*" are all rejected.
        if (null == userGuid || !UUID.isValidUUID(userGuid) || "*".equals(userGuid)) {
            throw new IllegalArgumentException("One valid user guid must be provided.");
        }

        UtilsIF utils = PersistorFactory.getPersistor().getUtilsIF();
        utils.verifyCredentialsAndLoginID(creds);
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();

        Entity userEnt = commonQueries.getEntityForGuid("esp.user", userGuid,
                Query.makeReturnTemplate( // ret template
                        new String[] { "*" }, // hydrate all attributes
                        new String[] { "font.user.clientSettings" }), // hydrate this relation
                        true,
                        creds);

        User u = User.createUserFromEntity(userEnt);

        Set<Preference> prefs = getPreferences(creds, userEnt);
        Set<Permission> perms = getPermissions(creds, userEnt);
        u.setUserDetails(new UserDetails(prefs, perms));

        return u;
    }

    public User[] getDetailsForUsers (Credentials creds, String[] userGuids)
        throws EspException {
        if (null == userGuids) {
            throw new InvalidParameterDataException("userGuids must be non-null");
        }
        // Use a set instead of a list to avoid duplicates
        Set<String> params = new HashSet<String>();
        // Duplicate guids are collapsed first. Result order does not follow the input, and each
        // guid runs its own credential check.
        for (String userGuid : userGuids) {
            params.add(userGuid);
        }
        Collection<User> userCollection = new HashSet<User>();
        for (String param : params) {
            User user = getUserDetails(creds, param);
            userCollection.add(user);
        }
        // Convert Collection to array, then return the array
        return userCollection.toArray(new User[0]);
    }

    public void updateUserDetails (Credentials creds, User user) throws EspException {
        updateUser(creds, user);
    }

    private Set<Preference> getPreferences(Credentials creds, Entity userEnt)
            throws PersistenceException {
        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();

        Set<Entity> ents = commonQueries.getEntitiesForDefname(
                "font.serverDefaults",
                Query.makeReturnTemplate( // ret template
                        null, // no attributes
                        new String[] { "font.serverDefaults.clientSettings" }),
                        creds);

        Entity serverDefaultsEnt = null;
        boolean hasServerDefaults = false;
        // Server defaults apply only if exactly one font.serverDefaults entity exists. None or
        // several means no defaults at all.
        if (ents.size() == 1) {
            serverDefaultsEnt = ents.iterator().next();
            hasServerDefaults = true;
        }

        // Layers in order: server defaults, then the user's own clientSettings overriding by key,
        // then pseudo-preferences last. Example: server a=1 and b=2 with user b=3 gives a=1 and
        // b=3.
        Map<String, Preference> prefs = new HashMap<String, Preference>();
        if (hasServerDefaults) {
            // hydrate a clientSettings entity
            Relation serverDefaultsRel = serverDefaultsEnt.
            getSoleRelationByDefName("font.serverDefaults.clientSettings");

            Entity serverSettings = commonQueries.getEntityForGuid(
                    "font.clientSettings",
                    serverDefaultsRel.getTargetEntityGuid(),
                    Query.makeReturnTemplate(true, false),
                    true,
                    creds);

            for (Attribute a : serverSettings.getAttributes()) {
                prefs.put(a.getName(), new Preference(a.getName(), a.getValue()));
            }
        }

        Relation userClientSettingsRel = userEnt.
            getSoleRelationByDefName("font.user.clientSettings");

        Entity clientSettings = null;
        if (null != userClientSettingsRel) {
            clientSettings = commonQueries.getEntityForGuid(
                    "font.clientSettings",
                    userClientSettingsRel.getTargetEntityGuid(),
                    Query.makeReturnTemplate(true, false),
                    true,
                    creds);
        }

        if (null != clientSettings && null != clientSettings.getAttributes()) {
            for (Attribute a : clientSettings.getAttributes()) {
                prefs.put(a.getName(), new Preference(a.getName(), a.getValue()));
            }
        }

        getPseudoPreferences(creds, userEnt, prefs);

        // Convert Map into Set to return
        return new HashSet<Preference>(prefs.values());
    }

    /**
     * Look up pseudo preferences and add them to the specified Map of prefs
     * @param creds
     * @param userEnt
     * @param prefs
     * @throws PersistenceException
     */
    private void getPseudoPreferences (Credentials creds, Entity userEnt, Map<String, Preference> prefs)
        throws PersistenceException {

        // The SSO pseudo-preference is always present in the result. It is "false" unless the
        // user's identity service is found and reports Kerberos as required.
        final String identSvcUuid = userEnt.getAttributeValueString(IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF);

        // Default "is_sso_required" to false, used when the user has no identity service
        // or the identity service cannot be read.
        prefs.put(PSEUDO_PREFERENCE_IS_SSO_REQUIRED,
                new Preference(PSEUDO_PREFERENCE_IS_SSO_REQUIRED, Boolean.toString(false)));

        if (null == identSvcUuid || identSvcUuid.length() == 0) {
            // No identity service GUID found, do nothing more
            return;
        }

        // "is_sso_required" is true if the user's identity service requires Kerberos.
        CrudIF crudInterface = PersistorFactory.getPersistor().getCrudIF();
        IdentityServiceDescription identSvcDesc = crudInterface.
            readIdentityService(identSvcUuid, creds);

        if (null != identSvcDesc) {
            prefs.put(PSEUDO_PREFERENCE_IS_SSO_REQUIRED,
                    new Preference(PSEUDO_PREFERENCE_IS_SSO_REQUIRED, identSvcDesc.isKerberosRequired().toString()));
        }
    }

    private Set<Permission> getPermissions(Credentials creds, Entity userEnt)
            throws EspException, PersistenceException {

        // Permissions come from three sources. User-in-group permsets of every workgroup the user
        // belongs to, personal ones included. Then LDAP role permissions for LDAP users. Then the
        // user's global permset.
        QueryTerm qt = new QueryTerm(
                "query.criterion.relation.sources", "esp.group.user",
                "font.workgroup", new String[] { userEnt.getGUID()});

        Entity returnTemplate = new Entity();
        returnTemplate.addAttribute(new Attribute("*", null));
        Entity[] groupsForUser = getEntityManager().queryForEntities(creds, qt, returnTemplate, null);

        PermissionsQueriesIF permissionsQueries = PersistorFactory.getPersistor().getPermissionsQueriesIF();
        Set<Permission> perms = new HashSet<Permission>();

        if (null != groupsForUser) {
            for (Entity groupEnt : groupsForUser) {
                List<Entity> groupPerms = permissionsQueries.getUserInGroupCxtPerms(
                        userEnt.getGUID(), groupEnt.getGUID(), null);
                if (null != groupPerms) {
                    for (Entity p : groupPerms) {
                        if (null != p.getAttributes()) {
                            for (Attribute a : p.getAttributes()) {
                                perms.add(new Permission(a.getName(), Boolean.parseBoolean(a.getValue()),
                                        "user-in-group", groupEnt.getGUID(), false));
                            }
                        }
                    }
                }

                String fromLdap = userEnt.getAttributeValueString("font.user.fromLdap");
                // If user is an LDAP user, get the perms derived from the LDAP token's roles.
                if ((null != fromLdap) && (fromLdap.equalsIgnoreCase("true"))) {
                    List<Attribute> ldapRolePermAttrs =
                        permissionsQueries.getUnionOfLdapRolePermissions(userEnt.getGUID(), groupEnt.getGUID(), creds, true);

                    if (null != ldapRolePermAttrs) {
                        for (Attribute ldapPermAttr : ldapRolePermAttrs) {
                        // Need special-case handling of esp.role.name attr for UI
                        if (ldapPermAttr.getName().equals("esp.role.name")) {
                            // For the role name, the Permission's level slot carries the role name
                            // itself and its value is always true.
                            perms.add
                                (new Permission(ldapPermAttr.getName(), true,
                                        ldapPermAttr.getValue(), groupEnt.getGUID(), false));
                        }
                        else {
                            perms.add
                                (new Permission(ldapPermAttr.getName(),
                                        Boolean.parseBoolean(ldapPermAttr.getValue()),
                                        "user-in-group-role-via-LDAP", groupEnt.getGUID(), false));
                        }
                        }
                    }
                }
            }
        }

        // Global permset attributes get the "user-global" level and no group guid.
        List<Entity> globalPerms = permissionsQueries.getUserSpecificPerms(userEnt.getGUID(), null);
        for (Entity e : globalPerms) {
            if (null != e.getAttributes()) {
                for (Attribute a : e.getAttributes()) {
                    perms.add(new Permission(a.getName(), Boolean.parseBoolean(a.getValue()),
                            "user-global", null, false));
                }
            }
        }

        return perms;
    }

    /**
     * Update the user's existing Preference Set.
     * @param userEnt
     * @param prefs
     * @param creds
     */
    private void updatePreferences(Entity userEnt, Preference[] prefs, Credentials creds)
        throws EspException {
        if (null == prefs || prefs.length == 0) return;

        // Must run before the new values are saved. handleCreateOrDeletePersonalWorkgroups reads
        // the stored 'personal-workgroup-is-local' value as its starting point, and saving first
        // would hide the old value.
        handleCreateOrDeletePersonalWorkgroups(userEnt, prefs, creds);

        CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();

        Relation userClientSettingsRel = userEnt.
            getSoleRelationByDefName("font.user.clientSettings");

        Entity clientSettings = new Entity();
        clientSettings.setEntityDef("font.clientSettings");

        boolean clientSettingsIsNew = false;
        // A user without a clientSettings relation gets a new entity at version 0. An existing one
        // is updated with its stored version, so concurrent edits are caught by optimistic
        // locking.
        if (null == userClientSettingsRel) {
            clientSettingsIsNew = true;
            userClientSettingsRel = new Relation();
            userClientSettingsRel.setName("font.user.clientSettings");
            clientSettings.setVersion(0); // create clientSettings
        }
        else {
            // Only the guid and version of the existing settings are read, so the update below is
            // checked against the stored version.
            Entity e = commonQueries.getEntityForGuid(
                    "font.clientSettings",
                    userClientSettingsRel.getTargetEntityGuid(),
                    Query.makeReturnTemplate(false, false),
                    true,
                    creds);
            clientSettings.setGUID(e.getGUID());
            clientSettings.setVersion(e.getVersion());
        }

        for (Preference p : prefs) {
            if (!isPseudoPreference(p)) {
                clientSettings.addAttribute(new Attribute(p.getKey(), p.getValue()));
            }
        }

        PersistorIF persistor = PersistorFactory.getPersistor();
        CrudIF crud = persistor.getCrudIF();

        Collection<Entity> entities = new ArrayList<Entity>();
        // The new settings are flushed so their guid exists in the database before the user is
        // related to them. The user update uses version -1 and is flushed too.
        if (clientSettingsIsNew) {
            Entity createdSettings = crud.createEntity(clientSettings, creds);
            // flush the session so the new client settings entity is written
            // before relating it to the user
            persistor.getSessionIF().flushCurrentSession();

            Entity userEntToUpdate = new Entity();
            userEntToUpdate.setEntityDef(userEnt.getEntityDef());
            userEntToUpdate.setGUID(userEnt.getGUID());
            // version -1 so the update ignores versioning on the entity
            userEntToUpdate.setVersion(-1);

            userClientSettingsRel.setName("font.user.clientSettings");
            userClientSettingsRel.putSourceEntity(userEntToUpdate);
            userClientSettingsRel.setTargetEntityGuid(createdSettings.getGUID());

            userEntToUpdate.addRelation(userClientSettingsRel);
            entities.add(userEntToUpdate);
            getEntityManager().updateEntities(entities, creds);
            persistor.getSessionIF().flushCurrentSession();
        }
        else {
            entities.add(clientSettings);
            getEntityManager().updateEntities(entities, creds);
        }
    }

    /**
     * Pseudo-preferences are computed in getPseudoPreferences and never stored. Both writers of
     * clientSettings skip them through this check. A null preference returns false.
     */
    private boolean isPseudoPreference (Preference p) {
        if (null != p && p.getKey().equals(PSEUDO_PREFERENCE_IS_SSO_REQUIRED)) {
            return true;
        }
        return false;
    }

    private void updatePermissions(Entity userEnt, Permission[] perms, Credentials creds)
            throws EspException, PersistenceException {
        if (null == perms || perms.length == 0) {
            return;
        }

        Map<String, Permission> globalPermsToChange = new HashMap<String, Permission>();
        Map<String, Permission> globalPermsToRemove = new HashMap<String, Permission>();

        List<Permission> groupPerms = new ArrayList<Permission>();

        // Ignore user-in-group-role perms, that is handled elsewhere
        for (Permission p : perms) {
            // Only "user-global" and "user-in-group" levels are handled, and other levels are
            // dropped. For a repeated key, the later Permission in the array replaces the earlier
            // one.
            if ("user-global".equals(p.getLevel())) {

                if (p.isRemove()) {
                    globalPermsToRemove.put(p.getKey(), p);
                }
                else {
                    globalPermsToChange.put(p.getKey(), p);
                }
            }
            else if ("user-in-group".equals(p.getLevel())) {
                groupPerms.add(p);
            }
        }
        updateUserGlobalPerms(globalPermsToChange, globalPermsToRemove,userEnt,creds);
        updateUserInGroupPerms(groupPerms,userEnt,creds);
    }

    /**
     * If user already has an esp.permset.user relation with a permission set, we will update
     * that permission set. Otherwise, we will create a new permission set and create a new
     * esp.permset.user relation.
     * @param permsToChange
     * @param permsToRemove
     * @param userEnt
     * @param creds
     * @throws PersistenceException
     */
    private void updateUserGlobalPerms(Map<String, Permission> permsToChange, Map<String, Permission> permsToRemove, Entity userEnt, Credentials creds)
        throws EspException, PersistenceException {
        boolean userHasGlobalPerms = false;

        // Get user's existing perms (if any)
        PermissionsQueriesIF permissionsQueries = PersistorFactory.getPersistor().getPermissionsQueriesIF();
        PersistorIF persistor = PersistorFactory.getPersistor();
        CrudIF crud = persistor.getCrudIF();

        List<Entity> userGlobalPerms =
            permissionsQueries.getUserSpecificPerms(userEnt.getGUID(), "font.permissions");
        // Only exactly one existing permset counts. None, or more than one, takes the create
        // branch below, which adds a new permset related to the user.
        userHasGlobalPerms = null != userGlobalPerms && userGlobalPerms.size() == 1;

        Entity userGlobalPerm = new Entity();
        userGlobalPerm.setEntityDef("font.permissions");

        // Runs when there is something to change, or something to remove from a permset that
        // already exists. Removals alone with no existing permset do nothing. With no existing
        // permset, the changes are written into a newly created one. Keys in both maps cancel out
        // first: change {x, y} and remove {y, z} become change {x} and remove {z}.
        if (permsToChange.size() > 0 || (permsToRemove.size() > 0 && userHasGlobalPerms)) {

            // The key list is copied so entries can be removed from the map while looping.
            for (String s : new ArrayList<String>(permsToRemove.keySet())) {
                if (permsToChange.containsKey(s)) {
                    permsToChange.remove(s);
                    permsToRemove.remove(s);
                }
            }

            String permsetGuid;

            if (!userHasGlobalPerms) {
                // set the attribute/values
                for (Permission p : permsToChange.values()) {
                    userGlobalPerm.addAttribute(new Attribute(p.getKey(), Boolean.toString(p.getValue())));
                }
                Relation userPermsetRel = new Relation();
                userPermsetRel.setName("esp.permset.user");
                userPermsetRel.setTargetEntityGuid(userEnt.getGUID());
                userPermsetRel.putSourceEntity(userGlobalPerm);
                userGlobalPerm.addRelation(userPermsetRel);

                userGlobalPerm.setVersion(0);       // creating permission set
                Entity pe = crud.createEntity(userGlobalPerm, creds);

                permsetGuid = pe.getGUID();
            }
            else {
                Entity permFromDb = userGlobalPerms.get(0);
                permsetGuid = permFromDb.getGUID();

                if (permsToChange.size() > 0) {
                    // update the permission set
                    userGlobalPerm.setGUID(permFromDb.getGUID());
                    userGlobalPerm.setVersion(permFromDb.getVersion());
                    for (Permission p : permsToChange.values()) {
                        userGlobalPerm.addAttribute(new Attribute(p.getKey(), Boolean.toString(p.getValue())));
                    }
                    Collection<Entity> entities = new ArrayList<Entity>();
                    entities.add(userGlobalPerm);
                    getEntityManager().updateEntities(entities, creds);
                }

                // Attribute removal uses version -1 and is not checked against the stored version.
                if (null != permsToRemove && permsToRemove.size() > 0) {
                    Entity removes = new Entity();
                    removes.setEntityDef("font.permissions");
                    removes.setGUID(permFromDb.getGUID());
                    removes.setVersion(-1);
                    for (Permission p : permsToRemove.values()) {
                        removes.addAttribute(new Attribute(p.getKey(), Boolean.toString(p.getValue())));
                    }
                    Set<Entity> ents = new HashSet<Entity>(1);
                    ents.add(removes);
                    getEntityManager().deleteAttributesFromEntities(ents, creds);
                }
            }

            // ACLs are always rebuilt from the permset guid after any change, including a newly
            // created permset.
            aclDelegate.deleteACLsForPermset (creds, permsetGuid);
            aclDelegate.createACLsForPermset (creds, permsetGuid);
        }
    }

    /**
     * Update permsets of contexts relating user to group(s)
     * @param groupPerms
     * @param userEnt
     * @param creds
     * @throws EspException
     * @throws PersistenceException
     */
    private void updateUserInGroupPerms(List<Permission> groupPerms,Entity userEnt, Credentials creds)
        throws EspException, PersistenceException {

        Map<String, List<Permission>> groupGuidToPerms = new HashMap<String, List<Permission>>();
        PermissionsQueriesIF permissionsQueries = PersistorFactory.getPersistor().getPermissionsQueriesIF();
        PersistorIF persistor = PersistorFactory.getPersistor();
        CrudIF crud = persistor.getCrudIF();

        // Group the user-in-group perms by group guid
        if (null != groupPerms && groupPerms.size() > 0) {
            // Permissions are grouped by group guid, so each workgroup's permset is handled once.
            for (Permission perms : groupPerms) {
                List<Permission> l = groupGuidToPerms.get(perms.getGroupGuid());
                if (null == l) {
                    l = new ArrayList<Permission>();
                    groupGuidToPerms.put(perms.getGroupGuid(), l);
                }
                l.add(perms);
            }
        }

        if (groupGuidToPerms.size() > 0) {
            // Iterate over each relevant group...
            for (String groupGuid : groupGuidToPerms.keySet()) {

                // Initialize some objects...
                Entity userInGroupPerm = new Entity();
                userInGroupPerm.setEntityDef("font.permissions");
                Map<String, Permission> groupPermsToChange = new HashMap<String, Permission>();
                Map<String, Permission> groupPermsToRemove = new HashMap<String, Permission>();

                // Separate out perms that need to be changed and perms that need to be removed.
                for (Permission p : groupGuidToPerms.get(groupGuid)) {
                    if ( p.isRemove() ) {
                        groupPermsToRemove.put(p.getKey(), p);
                    }
                    else {
                        groupPermsToChange.put(p.getKey(), p);
                    }
                }

                Entity group = new Entity();
                group.setGUID(groupGuid);

                // Check if relevant user-in-group perms exist.
                List<Entity> userGroupPerms =
                    permissionsQueries.getUserInGroupCxtPerms(userEnt.getGUID(),
                            group.getGUID(), "font.permissions");
                // If several permsets or contexts exist, a warning is logged and the first one is
                // used.
                Entity permFromDb = null;
                if (null != userGroupPerms && userGroupPerms.size() > 0) {
                        if (userGroupPerms.size() > 1) {
                            // More than one relation exists, which is not good!
                            CoreServiceLog.warn("Multiple user-group perms! user " + userEnt.getGUID() + ", group " + group.getGUID());
                        }
                        permFromDb = userGroupPerms.get(0);
                }

                // Check for user-in-group Contexts
                Entity ctxFromDb = null;
                Entity[] userGroupContexts =
                    permissionsQueries.getUserInGroupContextEntities(userEnt.getGUID(), group.getGUID());
                if (null != userGroupContexts && userGroupContexts.length > 0) {
                    if (userGroupContexts.length > 1) {
                        // More than one relation exists, which is not good!
                        CoreServiceLog.warn("Multiple user-group contexts! user " + userEnt.getGUID() + ", group " + group.getGUID());
                    }
                    ctxFromDb = userGroupContexts[0];
                }

                // Remove same perms from both the perms to change and the perms to remove lists
                if (groupPermsToChange.size() > 0 || (groupPermsToRemove.size() > 0 && null != permFromDb)) {
                    // Keys listed both as change and as remove cancel out and are dropped from
                    // both maps. This runs under the same condition as the global case.
                    for (String s : new ArrayList<String>(groupPermsToRemove.keySet())) {
                        if (groupPermsToChange.containsKey(s)) {
                            groupPermsToChange.remove(s);
                            groupPermsToRemove.remove(s);
                        }
                    }
                }

                // Proceed with permset/context creation and update code (or relation delete code)...
                String permsetGuid;

                // If no relation exists at all, then create new permset/context combo...
                if ( null == permFromDb ) {
                    // set the attribute/values
                    for (Permission p : groupPermsToChange.values()) {
                        userInGroupPerm.addAttribute(new Attribute(p.getKey(), Boolean.toString(p.getValue())));
                    }

                    // Reached whenever the user has no permset in this group, even when only
                    // removals were asked for. A permset is then always created, possibly with no
                    // attributes, and attached to the user-in-group context. The context is
                    // created here if it is missing.
                    userInGroupPerm.setVersion(0);       // creating permission set
                    Entity permset = crud.createEntity(userInGroupPerm, creds);
                    persistor.getSessionIF().flushCurrentSession();      // need permset's GUID
                    permsetGuid = permset.getGUID();

                    Entity ctx = ctxFromDb;
                    boolean creatingCtx = (null == ctx);

                    // Materialize a UIG Context to modify - or create a new one
                    if (creatingCtx) {
                        ctx = new Entity();
                        ctx.setEntityDef("esp.user-in-group-context");
                        ctx.setVersion(0);
                    }

                    // Now, prepare relations
                    Relation toUser = new Relation("esp.user-in-group-context.user", null, userEnt.getGUID());
                    Relation toGroup = new Relation("esp.user-in-group-context.group", null, groupGuid);
                    Relation toPermset = new Relation("esp.user-in-group-context.permset", null, permsetGuid);

                    // Prepare to relate perms to context
                    if (creatingCtx) {
                        ctx.addRelation(toUser);
                        ctx.addRelation(toGroup);
                        ctx.addRelation(toPermset);
                    }
                    else { // need to add missing relations for existing UIG Context
                        // An existing context only gains relations it lacks. A context that
                        // already points at some other permset keeps that relation, and the new
                        // permset is left unrelated to it.
                        if (!ctx.hasRelationNamed("esp.user-in-group-context.user")) {
                            ctx.addRelation(toUser);
                        }
                        if (!ctx.hasRelationNamed("esp.user-in-group-context.group")) {
                            ctx.addRelation(toGroup);
                        }
                        if (!ctx.hasRelationNamed("esp.user-in-group-context.permset")) {
                            ctx.addRelation(toPermset);
                        }
                    }

                    // Now, create or update the context
                    if (creatingCtx) {
                        crud.createEntity(ctx, creds);
                        persistor.getSessionIF().flushCurrentSession();      // flush context to DB
                    }
                    else { // update existing context
                        ctx.setVersion(ctx.getVersion() + 1);
                        crud.updateEntity(ctx, true, creds);
                        persistor.getSessionIF().flushCurrentSession();      // flush context to DB
                    }
                }

                else { // relation exists...
                    // An existing permset is updated with its stored version, and its attribute
                    // removals use version -1.
                    permsetGuid = permFromDb.getGUID();

                    if (groupPermsToChange.size() > 0) {
                        userInGroupPerm.setGUID(permFromDb.getGUID());
                        userInGroupPerm.setVersion(permFromDb.getVersion());

                        for (Permission p: groupPermsToChange.values()) {
                            userInGroupPerm.addAttribute(new Attribute(p.getKey(), Boolean.toString(p.getValue())));
                        }

                        Collection<Entity> entities = new ArrayList<Entity>();
                        entities.add(userInGroupPerm);
                        getEntityManager().updateEntities(entities,  creds);
                    }

                    if (groupPermsToRemove.size() > 0) {
                        Entity removes = new Entity();
                        removes.setEntityDef("font.permissions");
                        removes.setGUID(permFromDb.getGUID());
                        removes.setVersion(-1);

                        for (Permission p : groupPermsToRemove.values()) {
                            removes.addAttribute(new Attribute(p.getKey(), Boolean.toString(p.getValue())));
                        }

                        Set<Entity> ents = new HashSet<Entity>(1);
                        ents.add(removes);

                        getEntityManager().deleteAttributesFromEntities(ents, creds);
                    }
                }
                // ACLs for the group's permset are rebuilt after every pass, whichever branch ran.
                aclDelegate.deleteACLsForPermset (creds, permsetGuid);
                aclDelegate.createACLsForPermset (creds, permsetGuid);
            }
        }
    }

    /**
     * If Preferences are being updated in the user-specific Clientsettings attribute list, then check for
     * 'has-personal-workgroup' and 'personal-workgroup-is-local' preferences.  If 'is-local' is set to FALSE,
     * then they will have a server workgroup, hence we call the Create Personal Workgroup method.  But if
     * 'is-local' is set to TRUE, then no server personal workgroup will exist, and if one was present before,
     * it will be removed by calling the Delete Personal Workgroup method.
     * @param userEnt
     * @param prefs
     * @param creds
     * @throws IllegalArgumentException
     * @throws EspException
     */
    private void handleCreateOrDeletePersonalWorkgroups(Entity userEnt, Preference[] prefs, Credentials creds)
        throws EspException {

        boolean hasPersonalWorkgroupToggled = false;
        boolean hasPersonalWorkgroup = false;
        boolean personalWorkgroupLocationToggled = false;
        boolean personalWorkgroupisLocal = false;

        // The stored value of 'is-local' is the baseline. An incoming preference with the same key
        // overrides it in the loop below. If neither exists, it defaults to false, which means
        // server-side.
        Set<Preference> currentPrefs = getPreferences(creds, userEnt);
        for (Preference p : currentPrefs) {
            if ("font.clientSettings.personal-workgroup-is-local".equals(p.getKey())) {
                personalWorkgroupisLocal = Boolean.parseBoolean(p.getValue());
                break;
            }
        }

        for (Preference p : prefs) {
            // 1. Determine if user has enabled or disabled personal workgroup...
            if ("font.clientSettings.has-personal-workgroup".equals(p.getKey())) {
                hasPersonalWorkgroupToggled = true;
                hasPersonalWorkgroup = Boolean.parseBoolean(p.getValue());
            }

            // 2. Determine if the user is keeping his personal workgroup local or in server...
            if ("font.clientSettings.personal-workgroup-is-local".equals(p.getKey())) {
                personalWorkgroupLocationToggled = true;
                personalWorkgroupisLocal = Boolean.parseBoolean(p.getValue());
            }
        }

        // 3. if (has-personal-workgroup == TRUE) {
        //      if (personal-workgroup-is-local == FALSE) ==> CREATE WORKGROUP
        //    } else if (has-personal-workgroup == FALSE) ==> DELETE WORKGROUP

        if (hasPersonalWorkgroupToggled) {
            // Outcomes. has=true with local=false creates the workgroup. has=true with local=true
            // does nothing. has=false deletes it. If 'has' is absent and only 'is-local' arrives,
            // local=false creates and local=true deletes. Example: incoming only is-local=false
            // leads to create.
            if (hasPersonalWorkgroup) {
                if (!personalWorkgroupisLocal) {
                    createPersonalWorkgroupForUser(userEnt, creds);
                }
            }
            else if (!hasPersonalWorkgroup) { // delete personal workgroup from server, if it exists
                deletePersonalWorkgroupForUser(userEnt, creds);
            }
        }
        else if (personalWorkgroupLocationToggled) {
            // if user changed the location of his personal workgroup, handle that case
            if (personalWorkgroupisLocal != true) {
                createPersonalWorkgroupForUser(userEnt, creds);
            }
            else {
                deletePersonalWorkgroupForUser(userEnt, creds);
            }
        }
    }

    private void createPersonalWorkgroupForUser(Entity userEnt, Credentials creds) throws EspException {
        if (null == userEnt || null == userEnt.getGUID()) {
            throw new IllegalArgumentException("user param must be non-null and have a guid");
        }
        // If a personal workgroup of type "2" already exists, nothing happens, so calling this
        // twice creates only one workgroup.
        if (null != getPersonalGroupForUser(creds, userEnt.getGUID())) {
            // user already has a server personal workgroup
            return;
        }
        // build group name from user name
        Attribute nameAttr = userEnt.getAttribute("esp.user.shortname");
        if (null == nameAttr || null == nameAttr.getValue()) {
            throw new IllegalArgumentException("user param must have a name attr");
        }
        String userName = nameAttr.getValue();
        // Example: a short name "jsmith" gives "jsmith's Personal Workgroup".
        String groupName = userName + "'s Personal Workgroup";
        String nowString = ISO8601.dateToString(new Date(System.currentTimeMillis()));

        Entity groupToAdd = new Entity();
        groupToAdd.setEntityDef("font.workgroup");
        groupToAdd.setVersion(0);

        groupToAdd.addAttribute(new Attribute(
                "font.workgroup.createdBy", userName));
        groupToAdd.addAttribute(new Attribute(
                "font.workgroup.modifiedBy", userName));
        groupToAdd.addAttribute(new Attribute("font.workgroup.creationDate", nowString));
        groupToAdd.addAttribute(new Attribute("font.workgroup.modificationDate", nowString));
        // Type "2" is what getPersonalGroupForUser searches for, and getGroups, which lists only
        // type "3", leaves it out.
        groupToAdd.addAttribute(new Attribute("font.workgroup.type", "2"));
        groupToAdd.addAttribute(new Attribute("esp.group.name", groupName));
        Relation groupUserRel = new Relation(
                "esp.group.user", groupToAdd, userEnt.getGUID());
        groupToAdd.addRelation(groupUserRel);

        // The group is created through CrudIF directly, not through either entity manager. The
        // owner's role context then goes through the ACL-respecting manager.
        CrudIF crud = PersistorFactory.getPersistor().getCrudIF();
        Entity createdGroup = crud.createEntity(groupToAdd, creds);

        // Assign user to personal workgroup with Font Admin role
        String faRoleGuid = getFontAdminRoleGuid(creds);
        // The owner gets the Font Administrator role in their own workgroup. That role must be
        // read-only, or getRoleGuidForName throws UnknownEntityException.
        Entity ctxToCreate = new Entity();
        ctxToCreate.setEntityDef("esp.user-in-group-role-context");
        ctxToCreate.addRelation(new Relation(
                "esp.user-in-group-role-context.user", ctxToCreate, userEnt.getGUID()));
        ctxToCreate.addRelation(new Relation(
                "esp.user-in-group-role-context.role", ctxToCreate, faRoleGuid));
        ctxToCreate.addRelation(new Relation(
                "esp.user-in-group-role-context.group", ctxToCreate, createdGroup.getGUID()));
        getEntityManager().addEntity(ctxToCreate, creds, false);

        // The ADD change is issued explicitly, because the group was created through CrudIF rather
        // than the entity manager.
        ChangesHandler ch = new ChangesHandler();
        Change addGroupChange = new Change(createdGroup, "ADD");
        ch.observeChangeForEntity(addGroupChange, createdGroup);

        PersistorIF persistor = PersistorFactory.getPersistor();
        ch.issueChangesAndVersionBumps(persistor, false, creds);
    }

    /**
     * @param userEnt user returned from User Query. it is important that this entity has
     * been fully-hydrated. If not, a possibly incomplete user could result in creation
     * of two personal groups
     * @throws EspException
     * @throws PersistenceException
     */
    private void deletePersonalWorkgroupForUser(Entity userEnt, Credentials creds) throws EspException {
        if (null == userEnt || null == userEnt.getGUID()) {
            throw new IllegalArgumentException("user param must be non-null and have a guid");
        }

        // Now, let's delete the personal group if one exists

        Group personalGroup = getPersonalGroupForUser(creds, userEnt.getGUID());
        if (null != personalGroup) {
            // Version -1 only satisfies deleteGroup's non-null version check. deleteGroup still
            // requires the caller to be full admin, so deleting a user who has a personal
            // workgroup needs full admin too.
            personalGroup.setVersion(-1);
            deleteGroup(creds, personalGroup);
        }
    }

    /**
     * Delete all Smart Sets owned by a user.
     *
     * @param userEnt
     * @param creds
     * @throws EspException
     */
    private void deleteSmartSetsForUser(Entity userEnt, Credentials creds) throws EspException {
        // Deletes every smart set related to the user through font-user, as version -1 stubs.
        String[] smartSetGuidsForUser = null;
        String[] userUUIDValues = { userEnt.getGUID() };
        if (null == userEnt || null == userEnt.getGUID()) {
            throw new IllegalArgumentException("user param must be non-null and have a guid");
        }

        QueryTerm qtSmartSets = new QueryTerm("query.criterion.relation.sources",
                "font.smartSet.font-user",
                "font.smartSet", userUUIDValues);

        smartSetGuidsForUser = getEntityManager().queryForGuids(creds, qtSmartSets, null);

        ArrayList<Entity> setsToDelete = new ArrayList<Entity>();

        if (null != smartSetGuidsForUser) {
            for (String smartSetGuid : smartSetGuidsForUser) {
                Entity smartSet = new Entity();
                smartSet.setGUID(smartSetGuid);
                smartSet.setEntityDef("font.smartSet");
                smartSet.setVersion(-1);
                setsToDelete.add(smartSet);
            }
        }

        if (setsToDelete.size() > 0) {
            getEntityManager().deleteEntities(setsToDelete, creds, false);
        }
    }

    /**
     * Delete all the regular sets owned by a user in "My Fonts"
     *
     * @param userEnt
     * @param creds
     * @throws EspException
     */
    private void deleteRegularSetsInMyFontsForUser(Entity userEnt, Credentials creds) throws EspException{
        if (null == userEnt || null == userEnt.getGUID()) {
                throw new IllegalArgumentException("user param must be non-null and have a guid");
        }

        String[] userUUIDValues = { userEnt.getGUID() };
        Entity entityTemplate = new Entity();

        // This query combines two subqueries with the operator AND:
        // the first one selects the sets of the "All Fonts" workgroup,
        // the second one selects the sets owned by the user.
        // It returns all sets owned by a user in "My Fonts" (AKA All Fonts) workgroup
        QueryTerm qtSetsInTheAllFontsWorkgroup = new QueryTerm(
            "query.criterion.relation.sources",
            "font.set.workgroup",
            "font.set",
            new String[] { "55BD3AC3-CEC6-4635-B799-2B4C176392E1" });
        QueryTerm qtUserSets = new QueryTerm(
            "query.criterion.relation.sources",
            "font.set.font-user",
            "font.set",
            userUUIDValues);
        QueryTerm [] subqueries = new QueryTerm[2];
        subqueries[0] = qtSetsInTheAllFontsWorkgroup;
        subqueries[1] = qtUserSets;

        // Both subqueries must match: sets in the fixed workgroup guid AND sets related to the
        // user.
        QueryTerm userSetsInAllFontsWorkgroup = new QueryTerm(
                "query.operator.AND",
                "font.set",
                "font.set",
                subqueries);
        Entity[] userSetsInAllFontsWG = entityMgr.queryForEntities(creds,userSetsInAllFontsWorkgroup,entityTemplate,null);

        // Delete them all after constituting the set to delete
        if(userSetsInAllFontsWG.length>0){
            ArrayList<Entity> setsToDelete = new ArrayList<Entity>();
            for(int i=0; i< userSetsInAllFontsWG.length;i++){
                setsToDelete.add(userSetsInAllFontsWG[i]);
            }
            getEntityManager().deleteEntities(setsToDelete, creds, false);
        }

    }

    /**
     * Delete all private sets owned by a user in any workgroup cascading relations.
     * @param userEnt
     */
    private void deletePrivateSetsInAnyGroupForUser(Entity userEnt) {
    	// The DAO removes the rows directly, so no entity manager or credentials are involved.
    	// Only the row count is logged.
    	int rowsDeleted = fontSetDao.deletePrivateSetsForUser(userEnt.getGUID());
    	CoreServiceLog.debug("UMAManager called fontSetDao to deletePrivateSets for user:  " + userEnt.getPrimaryKey() + " and " + rowsDeleted + " sets were deleted.");
    }

    /**
     * Delete all font digest entities owned by a user.
     *
     * @param userEnt The user entity to target.
     * @param creds The credentials of the adminstrator.
     * @throws EspException
     */
    private void deleteFontDigestsForUser(Entity userEnt, Credentials creds) throws EspException {

        String[] fontDigestGuidsForUser = null;
        String[] userUUIDValues = { userEnt.getGUID() };

        if (null == userEnt || null == userEnt.getGUID()) {
            throw new IllegalArgumentException("user param must be non-null and have a guid");
        }

        // Deletes every font digest related to the user, as version -1 stubs.
        QueryTerm qtFontDigests = new QueryTerm("query.criterion.relation.sources",
                "font.fontDigest.font-user",
                "font.fontDigest", userUUIDValues);

        fontDigestGuidsForUser = getEntityManager().queryForGuids(creds, qtFontDigests, null);

        ArrayList<Entity> digestsToDelete = new ArrayList<Entity>();

        if (null != fontDigestGuidsForUser) {
            for (String digestGuid : fontDigestGuidsForUser) {
                Entity digest = new Entity();
                digest.setGUID(digestGuid);
                digest.setEntityDef("font.fontDigest");
                digest.setVersion(-1);
                digestsToDelete.add(digest);
            }
        }

        if (digestsToDelete.size() > 0) {
            getEntityManager().deleteEntities(digestsToDelete, creds, false);
        }
    }
}
