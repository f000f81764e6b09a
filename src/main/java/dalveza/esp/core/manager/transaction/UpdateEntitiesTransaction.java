/*
 * Validates a batch of entity updates, loads the stored versions, merges the requested relations
 * and attribute values into copies of them, and persists each copy while recording change events.
 * The constructor checks every input entity and groups its guid by entity-def name. doTransaction
 * then loads the stored entities group by group and, for each input, resolves relation defs,
 * applies attribute changes and calls updateEntity. ChangesHandler collects changes during the
 * loop and issues them once after it; AssetHandler prepares asset updates before the attribute
 * merge and verifies uploads at the end. The suppressRelationLoads flag decides whether relations
 * are loaded and is reset to false once doTransaction finishes.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AssetHandler;
import dalveza.esp.core.manager.handler.ChangesHandler;
import dalveza.esp.core.manager.handler.PermissionsHandler;
import dalveza.esp.core.manager.handler.UserGroupRoleHandler;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AttributeDefNotAssociatedWithEntityDefException;
import dalveza.esp.db.exception.IllegalAttributeDefException;
import dalveza.esp.db.exception.IllegalAttributeValueException;
import dalveza.esp.db.exception.IllegalOperationException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.IllegalRelationDefException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.ReadOnlyAttributeUpdateAttemptException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.db.exception.RelationUndefinedForTypesException;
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
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;

public class UpdateEntitiesTransaction {

	private Collection<Entity> entitiesToUpdate; // input data structure
	/**
	 * Filled by doubleCheckEntity and read by syncDataStructuresToDatabase, so each entity def is
	 * queried once with all of its input guids.
	 */
	private Map<String, Set<String>> entityDefNameToGuidsFromInput = new HashMap<String, Set<String>>();
	/**
	 * Filled during sync with the defs of the loaded entities and all their superclasses, keyed by
	 * def name.
	 */
	private Map<String, EntityDef> entDefNamesToEntDefs = new HashMap<String, EntityDef>();
	/**
	 * Stored entities keyed by guid; doTransaction edits and persists a copy built from each
	 * entry, not the entry itself.
	 */
	private Map<String, Entity> oldEntitiesMap = new HashMap<String, Entity>(); // output data structure
	/**
	 * Target entities that get an ADD REL change of their own; the map is emptied after each input
	 * entity so their changes are recorded only once.
	 */
	private Map<Entity, Relation> relationTargetEntities = new HashMap<Entity, Relation>(); // for storing the entities whose relation lists require updating
	/**
	 * Guids of all input entities, handed to getUpdateResults to select which results are
	 * returned.
	 */
	private Set<String> guidsForEntities = new HashSet<String>();
	private ChangesHandler changesHandler = new ChangesHandler();
	private AssetHandler assetHandler = new AssetHandler();
	private PersistorIF persistor;
	private Credentials creds;
	/**
	 * When true, sync loads the stored entities without their relations.
	 */
	private boolean suppressRelationLoads = false;


	/**
	 * An empty or null collection is rejected before any entity is checked; after that, the first
	 * entity that fails a check aborts construction, and duplicate guids collapse in the sets.
	 */
	public UpdateEntitiesTransaction(Credentials creds, Collection<Entity> entities) throws PersistenceException{
		this.creds = creds;
		this.persistor = PersistorFactory.getPersistor();
		this.entitiesToUpdate = entities;
		this.suppressRelationLoads = false;
		if (entitiesToUpdate == null || entitiesToUpdate.size() == 0) {
			throw new IllegalQuerySyntaxException("Entities to update can't be null or empty");
		}
		for (Entity entity: entitiesToUpdate) {
			doubleCheckEntity(entity);
			guidsForEntities.add(entity.getGUID());
		}
	}


	/**
	 * Rejects malformed input and, for relations whose def tracks audit data, stamps the adding
	 * user and time in place on the caller's Relation objects.
	 */
	private void doubleCheckEntity(Entity entity) throws UnknownEntityException, RequiredAttributeNotFoundException, IllegalAttributeDefException, IllegalQuerySyntaxException, IllegalAttributeValueException, ReadOnlyAttributeUpdateAttemptException, RelationDefUndefinedException, IllegalRelationDefException, PersistenceException {
		String guid = entity.getGUID();
		if (guid == null || !UUID.isValidUUID(guid)) {
			throw new UnknownEntityException("Entity guid must be non-null");
		}
		Set<String> guidsFromInput = this.entityDefNameToGuidsFromInput.get(entity.getEntityDef());
		if (null == guidsFromInput) {
			guidsFromInput = new HashSet<String>();
			this.entityDefNameToGuidsFromInput.put(entity.getEntityDef(), guidsFromInput);
		}
		guidsFromInput.add(guid);
		if (entity.getVersion() == null) {
			throw new RequiredAttributeNotFoundException("Entity version must be non-null");
		}
		Collection<Attribute> attrs = entity.getAttributesAsCollection();
		if (attrs != null && !attrs.isEmpty()) {
			for(Attribute attr: attrs) {
				// Null attributes are skipped rather than rejected.
				if (attr == null) {
					continue;
				}
				String attrName = attr.getName();
				if (attrName == null || attrName.equals("")) {
					throw new IllegalAttributeDefException("Attribute name must be non-null");
				}
				String attrVal = attr.getValue();
				if (attrVal == null) {
					throw new IllegalQuerySyntaxException("Attribute value must be non-null");
				}
				// A group name may not be set to an empty string.
				if ("esp.group.name".equals(attrName) && attrVal.equals("")) {
					throw new IllegalAttributeValueException();
				}
				// Both asset URL attributes are rejected even when the value sent is unchanged.
				if(attrName.equals("esp.asset.downloadURL")||attrName.equals("esp.asset.uploadURL")){	
					throw new ReadOnlyAttributeUpdateAttemptException(attrName + " cannot be updated");
				
				}
			}
		}
		Collection<Relation> relations = entity.getRelationsAsCollection();
		if (relations != null && !relations.isEmpty()) {
			// The user name and timestamp are fetched lazily, once per entity, so every audited
			// relation of one entity gets the same values.
			String userName = null;
			String nowString = null;
			for (Relation relation: relations) {
				String relName = relation.getName();
				if (relName == null || relName.equals("")) {
					throw new RelationDefUndefinedException("Relation name must be non-null");
				}
				if (relation.getTargetEntityGuid() == null) {
					throw new IllegalRelationDefException("Relation target guid must be non-null");
				}
				RelationDef rd = persistor.getDefsIF().getRelationDefForName(relName, true, null);
				if (rd.getTrackAuditData()) {
					CoreServiceLog.debug("Setting track-audit-data for relation "+relName);
					if (userName == null) {
						userName = creds.getValueForKey("credentials.esp.user.name");
					}
					if (nowString == null) {
						nowString = ISO8601.dateToString(new Date());
					}
					// Audit data is overwritten only when either field is missing; a relation that
					// already has both keeps them.
					if (null == relation.getAddedBy() || null == relation.getDateAdded()) {
						relation.setAddedBy(userName);
						relation.setDateAdded(nowString);
					}
				}
			}
		}
	}


	public Attribute[] doTransaction() throws PersistenceException {
		// Set when any user or group is touched, so the finally block invalidates the
		// user-in-group cache even if the update fails midway.
		boolean invalidateUserInGroupCache = false;
		try {
			// Must run first: oldEntitiesMap, read below, is only filled here.
			syncDataStructuresToDatabase();
			Collection<Entity> readyToUpdate = new ArrayList<Entity>();
			String defaultGroupGuid = null;
			PermissionsHandler permissionsHandler = new PermissionsHandler(this.creds);
			UserGroupRoleHandler.handleUserUpdates(entitiesToUpdate, persistor, creds);
			for (Entity entToUpdate: entitiesToUpdate) {
				if (UserGroupRoleHandler.isUser(persistor, entToUpdate, creds)) {
					UserGroupRoleHandler.validateExistingUser(entToUpdate);
					invalidateUserInGroupCache = true;
				}
				if (UserGroupRoleHandler.isGroup(persistor, entToUpdate, creds)) {
					invalidateUserInGroupCache = true;
				}
				Change change = buildChangeForUpdatedEntity(entToUpdate);
				// When the change type names a relation change it is not observed for the source
				// entity at the end of this iteration.
				boolean suppressSourceEntityChange = change != null && (change.getChangeType().equals("MOD REL")||change.getChangeType().startsWith("ADD REL")||change.getChangeType().startsWith("DEL REL"));
				Entity entityToUpdate = oldEntitiesMap.get(entToUpdate.getGUID());
				if (null == entityToUpdate) {
					throw new UnknownEntityException("Entity for guid "+entToUpdate.getGUID()+" not found");
				}
				// All edits go to this copy, which is what gets persisted.
				Entity copyOfEntityToUpdate = new Entity(entityToUpdate);
				Collection<Relation> relationsAlreadyPresent = copyOfEntityToUpdate.getRelationsAsCollection();
				Collection<Relation> relations = entToUpdate.getRelationsAsCollection();
				Collection<Relation> relationsToAdd = new HashSet<Relation>();
				if (relations != null && !relations.isEmpty()) {
					for (Relation relation: relations) {
						// Relations equal to one already stored are skipped, so resending existing
						// relations neither adds them again nor records a change.
						if (relationsAlreadyPresent != null && relationsAlreadyPresent.contains(relation)) {
							continue;
						}
						String relName = relation.getName();
						String targetGuid = relation.getTargetEntityGuid();
						RelationDef relDef = persistor.getDefsIF().getRelationDefForName(relName, true, creds);
						Entity targetEntity = persistor.getCommonQueriesIF().getEntityForGuid(relDef.getTargetEntityDefName(), targetGuid, Query.makeReturnTemplate(false, false), true, creds);
						// The target's own def plus all its superclasses, so a relation def whose
						// target is a supertype still matches; for a target of def B extending A,
						// a def targeting A is accepted.
						Set<EntityDef> superEntDefs = persistor.getDefsIF().findAllSuperclasses(targetEntity.getEntityDef(), creds);
						Set<String> superEntDefNames = new HashSet<String>();
						superEntDefNames.add(targetEntity.getEntityDef());
						for (EntityDef entDef : superEntDefs) {
							superEntDefNames.add(entDef.getName());
						}
						RelationDef relationDef = null;
						Collection<RelationDef> relationDefs = persistor.getCommonQueriesIF().getRelationDefsAsCollection(copyOfEntityToUpdate, creds );
						// The first relation def of the source with the requested name and a
						// target in that set wins.
						for(RelationDef tempPrd : relationDefs){
							if(tempPrd.getRelationName().equals(relName) && superEntDefNames.contains(tempPrd.getTargetEntityDefName())){
								relationDef = tempPrd;
								break;
							}
						}
						if (relationDef == null) {
							persistor.getDefsIF().getRelationDefForName(relName, true, creds);
							throw new RelationUndefinedForTypesException("Can't relate a "+ relName +" to a "+targetEntity.getEntityDef());
						}
						relation.setName(relationDef.getRelationName());
						relation.putSourceEntity(copyOfEntityToUpdate);
						relation.setTargetEntityGuid(targetEntity.getGUID());
						relationsToAdd.add(relation);
						// changeTarget gives the target entity its own ADD REL change below, while
						// changeSource records one for the source right away.
						if (relationDef.getChangeTarget()) {
							this.relationTargetEntities.put(targetEntity, relation);
						}
						if (relationDef.getChangeSource()) {
							changesHandler.observeChangeForEntity(new Change(copyOfEntityToUpdate,changesHandler.describeAddDelRelationChange("ADD REL", relation)), copyOfEntityToUpdate);
						}
					}
				}
				if(!suppressSourceEntityChange  && change != null){
					changesHandler.observeChangeForEntity(change, copyOfEntityToUpdate);
				}
				// Emits the collected target changes for this input entity and clears the map
				// before the next entity.
				if (relationTargetEntities != null || relationTargetEntities.size() != 0) {
					for (Entity targetEntity: relationTargetEntities.keySet()) {
						Relation rel = relationTargetEntities.get(targetEntity);
						String description = changesHandler.describeAddDelRelationChange("ADD REL", rel);
						Change targetChange = new Change(targetEntity, description);
						changesHandler.observeChangeForEntity(targetChange, targetEntity);
					}
					relationTargetEntities.clear();
				}
				if (relationsToAdd != null && relationsToAdd.size() > 0) {
					for (Relation relationToAdd: relationsToAdd) {
						String relName = relationToAdd.getName();
						Collection<Relation> rels = copyOfEntityToUpdate.getRelationsByDefName(relName);
						// When exactly one relation of this name already exists and the def's
						// target degree is "1", it is removed so the new one replaces it; with two
						// or more existing, nothing is removed.
						if (null != rels && rels.size() == 1) {
							RelationDef relDef = persistor.getDefsIF().getRelationDefForName(relName, true, creds);
							String targetDegree = relDef.getTargetDegree();
							if (targetDegree.equals("1")) {
								copyOfEntityToUpdate.removeRelationsWithName(relName);
							}
						}
						copyOfEntityToUpdate.addRelation(relationToAdd);
					}
				}
				// Compares the stored version with the version the caller sent, after relations
				// are merged and before any attribute is applied.
				copyOfEntityToUpdate.checkVersion(entToUpdate.getVersion());
				// The returned flag is used after the attribute merge to mark the asset's file
				// status as available.
				boolean flagUpdatingAssetWithFuid = assetHandler.prepareAssetForUpdate(entToUpdate, copyOfEntityToUpdate);

				Collection<Attribute> attrsToUpdate = entToUpdate.getAttributesAsCollection();
				if (attrsToUpdate != null && attrsToUpdate.size() != 0) {
					for (Attribute attributeToUpdate: attrsToUpdate) {
						String attrName = attributeToUpdate.getName();
						String attrValue = attributeToUpdate.getValue();
						persistor.getDefsIF().getEntityDefForName(entityToUpdate.getEntityDef(), false/*attrsOnly*/, true/*withAttrDefs*/, creds);
						// Throws when the attribute is not declared on the entity's def or one of
						// its superclasses, so an unknown attribute aborts the transaction.
						AttributeDef pad = this.attrDefForNameAndEntDefName(attrName, copyOfEntityToUpdate.getEntityDef());
						// The default group guid is looked up at most once per transaction.
						if (null == defaultGroupGuid) {
							defaultGroupGuid = persistor.getPermissionsQueriesIF().getGuidForGroupName("esp.default.all-users", creds);
						}
						// The name of the default group, or of the group with this fixed guid, may
						// not be changed.
						if (entToUpdate.getGUID().equals(defaultGroupGuid) || entToUpdate.getGUID().equals("55BD3AC3-CEC6-4635-B799-2B4C176392E1")) {
							if (attrName.equals("esp.group.name")) {
								throw new IllegalOperationException("Can't update the default group name");
							}
						}
						Attribute tmpAttributeToUpdate = copyOfEntityToUpdate.getAttribute(attrName);
						// A missing attribute is added under the def's name even if read-only; an
						// existing read-only one may only be resent unchanged, and other changed
						// values are set, with IllegalArgumentException rethrown as
						// IllegalAttributeValueException.
						if (null == tmpAttributeToUpdate) {
							copyOfEntityToUpdate.addAttribute(new Attribute(pad.getName(), attrValue));
						}
						else if (pad.isReadOnly() && !tmpAttributeToUpdate.equals(attributeToUpdate)) {
							throw new ReadOnlyAttributeUpdateAttemptException("Can't update the read-only Attribute " + pad.getName());
						}
						else if (!tmpAttributeToUpdate.equals(attributeToUpdate)){
							try {
								tmpAttributeToUpdate.setValue(attrValue);
							} catch(IllegalArgumentException e ){
								throw new IllegalAttributeValueException(e);
							}
						}
					}
				}
				// Forces the file status to "available", creating the attribute from the esp.asset
				// def when the copy lacks it.
				if (flagUpdatingAssetWithFuid) { // set filestatus=avail
					persistor.getDefsIF().getEntityDefForName(entToUpdate.getEntityDef(), false/*attrsOnly*/, true/*withAttrDefs*/, creds);
					AttributeDef fileStatusDef = this.attrDefForNameAndEntDefName("esp.asset.filestatus", "esp.asset");
					Attribute avail = copyOfEntityToUpdate.getAttribute("esp.asset.filestatus");
					if (null == avail) {
						avail = new Attribute();
						avail.setName(fileStatusDef.getName());
						copyOfEntityToUpdate.addAttribute(avail);
					}
					avail.setValue("available");
				}
				permissionsHandler.processChangingPermsetAttributes(copyOfEntityToUpdate, entToUpdate);
				readyToUpdate.add(copyOfEntityToUpdate);
				// Each entity is written inside the loop, so entities before a failing one have
				// already gone to updateEntity.
				persistor.getCrudIF().updateEntity(copyOfEntityToUpdate, true, creds);
			}
			// Changes and version bumps are issued only after every entity has been updated.
			changesHandler.issueChangesAndVersionBumps(persistor, true, creds);
			assetHandler.verifyUploads();
			return this.changesHandler.getUpdateResults(this.guidsForEntities);
		} catch (NumberFormatException fmtEx) {
			throw new IllegalAttributeValueException("bad number format", fmtEx);
		} catch (IllegalArgumentException argEx) {
			throw new IllegalAttributeValueException("bad value", argEx);
		} finally {
			// The flag is reset whether the transaction succeeds or fails, so it lasts for a
			// single run.
			this.setSuppressRelationLoads(false);
			if (invalidateUserInGroupCache) {
				CacheManagerFactory.getInstance().get("db.UserInGroup").invalidate();
			}
		}
	}

	/**
	 * Asset post-processing is kept out of doTransaction and runs only when a caller invokes it.
	 */
	protected void doPostTransactionProcessing() throws PersistenceException {
		assetHandler.doAssetPostProcessing();
	}


	/**
	 * Syncs up data structures of this transaction to their corresponding structures from db.
	 */
	private void syncDataStructuresToDatabase() throws HibernateException, PersistenceException{
		// Runs one query per entity-def group; guids with no stored entity are simply absent from
		// oldEntitiesMap, which doTransaction reports as UnknownEntityException.
		Set<EntityDef> peds = null;
		Set<Entity> uniqueEntsFromDb = null;
		for (String entityDefName: entityDefNameToGuidsFromInput.keySet()) {
			Set<String> guidsFromInput = entityDefNameToGuidsFromInput.get(entityDefName);
			// Read here, so setSuppressRelationLoads must be called before doTransaction to have
			// any effect.
			boolean fetchRelations = !this.isSuppressRelationLoads();
			uniqueEntsFromDb = persistor.getCommonQueriesIF().getEntitiesForGuids(entityDefName, guidsFromInput, Query.makeReturnTemplate(true, fetchRelations), /*assignPermissions*/true, creds);
			Set<String> entDefNames = new HashSet<String>();
			for (Entity entity: uniqueEntsFromDb) {
				String guid = entity.getGUID();
				oldEntitiesMap.put(guid, entity);
				entDefNames.add(entity.getEntityDef());
			}
			peds = persistor.getDefsIF().getEntityDefsForNames(entDefNames, true/*includeSuperClasses*/, true, creds);
			Iterator<EntityDef> pedIter = peds.iterator();
			while (pedIter.hasNext()) {
				EntityDef pEd = pedIter.next();
				entDefNamesToEntDefs.put(pEd.getName(), pEd);
			}
		} // end "for (String entityDefName: entityDefNameToGuidsFromInput.keySet())" loop
	}

	/**
	 * Finds the database AttributeDef for the given arguments.
	 * @param attrDefName The name of the attribute definition
	 * @param entDefName The name of the entity definition
	 * @return The desired AttributeDef
	 * @throws AttributeDefNotAssociatedWithEntityDefException If the attrDefName/entDefName arguments don't match up properly
	 */
	private AttributeDef attrDefForNameAndEntDefName(String attrDefName, String entDefName) throws PersistenceException{
		// Accepts the attribute when the def declaring it is the given def or one of its
		// superclasses; an attribute declared on esp.asset is accepted for any def whose
		// superclasses include esp.asset.
		AttributeDef ad = persistor.getDefsIF().getAttributeDefForName(attrDefName, true/*caching*/, creds);
		EntityDef ed = persistor.getDefsIF().getEntityDefForAttributeDefName(attrDefName, true/*fillInSuperclassAttrs*/, creds);
		String edName = ed.getName();
		if (edName.equals(entDefName)) {
			return ad;
		}
		Set<EntityDef> eds = persistor.getDefsIF().findAllSuperclasses(entDefName, creds);
		for (EntityDef tempEd : eds) {
			if (tempEd.getName().equals(edName)) {
				return ad;
			}
		}
		throw new AttributeDefNotAssociatedWithEntityDefException("The attributeDef "+attrDefName + " not associated with EntityDef " + entDefName);
	}


	/**
	 * Returns null when the input carries no attributes, so relation-only updates produce no
	 * source change here; otherwise the change is built on the stored entity, with "MOD" when the
	 * input has a relations collection and a coalesced "MOD ATTR" when it has none.
	 */
	private Change buildChangeForUpdatedEntity(Entity entity) {
		Collection<Attribute> attrs = entity.getAttributesAsCollection();
		String operation = null;
		Change change;
		if (attrs == null || attrs.isEmpty()) {
			return null;
		}
		if (null != entity.getRelationsAsCollection()) {
			operation = "MOD";
		} else {
			operation = changesHandler.coalesceType(operation, "MOD ATTR");
		}
		change = new Change(this.oldEntitiesMap.get(entity.getGUID()), operation);
		return change;
	}

	public boolean isSuppressRelationLoads() {
		return suppressRelationLoads;
	}

	/**
	 * doTransaction resets this to false in its finally block, so it must be set again before each
	 * run.
	 */
	public void setSuppressRelationLoads(boolean suppressRelationLoads) {
		this.suppressRelationLoads = suppressRelationLoads;
	}

}
