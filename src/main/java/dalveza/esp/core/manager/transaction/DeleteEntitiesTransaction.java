package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AssetHandler;
import dalveza.esp.core.manager.handler.AccessControlsHandler;
import dalveza.esp.core.manager.handler.ChangesHandler;
import dalveza.esp.core.manager.handler.UserGroupRoleHandler;
import dalveza.esp.core.repository.RepositoryTransactionData;
import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownRepositoryException;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AssetAlreadyBeingModifiedException;
import dalveza.esp.db.exception.IllegalOperationException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RequiredAttributeNotFoundException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.exception.InternalServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deletes a batch of entities in one pass. It first loads them from the database, then queues
 * change records for them and for entities related to them. It clears relations on source entities
 * that point at them, deletes their rows and asset files, and drops ACL caches when users, roles,
 * groups or permsets are removed.
 */
public class DeleteEntitiesTransaction {

	Set<String> guidsToDelete;

	Map<String, Set<Entity>> entityDefNameToEntitiesToDelete;
	Map<String, Set<String>> entityDefNameToGuidsToDelete;
	Map<String, Entity> entityGuidsToEntitiesFromDB;

	Credentials creds;

	PersistorIF persistor;

	AccessControlsHandler aclHandler;

	private ChangesHandler changesHandler = new ChangesHandler();

	private boolean emitChanges = true;

	/**
	 * Every entity must carry a GUID, a version and an entity def, or construction fails on the
	 * first one lacking it. A null or empty collection is rejected. Duplicate GUIDs collapse in
	 * the GUID sets.
	 */
	public DeleteEntitiesTransaction(Credentials creds,
			Collection<Entity> entities) throws UnknownEntityException,
			RequiredAttributeNotFoundException {

		this.creds = creds;
		this.persistor = PersistorFactory.getPersistor();
		this.aclHandler = new AccessControlsHandler(persistor, this.creds);

		if (null != entities && false == entities.isEmpty()) {
			guidsToDelete = new HashSet<String>(entities.size());
			entityDefNameToEntitiesToDelete = new HashMap<String, Set<Entity>>();
			entityDefNameToGuidsToDelete = new HashMap<String, Set<String>>();

			for (Entity entityToDelete : entities) {

				if (null == entityToDelete.getGUID()) {
					throw new UnknownEntityException();
				}

				if (null == entityToDelete.getVersion()) {
					throw new RequiredAttributeNotFoundException();
				}

				guidsToDelete.add(entityToDelete.getGUID());

				if (null == entityToDelete.getEntityDef()) {
					throw new RequiredAttributeNotFoundException();
				}

				Set<Entity> entitiesWithinEntityDef = entityDefNameToEntitiesToDelete
						.get(entityToDelete.getEntityDef());
				if (null == entitiesWithinEntityDef) {
					entitiesWithinEntityDef = new HashSet<Entity>();
					entityDefNameToEntitiesToDelete.put(entityToDelete
							.getEntityDef(), entitiesWithinEntityDef);
				}
				entitiesWithinEntityDef.add(entityToDelete);

				Set<String> guidsWithinEntityDef = entityDefNameToGuidsToDelete
						.get(entityToDelete.getEntityDef());
				if (null == guidsWithinEntityDef) {
					guidsWithinEntityDef = new HashSet<String>();
					entityDefNameToGuidsToDelete.put(entityToDelete
							.getEntityDef(), guidsWithinEntityDef);
				}
				guidsWithinEntityDef.add(entityToDelete.getGUID());
			}

			// Filled by Step 0 of doDatabaseTransaction and read by getEntitiesAffectedForGuids,
			// so that step must run first.
			entityGuidsToEntitiesFromDB = new HashMap<String, Entity>();
		} else {
			throw new IllegalArgumentException("Entity list null or empty");
		}
	}

	/**
	 * The order matters. Guards run first, then the database copies are loaded. Version checks and
	 * change queueing follow, then the affected sources are updated. After that come user/group
	 * and ACL handling, then row deletion, and file deletion comes last.
	 */
	public void doDatabaseTransaction() throws PersistenceException {
		// Declared outside the try so the finally block sees them. Caches are dropped even when a
		// later delete throws.
		boolean invalidateUserInGroupCache = false;
		boolean invalidateAclCache = false;
		try {

			boolean deletingAssets = false;

			Map<String, RepositoryTransactionData> tempRuids = new HashMap<String, RepositoryTransactionData>();

			// Refuse to delete the user the credentials are logged in as.

			String userName = creds.getValueForKey("credentials.esp.user.name");
			String userGuid = persistor.getPermissionsQueriesIF().getGuidForUserName(userName, creds);

			if (guidsToDelete.contains(userGuid)) {
				throw new IllegalOperationException();
			}

			// Refuse to delete the default all-users group or the superuser
			String defaultGroupGuid = persistor.getPermissionsQueriesIF().getGuidForGroupName("esp.default.all-users", creds);

			if (guidsToDelete.contains(defaultGroupGuid) || guidsToDelete.contains("55BD3AC3-CEC6-4635-B799-2B4C176392E1")) {
				throw new IllegalOperationException();
			}

			/* Step 0: Get entities from DB to ensure proper versioning */

			Set<Entity> entitiesFromDb = new HashSet<Entity>(guidsToDelete.size());

			// Get entities from DB
			for (String entityDefName : entityDefNameToGuidsToDelete.keySet()) {
				Set<String> guidsWithinEntityDefName = entityDefNameToGuidsToDelete
						.get(entityDefName);
				// Entities not found here are absent from the result. getEntitiesAffectedForGuids
				// later turns that into UnknownEntityException.
				Set<Entity> entitiesFromDbWithinEntityDefName = persistor
						.getCommonQueriesIF().getEntitiesForGuids(
								entityDefName, guidsWithinEntityDefName,
								Query.makeReturnTemplate(true, true), true,
								creds);
				for (Entity entityFromDbWithinEntityDefName : entitiesFromDbWithinEntityDefName) {
					// A single entity still uploading aborts the whole batch before anything is
					// changed.
					if (entityFromDbWithinEntityDefName.getAttribute(
							"esp.asset.filestatus", "uploading") != null) {
						throw new AssetAlreadyBeingModifiedException();
					}
				}
				// The batch is deleted from these database copies, not from the client-supplied
				// entities.
				entitiesFromDb.addAll(entitiesFromDbWithinEntityDefName);
				for (Entity entity : entitiesFromDbWithinEntityDefName) {
					entityGuidsToEntitiesFromDB.put(entity.getGUID(), entity);
				}
			}

			/* Step 1: Perform in-memory integrity operations */

			// Calculate Changes and Relations for affected entities for
			// queueing.
			Collection<Entity> affectedEntities = getEntitiesAffectedForGuids(
					entityDefNameToEntitiesToDelete, changesHandler);

			// Update affected entities as source transient entities
			for (Entity entity : affectedEntities) {
				// These sources had their relations to the deleted GUIDs cleared in memory. They
				// are written before the targets are deleted.
				persistor.getCrudIF().updateEntity(entity, true, creds);
			}

			// Runs on the database copies while their rows still exist.
			UserGroupRoleHandler.handleUserDeletions(entitiesFromDb, persistor,
					creds);

			aclHandler.handleEntityDeletions(entitiesFromDb);

			/* Step 2: Flush changes to the database */

			/* Step 2.1: Delete entities from the database */
			for (Entity persistableEntityToDelete : entitiesFromDb) {
				// Deleting a user, role, group or permset invalidates the ACL caches
				if (false == invalidateAclCache &&
						(persistor.getUtilsIF().isA(persistableEntityToDelete, "esp.user", creds) ||
						 persistor.getUtilsIF().isA(persistableEntityToDelete, "esp.role", creds) ||
						 persistor.getUtilsIF().isA(persistableEntityToDelete, "esp.group", creds) ||
						 persistor.getUtilsIF().isA(persistableEntityToDelete, "esp.permset", creds))) {
					// Once set, the isA checks are skipped for the remaining entities.
					invalidateAclCache = true;
					invalidateUserInGroupCache = true;
				}

				if (persistableEntityToDelete.isValidAsset()) {
					deletingAssets = true;
					// Fills tempRuids before the entity row is deleted. Repository exceptions are
					// rewrapped so callers only see database exceptions.
					try {
						AssetHandler.preProcessDeleteAssets(
								persistableEntityToDelete, tempRuids);
					} catch (InternalServerException ise) {
						throw new InternalDatabaseException(ise.getMessage(),
								ise);
					} catch (UnknownRepositoryException ure) {
						throw new InternalDatabaseException(ure.getMessage(),
								ure);
					} catch (InternalRepositoryException ire) {
						throw new InternalDatabaseException(ire.getMessage(),
								ire);
					}
				}
				persistor
						.getCrudIF()
						.deleteEntity(persistableEntityToDelete.getEntityDef(),
								persistableEntityToDelete.getGUID(), creds);
			}

			if (deletingAssets) {
				// Files are removed only after every row is deleted. A failure earlier leaves all
				// files in place.
				AssetHandler.deleteFiles(tempRuids);
			}

		} finally {
			// In finally so that a delete failing partway still invalidates caches for what was
			// already seen.
			if (true == invalidateAclCache) {
				CacheManagerFactory.getInstance().invalidateFamily("acl");
			}

			if (true == invalidateUserInGroupCache) {
				CacheManagerFactory.getInstance().get("db.UserInGroup").invalidate();
			}
		}
	}

	/**
	 * Returns the source entities that held relations to entities being deleted, with those
	 * relations removed in memory. It also checks each client version and queues a DEL change per
	 * deleted entity. Entities with a change-source or change-target relation get DEL REL changes.
	 * When emitChanges is set, it issues them.
	 */
	private Collection<Entity> getEntitiesAffectedForGuids(
			Map<String, Set<Entity>> entityDefNameToEntitiesToDelete,
			ChangesHandler changesHandler) throws PersistenceException {

		/**
		 * Main Goal: To get the Entities that will be affected by the DELETION
		 * of the specified ids
		 * 
		 * 1) The following will need to be deleted in transient containment 2)
		 * The sources of the following will need to be modified
		 */

		Entity returnTemplate = new Entity();
		// The "*" template makes queried sources come back with all attributes and relations. The
		// relations are needed to find and clear the ones pointing at deleted GUIDs.
		Attribute allAttributes = new Attribute();
		allAttributes.setName("*");
		returnTemplate.setAttributes(new Attribute[] { allAttributes });

		Relation allRelations = new Relation();
		allRelations.setName("*");
		returnTemplate.setRelations(new Relation[] { allRelations });

		Map<String, Entity> guidsToAffectedSourceEntities = new HashMap<String, Entity>();
		Map<String, List<Relation>> entitiesToChangeToRelations = new HashMap<String, List<Relation>>();
		Set<Entity> entitiesToChangeWithMOD_REL = new HashSet<Entity>();

		/*
		 * 1) Gather guids of all defs for which entities are being directly
		 * deleted. 2) We will need that list to find out any MOD REL: changes
		 * that must be sent if the deleted entity either: - has DEL_REL in
		 * relation - has MOD_REL in relation 3) And anyone with a rel TO the
		 * entities being deleted will need to be changed, but we don't need
		 * that list, we can build that as we iterate through the results of the
		 * query.
		 * 
		 * So we need to:- - keep a list of target guids for direct deletions
		 * from each def: we need that list when querying for source entities
		 * with relations to those guids - keep a list of entity guids for which
		 * the entity needs to be loaded to see if it needs a MOD_REL: change
		 * 
		 * We have a list of origin entities already
		 */

		for (String entityDefName : entityDefNameToEntitiesToDelete.keySet()) {

			Set<Entity> entitiesToDeleteWithinEntityDefName = entityDefNameToEntitiesToDelete
					.get(entityDefName);
			// GUIDs of this def only. They are used both as the query filter and to narrow each
			// source's relation targets.
			String[] guidsToDeleteWithinEntityDefName = new String[entitiesToDeleteWithinEntityDefName
					.size()];
			int count = 0;
			for (Entity entityToDeleteWithinEntityDefName : entitiesToDeleteWithinEntityDefName) {
				guidsToDeleteWithinEntityDefName[count++] = entityToDeleteWithinEntityDefName
						.getGUID();
			}

			/*
			 * 1.x Get list of target entities to change with REL for each
			 * entityDefName involved
			 */
			Map<String, Set<String>> entityDefNameToEntityGuidsChangeWithDEL_REL = new HashMap<String, Set<String>>();

			// Container deletions (workgroups, sets, font users) do not
			// change relation targets or sources.
			boolean isContainerDelete = entityDefName
					.equals("font.workgroup")
					|| entityDefName.equals("font.set")
					|| entityDefName.equals("font.user");

			for (Entity entityToDeleteWithinEntityDefName_FromClient : entitiesToDeleteWithinEntityDefName) {

				Entity entityToDeleteWithinEntityDefName_FromDB = entityGuidsToEntitiesFromDB
						.get(entityToDeleteWithinEntityDefName_FromClient
								.getGUID());
				// The entity was not returned by the database in Step 0.
				if (null == entityToDeleteWithinEntityDefName_FromDB) {
					throw new UnknownEntityException();
				}
				// Checks the client's version against the stored copy loaded in Step 0.
				entityToDeleteWithinEntityDefName_FromDB
						.checkVersion(entityToDeleteWithinEntityDefName_FromClient
								.getVersion());

				// Relations whose definition changes the target need a
				// change on that target
				Collection<Relation> rels = entityToDeleteWithinEntityDefName_FromDB
						.getRelationsAsCollection();
				// Container deletes never queue target changes.
				if (null != rels && !isContainerDelete) {
					for (Relation rel : rels) {
						// Get the REL def!

						RelationDef rd = persistor.getDefsIF()
								.getRelationDefForName(rel.getName(), true,
										creds);

						// Collect guids of targetEntityDefName from DB so we
						// can add MOD REL: change
						if (rd.getChangeTarget()) {
							// Grouped by target def so each def's targets load with one query.
							Set<String> guidsWithinEntityDefName = entityDefNameToEntityGuidsChangeWithDEL_REL
									.get(rd.getTargetEntityDefName());
							if (null == guidsWithinEntityDefName) {
								guidsWithinEntityDefName = new HashSet<String>();
								entityDefNameToEntityGuidsChangeWithDEL_REL.put(
										rd.getTargetEntityDefName(),
										guidsWithinEntityDefName);
							}
							guidsWithinEntityDefName.add(rel
									.getTargetEntityGuid());

							// Keyed by target GUID, so each target later gets one DEL REL change
							// per relation.
							List<Relation> relationsWithinTargetGuid = entitiesToChangeToRelations
									.get(rel.getTargetEntityGuid());
							if (null == relationsWithinTargetGuid) {
								relationsWithinTargetGuid = new ArrayList<Relation>();
								entitiesToChangeToRelations.put(rel
										.getTargetEntityGuid(),
										relationsWithinTargetGuid);
							}
							relationsWithinTargetGuid.add(rel);
						}
					}
				}

				// NOW QUEUE IT
				Change change = new Change(
						entityToDeleteWithinEntityDefName_FromDB, "DEL");
				// Every deleted entity gets exactly one DEL change.
				changesHandler.observeChangeForEntity(change,
						entityToDeleteWithinEntityDefName_FromDB);

			}

			for (String targetEntityDefName : entityDefNameToEntityGuidsChangeWithDEL_REL
					.keySet()) {
				Set<String> guidsWithinEntityDefName = entityDefNameToEntityGuidsChangeWithDEL_REL
						.get(targetEntityDefName);
				// Load the entities that will need MOD REL
				Set<String> param = new HashSet<String>();
				param.addAll(guidsWithinEntityDefName);
				Set<Entity> targetEntities = persistor
						.getCommonQueriesIF()
						.getEntitiesForGuids(
								targetEntityDefName,
								param,
								Query.makeReturnTemplate(false, false),
								true, creds);

				// build quick lookup
				Map<String, Entity> lookUp = new HashMap<String, Entity>();
				if (null != targetEntities) {
					for (Entity te : targetEntities) {
						lookUp.put(te.getGUID(), te);
					}
				}

				// Queue the targets for MOD REL changes registered later.
				for (String guid : guidsWithinEntityDefName) {
					entitiesToChangeWithMOD_REL.add(lookUp.get(guid));
				}

			}

			/*
			 * 1.x.3 Using relationship defs, list all sourceEntityDefNames that
			 * could have relations to targetEntityDefName
			 */
			Set<RelationDef> rds = persistor
					.getDefsIF()
					.getRelationDefsForTargetEntityDefName(entityDefName, creds);

			for (RelationDef rd : rds) {
				Relation relToDelete = new Relation();
				relToDelete.setName(rd.getRelationName());
				Set<Relation> relsToDelete = new HashSet<Relation>(1);
				relsToDelete.add(relToDelete);
				// Finds entities of the relation's source def that have this relation to any GUID
				// being deleted in this def.
				Query query = new Query(persistor.getDefsIF()
						.getSourceEntityDefForRelationDefName(
								rd.getRelationName(), true, creds).getName())
						.relationSourcesWithSubquery(rd.getRelationName())
						.guids(guidsToDeleteWithinEntityDefName).end();
				Entity[] affectedEntitiesWithinEntityDefName = persistor
						.getQueryIF().queryForEntities(query.toQueryTerm(),
								returnTemplate, null, creds);

				for (Entity affectedEntityWithinEntityDefName : affectedEntitiesWithinEntityDefName) {

					// One shared instance per source GUID. Relations cleared under several
					// relation defs then accumulate on the object that is returned and updated.
					Entity workEntity = null;
					if (guidsToAffectedSourceEntities
							.containsKey(affectedEntityWithinEntityDefName
									.getGUID())) {
						workEntity = guidsToAffectedSourceEntities
								.get(affectedEntityWithinEntityDefName
										.getGUID());
					} else {
						workEntity = affectedEntityWithinEntityDefName;
						guidsToAffectedSourceEntities.put(
								workEntity.getGUID(), workEntity);
					}

					// Targets of this relation that are being deleted
					Collection<String> targetGuids = affectedEntityWithinEntityDefName
							.getRelationTargetGuidsByDefName(rd
									.getRelationName());

					// Keeps only targets deleted within this def. Targets in other defs are
					// handled in their own pass.
					targetGuids.retainAll(Arrays
							.asList(guidsToDeleteWithinEntityDefName));

					if (targetGuids != null) {
						for (String targetGuid : targetGuids) {
							Relation rel = new Relation();
							rel.setName(rd.getRelationName());
							rel.putSourceEntity(workEntity);
							rel.setTargetEntityGuid(targetGuid);

							// Here the key is the source GUID, since the source is the entity
							// being changed.
							List<Relation> relationsWithinTargetGuid = entitiesToChangeToRelations
									.get(affectedEntityWithinEntityDefName
											.getGUID());
							if (null == relationsWithinTargetGuid) {
								relationsWithinTargetGuid = new ArrayList<Relation>();
								entitiesToChangeToRelations
										.put(
												affectedEntityWithinEntityDefName
														.getGUID(),
												relationsWithinTargetGuid);
							}
							relationsWithinTargetGuid.add(rel);
						}
					}

					// Remove the relToDelete from the workEntity
					for (String guidToDeleteWithinEntityDefName : guidsToDeleteWithinEntityDefName) {
						// relToDelete is reused. Its target is set per GUID before the lookup.
						relToDelete
								.setTargetEntityGuid(guidToDeleteWithinEntityDefName);
						if (workEntity.getRelation(relToDelete) != null) {
							workEntity.clearRelations(relsToDelete);
						}
					}

					// The source is changed only when the relation def asks for it and this is not
					// a container delete.
					if (rd.getChangeSource() && !isContainerDelete) {
						// OK, we have to change a workEntity with MOD REL:
						entitiesToChangeWithMOD_REL.add(workEntity);
					}
				}

			} // END rd

		} // END entityDefName

		// Register DEL REL changes for all entities queued for MOD REL.
		for (Entity ent : entitiesToChangeWithMOD_REL) {

			// One DEL REL change per relation recorded under this entity's GUID.
			String guid = ent.getGUID();
			List<Relation> rels = entitiesToChangeToRelations.get(guid);
			for (Relation rel : rels) {
				// Add a new Change to the ChangesHandler
				String description = this.changesHandler
						.describeAddDelRelationChange("DEL REL", rel);
				Change change = new Change(ent, description);

				changesHandler.observeChangeForEntity(change, ent);
			}
		}

		// With emitChanges off, changes are still observed but not issued.
		if (emitChanges) {
			changesHandler.issueChangesAndVersionBumps(persistor, true, creds);
		}

		return guidsToAffectedSourceEntities.values();
	}

	/**
	 * Defaults to true.
	 */
	public void setEmitChanges(boolean emitChanges) {
		this.emitChanges = emitChanges;
	}
}
