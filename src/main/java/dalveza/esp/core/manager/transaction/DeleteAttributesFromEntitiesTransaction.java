/*
 * Removes attribute values and relations from stored entities, using each caller entity only as a
 * description of what to remove. The constructor validates every entity and groups them by entity
 * def name and guid. doTransaction loads the stored entities one def at a time, checks versions,
 * strips the listed attributes and relations from a copy, records change entries and writes the
 * copy back. Relation defs flagged changeTarget make deleteRelationsForEntity record target guids
 * and relations. changeTargetEntities later turns those into change entries on the targets, and
 * then the changes handler issues all changes and version bumps.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.ChangesHandler;
import dalveza.esp.core.manager.handler.UserGroupRoleHandler;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AttributeDefNotAssociatedWithEntityDefException;
import dalveza.esp.db.exception.IllegalGuidException;
import dalveza.esp.db.exception.IllegalOperationException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.ReadOnlyAttributeDeleteAttemptException;
import dalveza.esp.db.exception.RelationNotSetForEntitiesException;
import dalveza.esp.db.exception.RequiredAttributeDeletionAttemptException;
import dalveza.esp.db.exception.RequiredAttributeNotFoundException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This transaction performs an attribute and or relation deletion operation on a collection of entities.
 * The entities are used purely to denote the set of attribute and relation values to delete. The entities
 * are not used for update per se, but for deletion. Both attributes and/or relations must exist for
 * the set of entities in the collection, otherwise an exception will be thrown and the transaction
 * will not be entered into the db.
 */
public class DeleteAttributesFromEntitiesTransaction extends EspTransaction {
	
	//entityDefNames to guids to entities
	private Map<String,Map<String,Entity>> entityDefNamesToGuidsToEntities =
			new HashMap<String,Map<String,Entity>>();

	/**
	 * doTransaction resets this per entity and sets it when the caller entity lists relations;
	 * deleteRelationsForEntity clears it again if a loaded relation def asks for changes on the
	 * source, and while it is set the source entity's DEL REL change entries are dropped.
	 */
	private boolean suppressSourceRelationChanges;
	/**
	 * When true, deleteRelationsForEntity skips its checks that each relation to delete is
	 * actually present, so deleting an absent relation does nothing instead of throwing.
	 */
	private boolean permitNoOpRelationDeletions = false;
	/**
	 * Relation defs accumulate here across every entity of the transaction; the delete loops
	 * search it by relation name to find each relation's def.
	 */
	private Set<RelationDef> relationDefsFromDatabase = new HashSet<RelationDef>();

	//entity defs to target entity guids
	private Map<String,Set<String>> entityDefNamesToTargetEntityGUIDs = new HashMap<String,Set<String>>();
	/**
	 * Keyed by target entity guid; holds the deleted relations that point at that target, which
	 * changeTargetEntities reads back to describe each target's DEL REL change.
	 */
	private Map<String,List<Relation>> targetEntityGUIDsToRelations = new HashMap<String,List<Relation>>();
	
	private ChangesHandler changesHandler = new ChangesHandler();
	
	/**
	 * Guids of every caller entity, passed to getUpdateResults so the results cover the entities
	 * given to this transaction.
	 */
	private Set<String> guidsForEntities = new HashSet<String>();

	/**
	 * Checks run per entity in this order: version, something to delete, guid null, empty and
	 * format, attribute names, then relation names and target guids; the first failure throws.
	 * Valid entities are filed by entity def name and then guid, so a later entity with the same
	 * def and guid replaces the earlier one.
	 */
	public DeleteAttributesFromEntitiesTransaction(PersistorIF persistor, Collection<Entity> entities, Credentials creds) throws PersistenceException {
		super(persistor, creds);

		if (entities == null ) {
			throw new IllegalArgumentException("entities input param is null");
		} else if (entities.size() == 0) {
			throw new IllegalArgumentException("entities input param is empty");
		} else {
			//validate the entities in the collection
			for (Entity entity:entities) {
				// A version is required because doTransaction checks it against the stored entity
				// before changing anything.
				if (entity.getVersion() == null) {
					throw new RequiredAttributeNotFoundException("entity '" +
							entity.getGUID() + "' in the entities input param has a null version");
				}
				Collection<Attribute> attributes = entity.getAttributesAsCollection();
				Collection<Relation> relations = entity.getRelationsAsCollection();
				boolean hasAttributes = attributes != null && attributes.size() > 0;
				boolean hasRelations = relations != null && relations.size() > 0;
				if (!hasAttributes && !hasRelations) {
					throw new IllegalQuerySyntaxException("entity '" +
						entity.getGUID() + "' in the entities input param has no attributes or relations to delete");
				} else {
					if (entity.getGUID() == null) {
						throw new UnknownEntityException("one entity in the entities input param has a null guid");
					} else {
						guidsForEntities.add(entity.getGUID());
						if (entity.getGUID().equals("")) {
							throw new IllegalGuidException("one entity in the entities input param has an empty guid");
						}
						if (! UUID.isValidUUID(entity.getGUID())) {
							throw new IllegalGuidException("entity '" +
									entity.getGUID() + "' in the entities input param has an invalid GUID");
						}
					}
					//validate attributes
					if (hasAttributes) {
						for (Attribute attribute:attributes) {
							if (attribute.getName() == null) {
								throw new IllegalArgumentException("entity '" +
									entity.getGUID() + "' in the entities input param has an attribute with a null AttributeDef name");
							}
							if (attribute.getName().equals("")) {
								throw new IllegalArgumentException("entity '" +
									entity.getGUID() + "' in the entities input param has an attribute with an empty AttributeDef name");
							}
						}
					}
					//validate relations
					if (hasRelations) {
						for (Relation relation:relations) {
							if (relation.getName() == null) {
								throw new IllegalArgumentException("entity '" +
									entity.getGUID() + "' in the entities input param has a relation with a null RelationDef name");
							}
							if (relation.getName().equals("")) {
								throw new IllegalArgumentException("entity '" +
									entity.getGUID() + "' in the entities input param has a relation with an empty RelationDef name");
							}
							if (relation.getTargetEntityGuid() == null) { 
								throw new IllegalArgumentException("entity '" +
									entity.getGUID() + "' in the entities input param has a relation with a null target entity GUID");
							}
							if (relation.getTargetEntityGuid().equals("")) {
								throw new IllegalArgumentException("entity '" +
									entity.getGUID() + "' in the entities input param has a relation with an empty target entity GUID");
							}
							// Each relation target must be a valid UUID, like the entity guid
							// itself.
							if (! UUID.isValidUUID(relation.getTargetEntityGuid())) {
								throw new IllegalArgumentException("entity '" +
										entity.getGUID() +
										"' in the entities input param has a relation with an invalid target entity GUID (" +
										relation.getTargetEntityGuid() + ")");
							}
						}
					}
					
					// The two-level grouping lets doTransaction fetch all stored entities of one
					// def in a single getEntitiesForGuids call.
					Map<String, Entity> entityGuidsToEntities = entityDefNamesToGuidsToEntities.get(entity.getEntityDef());
					if (null == entityGuidsToEntities) {
						entityGuidsToEntities = new HashMap<String, Entity>();
						entityDefNamesToGuidsToEntities.put(entity.getEntityDef(), entityGuidsToEntities);
					}
					entityGuidsToEntities.put(entity.getGUID().toString(), entity);
				}
			}
			suppressSourceRelationChanges = false;
		}		
	}
	
	/**
	 * @return the update results for the entities passed into this transaction
	 */
	public Attribute [] doTransaction() throws PersistenceException {
		try {
			// Stored entities are loaded one entity def at a time from the guids the constructor
			// grouped, and each is matched back to its caller entity by guid.
			for (String entityDefName:entityDefNamesToGuidsToEntities.keySet()) {
				Map<String, Entity> entityGuidsToEntities = entityDefNamesToGuidsToEntities.get(entityDefName);
				Set<Entity> entitiesFromDb = 
					persistor.getCommonQueriesIF().getEntitiesForGuids(
						entityDefName, entityGuidsToEntities.keySet(), 
						Query.makeReturnTemplate(true, true), true, creds);

				for (Entity entityFromDb : entitiesFromDb) {
					//make a copy of the entity so we don't stomp on the one in the cache
					Entity copyOfEntityFromDb = new Entity(entityFromDb);
					Entity entityToUpdate = entityGuidsToEntities.get(copyOfEntityFromDb.getGUID());
					// The caller's version is checked against the stored copy before any attribute
					// or relation is touched, so a stale caller entity stops the transaction here.
					copyOfEntityFromDb.checkVersion(entityToUpdate.getVersion());

					List<Change> relationChanges = new ArrayList<Change>();
					// Reset for each entity because deleteRelationsForEntity may have cleared the
					// shared flag while handling the previous one.
					suppressSourceRelationChanges = false;
					Relation [] rels = entityToUpdate.getRelations();
					if (null != rels) {
						//source relation changes stay suppressed unless one of the
						//deleted relations' defs asks for changes on the source
						suppressSourceRelationChanges = true;
						for (Relation r:rels) {
							// One DEL REL change for each relation the caller listed, described
							// from the caller's relation rather than the stored one; these are
							// observed later only if not suppressed.
							Change c = new Change(copyOfEntityFromDb, 
									changesHandler.describeAddDelRelationChange("DEL REL", r));
							relationChanges.add(c);
						}
					}
					
					//setup a generic change description; it is observed after
					//the relation deletions below
					String strChangeType =
							null;
					// A MOD ATTR change is recorded only when the caller listed attributes; an
					// entity that only loses relations gets no MOD ATTR entry.
					Attribute[] attrs = entityToUpdate.getAttributes();
					if (null != attrs && attrs.length > 0) {
						strChangeType = "MOD ATTR";
					}
					Collection<Attribute> attrsToDelete = entityToUpdate.getAttributesAsCollection();
					if (attrsToDelete != null && attrsToDelete.size() > 0) {
						// Attributes are removed before relations; either step can throw and end
						// the transaction before updateEntity runs for this entity.
						deleteAttributesForEntity(copyOfEntityFromDb, attrsToDelete);
					}
					Collection<Relation> relationsToDelete = entityToUpdate.getRelationsAsCollection();
					if (relationsToDelete != null && relationsToDelete.size() > 0) {					
						deleteRelationsForEntity(copyOfEntityFromDb, relationsToDelete);
					}
					
					if (null != strChangeType) {
						Change change = new Change(copyOfEntityFromDb, strChangeType);
						changesHandler.observeChangeForEntity(change, copyOfEntityFromDb);
					}
					// Example: the caller lists one relation whose def has changeSource false, so
					// the flag set above stays true and no DEL REL entry is observed on the
					// source; had that def changeSource true, deleteRelationsForEntity would clear
					// the flag and the entry would be observed.
					if (! suppressSourceRelationChanges ) {
						//now record the relation deletion changes
						for (Change c:relationChanges) {
							changesHandler.observeChangeForEntity(c, copyOfEntityFromDb);
						}
					}

					//update entity with both the attribute and relation changes made above
					persistor.getCrudIF().updateEntity(copyOfEntityFromDb, true, creds);
				}
			}
			
			//record changes and bump versions for this change on the target entities
			changeTargetEntities();
			// Change entries for source and target entities are issued, together with version
			// bumps, only after every entity has been updated.
			changesHandler.issueChangesAndVersionBumps(persistor, true, creds);
			
			return changesHandler.getUpdateResults(guidsForEntities);
		} catch (Exception e) {
			// Every exception from the steps above, including validation failures such as
			// RelationNotSetForEntitiesException, leaves as an InternalDatabaseException carrying
			// the original message and cause.
			throw new InternalDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * For each attribute the caller names: if the stored copy holds a value, a read-only or
	 * required def makes it throw, otherwise the value is cleared. If there is no value but the
	 * entity def defines the attribute, it is logged and skipped; if the def does not define it
	 * either, the call throws.
	 */
	protected void deleteAttributesForEntity(Entity entity, Collection<Attribute> attrsToDelete)
		throws PersistenceException {
		for (Attribute attrToDelete : attrsToDelete) {
			String attrToDeleteName = attrToDelete.getName();
			Attribute attributeToDelete = 
					entity.getAttribute(attrToDeleteName);
			
			EntityDef ed = persistor.getDefsIF().getEntityDefForName(
					entity.getEntityDef(), false, true, creds);
			AttributeDef ad = ed.getAttributeDef(attrToDeleteName);
			if (attributeToDelete != null) {
				if (ad.isReadOnly()) {
					throw new ReadOnlyAttributeDeleteAttemptException();
				} else if (ad.isRequired()) {
					throw new RequiredAttributeDeletionAttemptException();
				} else {
					entity.clearAttribute(attributeToDelete.getName());
				}
			} else if (ad != null) {
				CoreServiceLog.info("Not clearing attribute for: " + attrToDelete + ", because it's already null. Entity loaded: " + entity.toString());
			} else {
				throw new AttributeDefNotAssociatedWithEntityDefException();
			}
		}
	}

	/**
	 * A relation whose target is "*" goes into the wildcard list and means every relation of that
	 * name; the others name one stored relation each. The method loads the defs for all named
	 * relations, optionally checks that each deletion matches something, records targets of defs
	 * flagged changeTarget, then removes the relations from the entity.
	 */
	protected void deleteRelationsForEntity(Entity entity, Collection<Relation> relationsToDelete)
		throws PersistenceException {
		Collection<Relation> relationsWithTargetGuid = new ArrayList<Relation>();
		Collection<Relation> relationsWithoutTargetGuid = new ArrayList<Relation>();
		Set<String> relationDefNames = new HashSet<String>();

		// An entity in the all-users group may not lose its "esp.group.user" relation; the check
		// runs while sorting and throws before any relation is removed.
		boolean allUserGroup = UserGroupRoleHandler.isAllUserGroup(persistor, entity, creds);

		for (Relation r:relationsToDelete) {
			if (r.getTargetEntityGuid() != null &&
				r.getTargetEntityGuid().equals("*")) {
				relationsWithoutTargetGuid.add(r);
			} else {
				relationsWithTargetGuid.add(r);
			}
			if (allUserGroup && "esp.group.user".equals(r.getName())) {
				throw new IllegalOperationException("Attempt to delete user from default group");
			}
			relationDefNames.add(r.getName());
		}

		//populate a set of relation defs that will be used for cascaded
		//change handling as per the database designation of the relation's
		//changeTarget field
		Set<RelationDef> rds = persistor.getDefsIF().getRelationDefsForNames(relationDefNames, true, creds);
		Iterator<RelationDef> it = rds.iterator();
		while (it.hasNext()) {
			RelationDef rd = (RelationDef) it.next();
			//relation def loaded from DB must be cached to test condition
			//for suppressSourceRelationChanges
			relationDefsFromDatabase.add(rd);
			// Within this method the flag is only cleared, never set, so one loaded def with
			// changeSource true lets the source entity's DEL REL entries be observed.
			if (suppressSourceRelationChanges && rd.getChangeSource()) {
				suppressSourceRelationChanges = false;
			}				
		}
		
		// For example, deleting relation "x.member" to guid G fails when the stored entity has no
		// such relation, and a "*" deletion of "x.member" fails when the entity has no "x.member"
		// relation at all.
		if (!permitNoOpRelationDeletions) {
			// Each relation with a target guid must be set on the entity
			for (Relation relationToDelete:relationsWithTargetGuid) {
				if (null == entity.getRelation(relationToDelete)) {
					throw new RelationNotSetForEntitiesException();
				}
			}
			// Each wildcard delete must match at least one relation of that name
			if (relationsWithoutTargetGuid.size() > 0) {
				Collection<Relation> rels = entity.getRelationsAsCollection();
				for (Relation relationToDelete:relationsWithoutTargetGuid) {
					boolean found = false;
					for (Relation rel:rels) {
						if (relationToDelete.getName().equals(rel.getName())) {
							found = true;
							break;
						}
					}
					if (!found) {
						throw new RelationNotSetForEntitiesException();
					}
				}
			}
		}

		// Each flag starts true when its list is empty; otherwise it becomes true at the first
		// name match against relationsToDelete and is not reset for later relations.
		boolean contWithGuid = false;
		if (relationsWithTargetGuid.size() > 0) {		
			for (Relation r:relationsWithTargetGuid) {
				for (Relation rel:relationsToDelete) {
					if (r.getName().equals(rel.getName())) {
						contWithGuid = true;
						break;
					}
				}
				if (! contWithGuid) {
					break;
				}
			}
		} else {
			contWithGuid = true;
		}
		boolean contWithoutGuid = false;
		if (relationsWithoutTargetGuid.size() > 0) {		
			for (Relation r:relationsWithoutTargetGuid) {
				for (Relation rel:relationsToDelete) {
					if (r.getName().equals(rel.getName())) {
						contWithoutGuid = true;
						break;
					}
				}
				if (! contWithoutGuid) {
					break;
				}
			}
		} else {
			contWithoutGuid = true;
		}
		// When either flag is still false, the call throws unless no-op relation deletions are
		// permitted.
		if (!contWithGuid || !contWithoutGuid) {
			Set<String> relationNames =
				new HashSet<String>();
			//collect the relation names in the relations collection
			for (Relation relation:relationsToDelete) {
				String relationName = relation.getName();
				relationNames.add(relationName);
			}
				
				if (!permitNoOpRelationDeletions) {
					throw new RelationNotSetForEntitiesException();
				}
		}
		
		//now delete the relations
		for (Relation relationToDelete:relationsWithTargetGuid) {
			// If several loaded defs share the name, the last one iterated wins.
			RelationDef relDef = null;
			Iterator<RelationDef> itRds = relationDefsFromDatabase.iterator();
			while (itRds.hasNext()) {
				RelationDef rd = (RelationDef) itRds.next();
				if (rd.getRelationName().equals(relationToDelete.getName())) {
					relDef = rd;
				}
			}
			
			//mark the relation change in the changes handler 
			if (relDef.getChangeTarget()) {
				Set<String> targetEntityGUIDs = entityDefNamesToTargetEntityGUIDs.get(relDef.getTargetEntityDefName());
				if (null == targetEntityGUIDs) {
					targetEntityGUIDs = new HashSet<String>();
					entityDefNamesToTargetEntityGUIDs.put(relDef.getTargetEntityDefName(), targetEntityGUIDs);
				}
				targetEntityGUIDs.add(relationToDelete.getTargetEntityGuid());
				
				List<Relation> relsToDel = targetEntityGUIDsToRelations.get(relationToDelete.getTargetEntityGuid());
				if (null == relsToDel) {
					relsToDel = new ArrayList<Relation>();
					targetEntityGUIDsToRelations.put(relationToDelete.getTargetEntityGuid(), relsToDel);
				}
				relsToDel.add(relationToDelete);
			}

			//now delete the relation itself
			entity.removeRelation(relationToDelete);
		}
		//now deletes all relations without target entity guids
		for (Relation relationToDelete:relationsWithoutTargetGuid) {
			RelationDef relDef = null;
			Iterator<RelationDef> itRds = relationDefsFromDatabase.iterator();
			while (itRds.hasNext()) {
				RelationDef rd = (RelationDef) itRds.next();
				if (rd.getRelationName().equals(relationToDelete.getName())) {
					relDef = rd;
				}
			}

			//remove every relation of this name from the entity
			Collection<Relation> rels = entity.getRelationsAsCollection();
			for (Iterator<Relation> iter = rels.iterator(); iter.hasNext();) {
				Relation rel = iter.next();
				if (rel.getName().equals(relationToDelete.getName())) {
					//mark the relation change in the changes handler 
					if (relDef.getChangeTarget()) {
						Set<String> targetEntityGUIDs = entityDefNamesToTargetEntityGUIDs.get(relDef.getTargetEntityDefName());
						if (null == targetEntityGUIDs) {
							targetEntityGUIDs = new HashSet<String>();
							entityDefNamesToTargetEntityGUIDs.put(relDef.getTargetEntityDefName(), targetEntityGUIDs);
						}
						targetEntityGUIDs.add(rel.getTargetEntityGuid());
						
						List<Relation> relsToDel = targetEntityGUIDsToRelations.get(rel.getTargetEntityGuid());
						if (null == relsToDel) {
							relsToDel = new ArrayList<Relation>();
							targetEntityGUIDsToRelations.put(rel.getTargetEntityGuid(), relsToDel);
						}
						relsToDel.add(rel);
					}
					//now delete the relation itself
					iter.remove();
				}
			}
		}
	}

	/**
	 * Loads the recorded target entities one entity def name at a time and observes one DEL REL
	 * change on each for every relation recorded against its guid.
	 */
	private void changeTargetEntities() throws PersistenceException {
		if (entityDefNamesToTargetEntityGUIDs.size() > 0) {
			for (String entityDefName:entityDefNamesToTargetEntityGUIDs.keySet()) {
				Set<String> targetEntityGUIDs = entityDefNamesToTargetEntityGUIDs.get(entityDefName);
				Set<Entity> targetEntities = persistor.getCommonQueriesIF().getEntitiesForGuids(
						entityDefName, targetEntityGUIDs, Query.makeReturnTemplate(false, false), true,  creds);
				
				Iterator<Entity> it = targetEntities.iterator();
				while (it.hasNext()) {
					Entity e = it.next();
					List<Relation> rels = targetEntityGUIDsToRelations.get(e.getGUID());
					if (null != rels) {
						Iterator<Relation> itRels = rels.iterator();
						while (itRels.hasNext()) {
							Relation r = (Relation) itRels.next();
							String description = changesHandler.describeAddDelRelationChange("DEL REL", r);
							Change c = new Change(e,description);
							changesHandler.observeChangeForEntity(c, e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Must be called before doTransaction to take effect, since deleteRelationsForEntity reads the
	 * flag while it runs.
	 */
	public void setPermitNoOpRelationDeletions(boolean permitNoOpRelationDeletions) {
		this.permitNoOpRelationDeletions = permitNoOpRelationDeletions;
	}
	
}
