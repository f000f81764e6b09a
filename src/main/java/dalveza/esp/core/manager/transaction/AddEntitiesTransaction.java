/*
 * Creates a batch of new entities. The constructor checks each input entity's type, attribute
 * names and relation names, fills null attribute values with empty strings, and stamps audit data
 * on tracked relations. It also records each entity def and each relation target GUID per target
 * type, and gives each entity version 0 and a fresh GUID. doTransaction then loads the entity defs
 * and relation targets in bulk. For each entity it checks attributes and relations against the
 * entity's def, saves the entity, puts new users into the default group and records changes, which
 * are all issued together at the end. The user-in-group cache is invalidated whenever a user or
 * group was saved, even if a later step fails.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.ChangesHandler;
import dalveza.esp.core.manager.handler.PermissionsHandler;
import dalveza.esp.core.manager.handler.UserGroupRoleHandler;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.IllegalAttributeDefException;
import dalveza.esp.db.exception.IllegalAttributeValueException;
import dalveza.esp.db.exception.IllegalEntityDefException;
import dalveza.esp.db.exception.PersistenceException;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddEntitiesTransaction extends EspTransaction {
	    /**
	     * Kept by reference; the constructor changes these entities in place (attribute values,
	     * relation audit fields, version and GUID) before doTransaction uses them.
	     */
	    private Collection<Entity> inputEntities;

    	/** All of the entity def names of input entities. */ 
        private Set<String> entityDefsFromInput = new HashSet<String>();

        /** Stores the target entity guids from input relations, keyed by the entity def name that's the target of each relation. */
        private Map<String, Set<String>> entityDefNameToRelationTargetGuidsFromInput = new HashMap<String, Set<String>>();
        
        /** The target entities of input relations whose relation def changes the target. */
        private Set<Entity> relationTargetEntities = new HashSet<Entity>();
        
        /** Relation target entities read from the database, keyed by GUID. */
        private Map<String, Entity> targetEntitiesFromDatabase = new HashMap<String, Entity>();
        
        /** The entity defs for all types for all entities. An entity def name is used as the key. */
        private Map<String, EntityDef> entityDefsFromDatabase = new HashMap<String, EntityDef>();

        /** All FUID values within the input entities. */
        private Set<String> fuids = new HashSet<String>();
        
        /**
         * Holds the ADD changes for saved entities and the ADD REL changes for relation targets
         * until doTransaction issues them all at once.
         */
        private ChangesHandler changesHandler = new ChangesHandler();

    public AddEntitiesTransaction(PersistorIF persistor, Collection<Entity> entities,
            Credentials creds) throws PersistenceException {
        super(persistor, creds);
        if (entities == null) {
            throw new IllegalArgumentException("entities input param is null");
        }
        if (entities.size() == 0) {
            throw new IllegalArgumentException("entities input param is empty");
        }
        inputEntities = entities;
        
            // Inventory the values of all fuids we're going to receive,
            // validate entity attrs and relations, and assign each entity
            // an initial version and a new GUID.
            for (Entity inputEntity : inputEntities) {
                Attribute fuid = inputEntity.getAttribute("esp.asset.fuid");
                if (fuid != null) {
                    fuids.add(fuid.getValue());
                }
                String edName = inputEntity.getEntityDef();
                // An entity with no type name fails the whole batch before anything is saved.
                if (edName == null || edName.equals("")) {
                    throw new IllegalEntityDefException();
                }
                entityDefsFromInput.add(edName);
                Collection<Attribute> attrs = inputEntity.getAttributesAsCollection();
                if (attrs != null) {
                    for (Attribute attr : attrs) {
                        String attrName = attr.getName();
                        String attrValue = attr.getValue();
                        // A null value becomes an empty string, but attrValue still holds the
                        // null, so the group-name check below rejects both a null and an empty
                        // group name.
                        if (attrValue == null) {
                            attr.setValue("");
                        }
                        if (attrName == null || attrName.equals("")) {
                            throw new IllegalAttributeDefException();
                        }
                        
                        // Group names must not be empty.
                        if ("esp.group.name".equals(attrName) && (attrValue == null || attrValue.equals("")))
                            throw new IllegalAttributeValueException();
                    }
                 }
                Collection<Relation> rels = inputEntity.getRelationsAsCollection();
                if (rels != null) {
                    String userName = null;
                    String nowString = null;
                    for (Relation rel: rels) {
                        String relName = rel.getName();
                        if (relName == null || relName.equals("")) {                            
                            throw new RelationDefUndefinedException();
                        }
                        String targetGuid = rel.getTargetEntityGuid();
                        if (targetGuid == null) {
                            throw new UnknownEntityException();
                        }
                        // This lookup is used here only to read the relation def's audit flag and
                        // target type; whether the relation is allowed for this entity's type is
                        // checked later in processRelations.
                        RelationDef rd = persistor.getDefsIF().getRelationDefForName(
                                relName, true, null
                        );
                        if (rd.getTrackAuditData()) {
                            CoreServiceLog.debug(
                                "Setting track-audit-data for relation " + relName
                            );
                            // The user name and timestamp are computed lazily once per entity, so
                            // every tracked relation of that entity gets the same added-by and
                            // date-added values.
                            if (userName == null) {
                                userName = creds.getValueForKey(
                                    "credentials.esp.user.name"
                                );
                            }
                            if (nowString == null) {
                                nowString = ISO8601.dateToString(new Date());
                            }
                            rel.setAddedBy(userName);
                            rel.setDateAdded(nowString);
                        }
                        // Target GUIDs are grouped by the relation def's target type so that
                        // doTransaction can fetch each type's targets in one query; for example,
                        // relations to GUIDs g1 and g2 of type T give the entry T -> {g1, g2}.
                        Set<String> relationTargetGuidsFromInput =
                            entityDefNameToRelationTargetGuidsFromInput.get(
                                rd.getTargetEntityDefName()
                            );
                        if (null == relationTargetGuidsFromInput) {
                            relationTargetGuidsFromInput = new HashSet<String>();
                            entityDefNameToRelationTargetGuidsFromInput.put(
                                rd.getTargetEntityDefName(),
                                relationTargetGuidsFromInput
                            );
                        }
                        relationTargetGuidsFromInput.add(targetGuid);
                    }
                }
                // Version 0 and a new GUID are set on every input, so any GUID the entity already
                // carried is overwritten.
                inputEntity.setVersion(new Integer(0));
                // Generate a GUID.
                inputEntity.setGUID(new UUID().toString());
            }
    }
         
    public Collection<Entity> doTransaction() throws PersistenceException {
    	List<Entity> returnList = new ArrayList<Entity>();

        boolean invalidateUserInGroupCache = false;
    	try {
            Set<EntityDef> entDefsFromDb = persistor.getDefsIF().getEntityDefsForNames(this.entityDefsFromInput, true, true, creds);
		
            for (EntityDef ed : entDefsFromDb) {
				this.entityDefsFromDatabase.put(ed.getName(), ed);
			}
            
            // Look up all of the target entities of the input relations.
            for (String entityDefName : this.entityDefNameToRelationTargetGuidsFromInput.keySet()) {
            	// Targets are loaded with one query per target type and indexed by GUID for
            	// processRelations; a GUID with no stored entity simply gets no entry.
            	Set<String> relationTargetGuidsFromInput = this.entityDefNameToRelationTargetGuidsFromInput.get(entityDefName);
            	Set<Entity> targetEntities = this.persistor.getCommonQueriesIF().getEntitiesForGuids(
            			entityDefName, relationTargetGuidsFromInput, Query.makeReturnTemplate(false, false), true, 
            			this.creds
            		);
            	for (Entity e : targetEntities) {
            		this.targetEntitiesFromDatabase.put(e.getGUID(), e);
            	}
            }
            
            
	    	// Entities are checked and saved one at a time in input order. An exception stops the
	    	// loop, and the changes gathered so far are then never issued, because that step comes
	    	// only after the loop.
	    	for (Entity entityToAdd : this.inputEntities) {
		        processAttributes(entityToAdd);
		        processRelations(entityToAdd);

		        PermissionsHandler permissionsHandler = new PermissionsHandler(creds);
		        permissionsHandler.processChangingPermsetAttributes(null, entityToAdd);		        
		        Entity entityAddedToDb = persistor.getCrudIF().createEntity(entityToAdd, creds);
		
		    	returnList.add(entityAddedToDb);

                // User checks run on the saved entity, so shortname validation happens after
                // createEntity. A user without a shortname raises IllegalArgumentException, which
                // the catch below reports as IllegalAttributeValueException.
                if (UserGroupRoleHandler.isUser(persistor, entityAddedToDb, creds)) {
                    // Ensure it has a valid shortname.
                    UserGroupRoleHandler.validateNewUser(entityAddedToDb);
                    
                    // Add it to the default group.
                    addUserToDefaultGroup(entityAddedToDb);
                    
                    // Make a note that we need to invalidate the user-in-group cache when we're done with this transaction.
                    invalidateUserInGroupCache = true;
                }                        

                if (UserGroupRoleHandler.isGroup(persistor, entityAddedToDb, creds)) {

                    // Make a note that we need to invalidate the user-in-group cache when we're done with this transaction.
                    invalidateUserInGroupCache = true;
                }

		        Change change = new Change(entityAddedToDb, "ADD");
                this.changesHandler.observeChangeForEntity(change, entityAddedToDb);
                
                // Flush the session after each added entity.
                persistor.getSessionIF().flushCurrentSession();
            }
	    	// Issues every ADD and ADD REL change collected above in one call, after all entities
	    	// are saved.
	    	this.changesHandler.issueChangesAndVersionBumps(persistor, true, creds);
    	}
		catch (NumberFormatException fmtEx) {
			// NumberFormatException must be caught before IllegalArgumentException because it is a
			// subclass of it; both are reported as IllegalAttributeValueException.
			throw new IllegalAttributeValueException("bad number format", fmtEx);
		}
		catch (IllegalArgumentException argEx) {
			throw new IllegalAttributeValueException("bad value", argEx);
		}
        finally {
            // Runs on success and on failure alike, so if a user or group was saved before a later
            // error, the cached user-in-group data is still cleared.
            if (invalidateUserInGroupCache) {
                CacheManagerFactory.getInstance().get("db.UserInGroup").invalidate();
            }
        }
		
        return returnList;
    }
    

    /**
     * Rejects any attribute whose name matches no attribute def of the entity's type, using a
     * linear search, and then checks the required attributes. If the def lists no attribute defs,
     * every attribute the entity carries is rejected.
     */
    private void processAttributes(Entity entity)
    throws AttributeDefUndefinedException, RequiredAttributeNotFoundException, PersistenceException {
        
    	EntityDef ed = persistor.getDefsIF().getEntityDefForName(entity.getEntityDef(), true, true, creds);

        Collection<Attribute> attrs = entity.getAttributesAsCollection();
        if (attrs != null) {
            for (Attribute attr : attrs) {
                AttributeDef foundAd = null;                
                if (ed.getAttributeDefs() != null) {
	                for (AttributeDef ad : ed.getAttributeDefs()) {
	                    if (ad.getName().equals(attr.getName())) {
	                        foundAd = ad;
	                        break;
	                    }
	                }
                }
                if (null == foundAd) {
                    throw new AttributeDefUndefinedException(
                            "Attribute def '" + attr.getName() +
                            "' not found in entity def '" + ed.getName() + "'"
                    );
                }
            }
        }
        assertAllRequiredAttributesPresent(entity, ed);
    }
 
    /**
     * Each relation must be defined on the entity's own def. Relations whose def changes the
     * target also queue an ADD REL change on the target entity that doTransaction loaded earlier.
     */
    private void processRelations(Entity entity)
    throws PersistenceException, RelationDefUndefinedException, RelationUndefinedForTypesException, UnknownEntityException {
    	
        EntityDef ed = persistor.getDefsIF().getEntityDefForName(entity.getEntityDef(), true, true, creds);

        Collection<Relation> rels = entity.getRelationsAsCollection();
        if (rels != null) {
            for (Relation rel: rels) {
                String relName = rel.getName();
                RelationDef relationDef = ed.getRelationDefForName(relName);
                if (relationDef == null) {
                    // The global lookup runs before the throw, so if it raises its own exception,
                    // that exception reaches the caller in place of
                    // RelationUndefinedForTypesException.
                    persistor.getDefsIF().getRelationDefForName(
                        relName, true, creds
                    );
                    throw new RelationUndefinedForTypesException();
                }
                if (relationDef.getChangeTarget()) {
                    Entity targetEntity =
                    	this.targetEntitiesFromDatabase.get(rel.getTargetEntityGuid());
                    this.relationTargetEntities.add(targetEntity);
                    // Add an 'ADD REL' change for the target entity that's
                    // in the relation.
                    String changeDescription =
                    	this.changesHandler.describeAddDelRelationChange("ADD REL", rel);
                    Change targetChange = new Change(targetEntity, changeDescription);
                    this.changesHandler.observeChangeForEntity(targetChange, targetEntity);
                }
            }
        }
    }
             
    /**
     * Only presence is checked, so a required attribute with an empty value passes, including a
     * null value that the constructor turned into an empty string.
     */
    private void assertAllRequiredAttributesPresent(Entity entity, EntityDef ed ) throws RequiredAttributeNotFoundException {
    	
         Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
         if (null != ads) {
        	 for (AttributeDef ad : ads) {
        		 if (ad.isRequired()) {
        			 Attribute attr = entity.getAttribute(ad.getName());
        			 if (attr == null) {
        				 throw new RequiredAttributeNotFoundException(ad.getName());
        			 }
        		 }
        	 }
         }
    }
	 
    /**
     * Puts the user into the default group by saving an updated copy of the group that has a new
     * esp.group.user relation pointing at the user's GUID. The copy's version is bumped before
     * updateEntity is called.
     */
    private void addUserToDefaultGroup(Entity entity)
    throws PersistenceException {
        Entity defaultGroup = persistor.getPermissionsQueriesIF().getDefaultGroup(
        		Query.makeReturnTemplate(true, true), creds
        	);
        Entity copyOfDefaultGroup = new Entity(defaultGroup);

        Relation relation = new Relation();
        relation.setName("esp.group.user");
        relation.setTargetEntityGuid(entity.getGUID());

        relation.putSourceEntity(copyOfDefaultGroup);
            copyOfDefaultGroup.addRelation(relation);

        copyOfDefaultGroup.bumpVersion();
        persistor.getCrudIF().updateEntity(copyOfDefaultGroup, true, creds);
    }
}
