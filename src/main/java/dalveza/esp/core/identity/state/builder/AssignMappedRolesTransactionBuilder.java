/*
 * Reconciles identity-mapped role assignments for one workgroup during a directory sync.
 * buildTransactionData stores the mapping state under the ASSIGN_MAPPED_ROLES type, and
 * executeTransaction later reads it back together with the ADD_USERS results and the UPDATE_GROUP
 * and CREATE_MAPPINGS data, so those must be in the transaction data first. Execution resolves
 * each relevant user to an LDAP uuid and looks up that uuid's mapped roles. It creates any missing
 * user-in-group-context objects, then batches role relations to add and to remove into one update
 * call and one attribute-delete call. Promoted users also receive role relations from other
 * changing mappings, and queryForContextObjects supplies the user-to-context map for a group.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

	/**
	 * Holds no fields, so one instance can build and execute any number of transactions; all
	 * working state lives in the transaction data and mapping state.
	 */
	public class AssignMappedRolesTransactionBuilder implements DirectorySyncTransactionBuilderIF {

    /* (non-Javadoc)
     * @see dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF#buildTransactionData(dalveza.esp.core.identity.state.DirectorySyncTransactionData, dalveza.esp.core.identity.state.DirectorySyncMappingState)
     */
    @Override
    public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException {

        // Registers the mapping state keyed by this builder's transaction type, passing this
        // builder along, so executeTransaction can fetch the same state with getData.
        data.appendData(getTransactionType(), mappingState, -1, this);
    }

    /* (non-Javadoc)
     * @see dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF#executeTransaction(dalveza.esp.core.identity.state.DirectorySyncTransactionData, dalveza.esp.core.identity.DirectorySyncDelegate)
     */
    @Override
    public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException {

        DirectorySyncMappingState mappingState = (DirectorySyncMappingState)data.getData(getTransactionType());
        // Without a mapping state or a target workgroup there is nothing to reconcile, so the step
        // does nothing and no role is touched.
        if ((null == mappingState) || (null == mappingState.getWorkgroup())) { return; }

        // Gets an entry only for users whose LDAP uuid resolves and whose mapping returns a
        // non-null role set; its key set later becomes the working user set.
        Map<String,Set<String>> userGuidToRoleGuidsMap = new HashMap<String,Set<String>>();
        Map<String,Entity> masterGuidMap = new HashMap<String,Entity>();

        // some users could be created as part of this sync pass.  if they have mapped assignments we'll need
        // to get the roles list from the entity manager results
        Collection<Entity> addUsersResults = (Collection<Entity>) data.getResults(DirectorySyncTransactionType.ADD_USERS);
        // Indexes users created earlier in this pass by guid, so they can be found without a read
        // from the persistence layer.
        Map<String,Entity> createdUserMap = new HashMap<String,Entity>();
        if (null != addUsersResults) {
            for(Entity added : addUsersResults) {
                createdUserMap.put(added.getGUID(), added);
                masterGuidMap.put(added.getGUID(), added);
            }
        }

        Set<String> removedUserGuids = null;
        Set<String> addedUserGuids = null;
        Set<String> promotedUserGuids = null;
        Set<String> relevantUserGuids = new HashSet<String>();

        @SuppressWarnings("rawtypes")
		Object[] updateGroupParam = (Object[])(Object[])data.getData(DirectorySyncTransactionType.UPDATE_GROUP);
        // The UPDATE_GROUP data is used only as a three-element array: index 1 holds entities
        // added to the group and index 2 the guids removed; with any other length no additions or
        // removals are considered.
        if ((null != updateGroupParam) && (3 == updateGroupParam.length)) {

            removedUserGuids = (Set<String>)updateGroupParam[2];
            Collection<Entity> addToGroupParam = (Collection<Entity>)updateGroupParam[1];

            if ((null != addToGroupParam) && (addToGroupParam.size() > 0)) {
                addedUserGuids = new HashSet<String>();
                for(Entity addEntity : addToGroupParam) {
                    addedUserGuids.add(addEntity.getGUID());
                }
            }
        }
        promotedUserGuids = mappingState.getPromotedUserGuids();
        if ((null != promotedUserGuids) && promotedUserGuids.size() > 0) {
            relevantUserGuids.addAll(promotedUserGuids);
        }
        // The working set is promoted users plus current ESP users plus added users, minus removed
        // users; e.g. ESP {a,b}, added {c}, removed {b}, promoted {d} gives {a,c,d}, and because
        // removal runs last a user both promoted and removed is dropped.
        relevantUserGuids.addAll(mappingState.getESPUserGuids());
        if (null != addedUserGuids) {
            relevantUserGuids.addAll(addedUserGuids);
        }
        if (null != removedUserGuids) {
            relevantUserGuids.removeAll(removedUserGuids);
        }

        // look up the user's ldap source uuid
        for(String userGuid : relevantUserGuids) {

            String ldapUuid = null;

            // Lookup order is mapping state, then users created this pass, then promoted users,
            // and only then a read from the entity store.
            Entity userEnt = mappingState.getESPUserByGuid(userGuid);
            if (null == userEnt) { userEnt = createdUserMap.get(userGuid); }
            if (null == userEnt) { userEnt = mappingState.getPromotedUserEntity(userGuid); }
            if (null == userEnt) {
                userEnt =
                    delegate.getEntityMgr().getPersistor().getCrudIF().readEntity(
                    		IdentityConstants.USER_ENTITY_DEF, userGuid,
                    		Query.makeReturnTemplate(true,false),delegate.getCreds());
            }
            // A user that cannot be found anywhere is logged and skipped, so it gets no entry in
            // the role map.
            if (null == userEnt) {
                CoreServiceLog.warn("Sync logic error - could not find user entity with user guid " + userGuid);
                continue;
            }
            else { masterGuidMap.put(userGuid, userEnt); }

            // The uuid comes from the user's stored source-uid attribute first; an empty string
            // counts as missing, just like null.
            ldapUuid = userEnt.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF);
            if ((null == ldapUuid) || (0 == ldapUuid.length())) {
                // Falls back to mapping the user's stored DN to its current LDAP uuid through the
                // mapping state.
                String ldapDN = userEnt.getAttributeValueString(IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF);
                if ((null != ldapDN) && (ldapDN.length()>0)) {
                    ldapUuid = mappingState.getLdapUuidByCurrentDN(ldapDN);
                }
            }


            if ((null == ldapUuid) || (0 == ldapUuid.length())) {
                // Last fallback is the uuid recorded for a promoted user; if all three fail the
                // user gets no role entry.
                ldapUuid = mappingState.getPromotedUserLdapUUID(userGuid);
            }

            if ((null != ldapUuid) && (ldapUuid.length()>0)) {

                // A null role set leaves the user out of the map, so the removal pass below treats
                // every mapped assignment of that user as stale.
                Set<String> roleGuids = mappingState.getRoleGuidsForUserLdapUuid(ldapUuid);
                if (null != roleGuids) {
                    userGuidToRoleGuidsMap.put(userGuid, roleGuids);
                }
            }
        }
        Map<String,Entity> rolesByGuid = mappingState.getESPRolesByGuid();
        // examine the roles - make sure the users currently known to this group have an association
        // with all the role guids they are supposed to (from the master user role map)
        //
        // need to make a map ahead of time of all user-in-group context objects for this workgroup.
        Map<String,Entity> userToContextMap = queryForContextObjects(mappingState.getWorkgroup().getGUID(), mappingState.getEntityMgr(), mappingState.getCredentials());
        // Built from the contexts that existed before any are created below, so the removal pass
        // checks only those.
        Map<String,Entity> contextByGuidMap = new HashMap<String, Entity>();
        for(Entity ctx : userToContextMap.values()) {
        	contextByGuidMap.put(ctx.getGUID(), ctx);
        }

        Map<String,Entity> roleUpdatesByGuid = new HashMap<String,Entity>();

        // From here on, only users that have a mapped role set are processed.
        relevantUserGuids = userGuidToRoleGuidsMap.keySet();

        // if some user-in-group-context objects are not in the map, create them here.
        Collection<Entity> contextsToCreate = new ArrayList<Entity>();
        for(String userGuid : relevantUserGuids) {
           Entity context = userToContextMap.get(userGuid);
           if (null == context) {
        	   Entity newContext = new Entity();
        	   newContext.setEntityDef("esp.user-in-group-context");
        	   newContext.addRelation(new Relation("esp.user-in-group-context.group",mappingState.getWorkgroup().getGUID()));
        	   newContext.addRelation(new Relation("esp.user-in-group-context.user",userGuid));
        	   contextsToCreate.add(newContext);
           }
        }
        // Missing contexts are added in one batch, the session is flushed, and each returned
        // context is mapped by its user relation; on failure the error is logged and those users
        // stay without a context, so the next loop warns and skips them.
        if (contextsToCreate.size() > 0) {
            try {
                CoreServiceLog.debug("DIRSYNCTA addEntities for contexts:\n" + contextsToCreate.toString());
        		contextsToCreate = delegate.getEntityMgr().addEntities(contextsToCreate, delegate.getCreds(), false);
                delegate.getEntityMgr().getPersistor().getSessionIF().flushCurrentSession();
                if (null != contextsToCreate) {
    				for(Entity ctx : contextsToCreate) {
    					String userGuid = ctx.getSoleRelationTargetGUID("esp.user-in-group-context.user");
    					if (null != userGuid) {
    						userToContextMap.put(userGuid,ctx);
    					}
    				}
    			}
        	} catch( Exception e1 ) {
        	    CoreServiceLog.error("Failed to create missing user-in-group context objects.",e1);
        	}
        }
        // For each user with a context, adds a role relation to the context wherever the role
        // lacks one; users already related to a role are left as they are.
        for(String userGuid : relevantUserGuids) {

            Set<String> roleGuids = userGuidToRoleGuidsMap.get(userGuid);
            Entity context = userToContextMap.get(userGuid);
            if (null == context) {
                CoreServiceLog.warn("No user-in-group context exists for this user, can't assign role without one: " + userGuid);
            }
            if ((null != context) && (null != roleGuids) && (roleGuids.size() > 0)) {

                for(String roleGuid : roleGuids) {
                    Entity role = rolesByGuid.get(roleGuid);
                    // The relation check runs on the role as loaded in the mapping state, not on
                    // the pending update entity.
                    if (!role.hasRelationToTarget("esp.role.identity-mapped-user-in-group",context.getGUID())) {

                        // entity update
                        Entity updateRole = roleUpdatesByGuid.get(roleGuid);
                        // One partial update entity per role collects the new relations of all
                        // users, carrying only the def, guid, version -1 and the relations to add.
                        if (null == updateRole) {

                            updateRole = new Entity();
                            updateRole.setEntityDef(role.getEntityDef());
                            updateRole.setGUID(roleGuid);
                            updateRole.setVersion(-1);
                            roleUpdatesByGuid.put(roleGuid,updateRole);
                        }
                        updateRole.addRelation(new Relation("esp.role.identity-mapped-user-in-group",context.getGUID()));
                    }
                }
            }
        }

        // examine the roles - for the currently known workgroup users that are assigned to this
        // role, if they don't have a master map match, delete them
        // collect a list of entity updates
        Map<String,Entity> roleDeleteAttrEntsByGuid = new HashMap<String,Entity>();
        // Removal pass: each existing mapped relation from a role to a context of this workgroup
        // is queued for deletion unless that context's user maps to the role; e.g. role R related
        // to c1 (user u1 maps to {R}) and c2 (user u2 maps to {S}) queues only c2 under R.
        Set<String> roleGuids = rolesByGuid.keySet();
        for(String roleGuid : roleGuids) {

            Entity roleEnt = rolesByGuid.get(roleGuid);
            Collection<String>ldapCtxRelations = roleEnt.getRelationTargetGuidsByDefName("esp.role.identity-mapped-user-in-group");
            if (ldapCtxRelations != null) {
                for(String ctxGuid : ldapCtxRelations ) {
                    Entity ctxEnt = contextByGuidMap.get(ctxGuid);
                    // Relations to contexts that this workgroup's query did not return are left
                    // untouched.
                    if (null != ctxEnt) {

                        // verify that this is a context object for this group
                        String wgGuid = ctxEnt.getSoleRelationTargetGUID("esp.user-in-group-context.group");
                        // Confirms the context's group relation points at this workgroup before
                        // treating the assignment as this workgroup's to manage.
                        if (wgGuid.equals(mappingState.getWorkgroup().getGUID())) {

                            String userGuid = ctxEnt.getSoleRelationTargetGUID("esp.user-in-group-context.user");
                            Set<String> ldapAssignedRoleGuids = userGuidToRoleGuidsMap.get(userGuid);
                            if ((null == ldapAssignedRoleGuids) || !ldapAssignedRoleGuids.contains(roleGuid)) {

                                // assignment isn't in the ldap map.  it must go.
                                Entity deleteRoleAttrs = roleDeleteAttrEntsByGuid.get(roleGuid);
                                // As with additions, one partial entity per role collects all
                                // relations to delete.
                                if (null == deleteRoleAttrs) {
                                    deleteRoleAttrs = new Entity();
                                    deleteRoleAttrs.setEntityDef(roleEnt.getEntityDef());
                                    deleteRoleAttrs.setGUID(roleGuid);
                                    deleteRoleAttrs.setVersion(-1);
                                    roleDeleteAttrEntsByGuid.put(roleGuid,deleteRoleAttrs);
                                }
                                // Guards against queuing the same context twice for one role.
                                if (!deleteRoleAttrs.hasRelationToTarget("esp.role.identity-mapped-user-in-group", ctxGuid)) {
                                    deleteRoleAttrs.addRelation(new Relation("esp.role.identity-mapped-user-in-group", ctxGuid));
                                }
                            }
                        }
                    }
                }
            }
        }

        // before updating, check whether there are any user promotions involved, preserve any role assignment
        // entries elsewhere in the mapping that match the standard behavior of exact ldap uuid match.
        appendUpdatesForPromotionsElsewhere(roleUpdatesByGuid, promotedUserGuids, mappingState, data);

        // Additions are written first, then deletions; either call is skipped when its map is
        // empty.
        if (roleUpdatesByGuid.size() > 0) {
            CoreServiceLog.debug("DIRSYNCTA: updateEntities (roles)");
            delegate.getEntityMgr().updateEntities(roleUpdatesByGuid.values(), delegate.getCreds());
        }
        if (roleDeleteAttrEntsByGuid.size() > 0) {
            CoreServiceLog.debug("DIRSYNCTA: deleteAttributesFromEntities (roles)");
            delegate.getEntityMgr().deleteAttributesFromEntities(roleDeleteAttrEntsByGuid.values(), delegate.getCreds(), true);
        }
    }

    /**
     * Adds relations to roleUpdatesByGuid for promoted users who appear as user entries in other
     * mappings being created or updated, and only where that mapping's target group already has a
     * context for the user.
     */
    @SuppressWarnings("unchecked")
	private void appendUpdatesForPromotionsElsewhere(Map<String,Entity> roleUpdatesByGuid, Set<String> promotedUserGuids, DirectorySyncMappingState mappingState,DirectorySyncTransactionData data) throws EspException {

        // we only modify role-ctx relations for users currently in the promoted set of users, and
        // skip the mapping of the current workgroup.  Those role-ctx objects are handled by the other logic.

        if ((null == promotedUserGuids) || (0 == promotedUserGuids.size())) { return; }

        // Only promoted users with a recorded uuid take part; if two share a uuid, the map keeps
        // the later user guid.
        Set<String> promotedUserLdapUuids = new HashSet<String>();
        Map<String,String> promotedLdapUuidToUserGuidMap = new HashMap<String,String>();
        for(String userGuid : promotedUserGuids) {
            String ldapUuid = mappingState.getPromotedUserLdapUUID(userGuid);
            if (null != ldapUuid) {
                promotedUserLdapUuids.add(ldapUuid);
                promotedLdapUuidToUserGuidMap.put(ldapUuid,userGuid);
            }
        }

        // CREATE_MAPPINGS data is used only as a two-element array of mappings to create and
        // mappings to update; both lists are merged, and a null list is skipped.
        Object[] params = (Object[])(Object[])data.getData(DirectorySyncTransactionType.CREATE_MAPPINGS);
        if ((null != params) && (params.length == 2)) {

            Collection<IdentityMapping> mappingsToCreate = (Collection<IdentityMapping>)params[0];
            Collection<IdentityMapping> mappingsToUpdate = (Collection<IdentityMapping>)params[1];

            Collection<IdentityMapping> allChangingMappings = new ArrayList<IdentityMapping>();
            if (null != mappingsToCreate) { allChangingMappings.addAll(mappingsToCreate); }
            if (null != mappingsToUpdate) { allChangingMappings.addAll(mappingsToUpdate); }

            for(IdentityMapping mapping : allChangingMappings) {

                // if we're dealing with the current mapping, skip
                if (mapping.getTargetGroupGuid().equals(mappingState.getWorkgroup().getGUID())) { continue; }

                // Mappings targeting the current workgroup are skipped because the main pass
                // already handles them, and mappings with no entries add nothing.
                Collection<IdentityMappingEntry> entries = mapping.getEntries();
                if ((null == entries) || (0 == entries.size())) { continue; }

                // only for the promoted users that match the entry, that are in the user-in-group-context list for the actual target group of the mapping
                Map<String,Entity> userToContextMap = queryForContextObjects(mapping.getTargetGroupGuid(), mappingState.getEntityMgr(), mappingState.getCredentials());
                // One context query runs per remaining mapping, against that mapping's own target
                // group; a group with no contexts is skipped.
                if ((null == userToContextMap) || (0 == userToContextMap.size())) { continue; }

                // For anything passing the above, look for users in the user-in-group-context list that match a mapping entry.
                // take the role-context relation specified by the mapping and add it to the delta list

                for(IdentityMappingEntry entry : entries) {

                    // source type 3 is a user entry
                    if (entry.getSourceType().intValue() != IdentityMappingEntry.SOURCE_TYPE_USER) { continue; }
                    // Only user-type entries whose source uuid belongs to a promoted user are
                    // considered.
                    if (!promotedUserLdapUuids.contains(entry.getSourceUUID())) { continue; }
                    // Maps the entry's uuid back to the promoted user guid, then to that user's
                    // context in the mapping's target group.
                    Entity context = userToContextMap.get(promotedLdapUuidToUserGuidMap.get(entry.getSourceUUID()));
                    if (null == context) {
                        // earlier code takes care of issuing warnings, so just fail quietly.
                        CoreServiceLog.debug("LOGIC ERROR IN SYNC CODE: null user-in-group-context object.");
                        continue;

                    }

                    // if the role is already in the update map the relation is added to it,
                    // if not in map already, it gets created.
                    Entity roleForUpdate = roleUpdatesByGuid.get(entry.getRoleOverrideGuid());
                    // If the main pass already queued an update for this role, the relation joins
                    // it; otherwise a new partial entity is made, with its def fixed to esp.role
                    // rather than copied from a loaded role.
                    if (null == roleForUpdate) {
                        roleForUpdate = new Entity();
                        roleForUpdate.setGUID(entry.getRoleOverrideGuid());
                        roleForUpdate.setEntityDef("esp.role");
                        roleForUpdate.setVersion(-1);
                        roleUpdatesByGuid.put(roleForUpdate.getGUID(),roleForUpdate);
                    }
                    roleForUpdate.addRelation(new Relation("esp.role.identity-mapped-user-in-group",context.getGUID()));
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF#getTransactionType()
     */
    @Override
    public DirectorySyncTransactionType getTransactionType() {

        return DirectorySyncTransactionType.ASSIGN_MAPPED_ROLES;
    }

    // -- Private Helper Methods --

	private Map<String,Entity> queryForContextObjects(String groupGuid,EntityManager entityMgr,Credentials creds) throws EspException {

		// Maps each user guid to its user-in-group-context in the given group; an empty map
		// results when the query returns nothing.
		Map<String,Entity> userGuidToContextMap = new HashMap<String,Entity>();

        // Clearing the first-level cache makes the query read from the store, so contexts added
        // and flushed earlier in this pass are included.
        entityMgr.getPersistor().getSessionIF().clearFirstLevelCache();
		Query query = new Query("esp.user-in-group-context").relationSources("esp.user-in-group-context.group",groupGuid);

		Entity[] queryResults =
			entityMgr.getPersistor().getQueryIF().
				queryForEntities(query.toQueryTerm(), Query.makeReturnTemplate(true,true), null, creds);

		if (null != queryResults) {
			for(Entity result : queryResults) {
				// Contexts without a single user relation are skipped; if two contexts name the
				// same user, the later result replaces the earlier.
				String userGuid = result.getSoleRelationTargetGUID("esp.user-in-group-context.user");
				if (null != userGuid) {
					userGuidToContextMap.put(userGuid,result);
				}
			}
		}
		return userGuidToContextMap;
	}
}
