/*
 * EntityManager sits between callers and the persistence layer. Most public operations first
 * verify credentials through the persistor's utils, then, unless the instance was built as
 * trusted, ask an AclManager whether the action is allowed, and then hand the work to a
 * transaction object or to the persistor's query and CRUD interfaces. InternalDatabaseException is
 * generally rewrapped as InternalServerException, and a finally block logs the elapsed
 * milliseconds at debug level. Assets follow a two-phase flow: prepareToAddAssets marks existing
 * assets "uploading" and obtains upload URLs, abortAddAssets undoes that and resets them to
 * "available", and createAssetsWithData chains preparation, file upload and addEntities, aborting
 * the prepared assets if any step fails. An optional static QueryResultFilter, looked up once at
 * class load, can rewrite return templates and filter query results.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.transaction.AddEntitiesTransaction;
import dalveza.esp.core.manager.transaction.DeleteAttributesFromEntitiesTransaction;
import dalveza.esp.core.manager.transaction.DeleteEntitiesTransaction;
import dalveza.esp.core.manager.transaction.GetCascadedPermissionSetTransaction;
import dalveza.esp.core.manager.transaction.UpdateEntitiesTransaction;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.RepositoryTransactionData;
import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.util.Base64;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AssetAlreadyBeingModifiedException;
import dalveza.esp.db.exception.EntityNotAssetException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.MockFileVerificationFailedException;
import dalveza.esp.db.exception.MockPersistenceRepositoryException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.FileVerificationFailedException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds one persistor and one AssetHandler, and its isTrusted flag, fixed at
 * construction, decides whether access-control checks run.
 */
public class EntityManager {
    /**
     * All credential checks, queries and CRUD calls go through this persistor. It comes either
     * from PersistorFactory or from the caller, and no method checks it for null before use.
     */
    private PersistorIF persistor;

    /**
     * Only abortAddAssets uses this instance, registering each entity with
     * preProcessAbortAddAssets before calling abortAssetAddition. The other asset steps call
     * static AssetHandler methods instead.
     */
    private AssetHandler assetHandler;

    /**
     * When true, AclManager checks are skipped in most operations. Credential verification still
     * runs in most of them, but the deleteEntities overloads skip it too.
     */
    private boolean isTrusted = false;

    /**
     * This filter is shared by every instance. It stays null when the lookup throws or yields
     * nothing, and every use below checks for null first, so queries then run unfiltered.
     */
    private static QueryResultFilter queryResultFilter;

    static {
        queryResultFilter = null;
        // Any exception from the lookup is swallowed, so class loading never fails because of it
        // and queryResultFilter simply stays null.
        try {
            // optional product-specific filter implementation
            queryResultFilter = (QueryResultFilter) ProductImplLookup
                    .getInstance(ProductImplLookup.ImplObjectID.QUERY_RESULT_FILTER);
        } catch (Exception e) {
        }
        if (null == queryResultFilter) {
        }
    }

    /**
     * Exposes the persistor so callers can reuse the same instance this manager works with.
     */
    public PersistorIF getPersistor() {
        return persistor;
    }

    /**
     * Obtains the persistor the factory returns for HIBERNATE_PERSISTOR and creates a fresh
     * AssetHandler for abort bookkeeping.
     */
    public EntityManager(boolean isTrusted) {
        this.isTrusted = isTrusted;
        persistor = PersistorFactory
                .getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);

        assetHandler = new AssetHandler();
    }

    /**
     * The no-argument form is untrusted, so ACL checks apply.
     */
    public EntityManager() {
        this(false);
    }

    /**
     * Lets the caller supply the persistor, for example to share one across managers. A null
     * persistor would surface as a NullPointerException on the first call that uses it.
     */
    public EntityManager(PersistorIF persistor, boolean isTrusted) {
        this.persistor = persistor;
        this.isTrusted = isTrusted;

        assetHandler = new AssetHandler();
    }

    /**
     * Adds a batch of entities and returns whatever AddEntitiesTransaction.doTransaction returns.
     * Credentials are checked first, then, for untrusted callers, action 5 is checked per entity.
     * Asset pre-processing runs before the transaction, and strictAssetValidation is passed
     * through unchanged.
     */
    public Collection<Entity> addEntities(Collection<Entity> entities,
            Credentials creds, boolean strictAssetValidation)
            throws EspException {

        // Unlike deleteEntities, verification here runs even for trusted instances.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        boolean invalidateAclCache = false;

        if (!isTrusted) {
            AclManager aclManager = new AclManager(creds);
            for (Entity entity : entities) {
                // The check is all-or-nothing. The first entity that is refused aborts the whole
                // batch before any pre-processing or write happens.
                if (!aclManager.isActionAllowed(5, entity)) {
                    throw new InsufficientPrivilegesException(
                            "Activity forbidden by Access Controls");
                }
            }
        }

        // The start time is taken before the try so the finally block can always compute the
        // elapsed time, even when the transaction throws.
        Date managerStartDate = new Date();
        try {
            // Asset pre-processing must be done before AddEntitiesTransaction
            AssetHandler.preProcessAddAssets(entities,
                    strictAssetValidation);

            AddEntitiesTransaction tx = new AddEntitiesTransaction(persistor,
                    entities, creds);
            return tx.doTransaction();
        } catch (InternalDatabaseException e) {
            // Database-level failures are rewrapped as InternalServerException, while any other
            // EspException is rethrown unchanged.
            throw new InternalServerException(e);
        } catch (EspException espEx) {
            throw espEx;
        } finally {
            if (invalidateAclCache) {
                CacheManagerFactory.getInstance().invalidateFamily("acl");
            }
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Add Entities manager layer time: "
                    + managerTime + " msecs.");
        }
    }

    /**
     * Wraps the single entity in a list and delegates to addEntities. It returns the added entity
     * only when exactly one result comes back, so a null result, an empty one, or two or more
     * results all yield null.
     */
    public Entity addEntity(Entity ent, Credentials creds,
            boolean strictAssetValidation) throws EspException {
        Entity addedEntity = null;
        Collection<Entity> param = new ArrayList<Entity>();
        Collection<Entity> results = null;        
        param.add(ent);
        results = addEntities(param, creds, strictAssetValidation);
        
        if (null != results && results.size() == 1) {
            addedEntity = results.iterator().next();
        }
        return addedEntity;
    }

    /**
     * Deletes the given entities.
     * 
     * @param entities
     * @param creds
     * @throws EspException
     */
    public void deleteEntities(Collection<Entity> entities, Credentials creds)
            throws EspException {
        // Verify creds and acl's unless trusted
        if (!isTrusted) {
            // Verification sits inside the trust check, so trusted instances skip both the
            // credential check and the ACL check here.
            persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

            AclManager aclManager = new AclManager(creds);
            // The ACL is evaluated against entities reloaded from the database by GUID, not
            // against the caller's objects, so callers may pass bare GUIDs. That helper throws
            // UnknownEntityException for an empty list or a null GUID, so such input fails before
            // any delete.
            Collection<Entity> aclEntities = getEnforceableEntities(entities,
                    creds);
            // Action 6 is checked once over the whole reloaded collection rather than per entity.
            if (!aclManager.isActionAllowed(6, aclEntities)) {
                throw new InsufficientPrivilegesException(
                        "Activity forbidden by Access Controls");
            }
        }

        Date managerStartDate = new Date();
        try {
            // Do the delete
            DeleteEntitiesTransaction deleteEntitiesTransaction = new DeleteEntitiesTransaction(
                    creds, entities);
            deleteEntitiesTransaction.doDatabaseTransaction();
        } catch (InternalDatabaseException e) {
            // Only InternalDatabaseException is rewrapped. Other exceptions from the transaction
            // propagate as they are.
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Delete Entities manager layer time: "
                    + managerTime + " msecs.");
        }      
    }

    /**
     * Deletes the given entities.
     * @param entities The list of entities to delete
     * @param creds The credentials of the caller
     * @param emitChanges Whether the deletion should respect the changeTracker
     * @throws EspException An internal error occurred
     */
    public void deleteEntities(Collection<Entity> entities, Credentials creds, boolean emitChanges) throws EspException {
        // verify creds and acl's unless trusted
        if (!isTrusted) {
            persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
            AclManager aclManager = new AclManager(creds);
            Collection<Entity> aclEntities = getEnforceableEntities(entities, creds);
            if(!aclManager.isActionAllowed(6, aclEntities)) {
                throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
            }
        }

        Date managerStartDate = new Date();
        try {
            // Do the delete
            DeleteEntitiesTransaction deleteEntitiesTransaction = new DeleteEntitiesTransaction(
                creds, entities);
            // The flag must be set before doDatabaseTransaction runs. Apart from this call, the
            // method matches the two-argument overload, which leaves the transaction's default in
            // place.
            deleteEntitiesTransaction.setEmitChanges(emitChanges);
            deleteEntitiesTransaction.doDatabaseTransaction();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Delete Entities manager layer time: "
                    + managerTime + " msecs.");
        }      
    }

    /**
     * Get a list of enforceable entities. This function will get the full entity set for the given entities' guids. 
     * @param entities The entities whose guids are retrieved
     * @param creds The credentials used for the query
     * @return The list of queried entities
     * @throws UnknownEntityException
     *             if the list is empty, a guid is null or the entity was not in the DB
     * @throws InternalServerException
     *             if the query failed otherwise
     */
    private Collection<Entity> getEnforceableEntities(
            Collection<Entity> entities, Credentials creds)
            throws PersistenceException, InternalServerException {
        // An empty or null list is rejected rather than returning an empty set, so callers never
        // run an ACL check over nothing.
        if (null == entities || entities.size() == 0) {
            throw new UnknownEntityException("Entity list was null or empty");
        }
        // GUIDs are grouped by entity definition name so the database is queried once per
        // definition. For example, entities (a,g1), (a,g2), (a,g1) and (b,g3) give {a:[g1,g2],
        // b:[g3]}, which means two queries, with the duplicate g1 collapsed by the set.
        Map<String, Set<String>> entityDefNameToGUIDs = new HashMap<String, Set<String>>();
        for (Entity entity : entities) {
            // A null GUID is rejected before grouping, because it could not be looked up.
            if (null == entity.getGUID()) {
                throw new UnknownEntityException("guid was null");
            }
            Set<String> guids = entityDefNameToGUIDs.get(entity.getEntityDef());
            if (null == guids) {
                guids = new HashSet<String>();
                entityDefNameToGUIDs.put(entity.getEntityDef(), guids);
            }
            guids.add(entity.getGUID());
        }

        // Query no attributes and all relations
        Entity returnTemplate = new Entity();
        Relation allRelations = new Relation();
        allRelations.setName("*");
        // An empty attribute array combined with a relation named "*" asks for relations only,
        // keeping the reload light while still giving the ACL check what it needs.
        returnTemplate.setAttributes(new Attribute[0]);
        returnTemplate.setRelations(new Relation[] { allRelations });

        // A HashSet merges the results of the per-definition queries into one collection.
        HashSet<Entity> enforceableEntities = new HashSet<Entity>();
        try {
            for (String entityDefName : entityDefNameToGUIDs.keySet()) {
                Set<Entity> entitiesForEntityDefName = persistor
                        .getCommonQueriesIF().getEntitiesForGuids(entityDefName,
                                entityDefNameToGUIDs.get(entityDefName),
                                returnTemplate, true, creds);
                enforceableEntities.addAll(entitiesForEntityDefName);
            }
            return enforceableEntities;
        } catch (UnknownEntityException e) {
            throw e;
        } catch (EspException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Defaults permitNoOpRelationDeletions to true.
     */
    public Attribute[] deleteAttributesFromEntities(Collection<Entity> entities,
            Credentials creds) throws EspException {
        return deleteAttributesFromEntities(entities, creds, true);
    }

    public Attribute[] deleteAttributesFromEntities(Collection<Entity> entities,
            Credentials creds, boolean permitNoOpRelationDeletions)
            throws EspException {
        // Credentials are verified before the trust check, so trusted instances are still
        // verified.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        if (!isTrusted) {
            AclManager aclManager = new AclManager(creds);
            for (Entity entity : entities) {
                // Action 8 is checked only for entities that carry attributes to delete, and
                // action 11 only for entities that carry relations. An entity with neither passes
                // without any check.
                if ((null != entity.getAttributes())
                        && (entity.getAttributes().length > 0)
                        && !aclManager.isActionAllowed(8, entity)) {
                    throw new InsufficientPrivilegesException(
                            "Activity forbidden by Access Controls");
                }
                if ((null != entity.getRelations())
                        && (entity.getRelations().length > 0)
                        && !aclManager.isActionAllowed(11, entity)) {
                    throw new InsufficientPrivilegesException(
                            "Activity forbidden by Access Controls");
                }
            }
        }

        Date managerStartDate = new Date();
        try {
            DeleteAttributesFromEntitiesTransaction ta = new DeleteAttributesFromEntitiesTransaction(
                    persistor, entities, creds);
            // The flag is set on the transaction before doTransaction runs, so it governs this
            // call.
            ta.setPermitNoOpRelationDeletions(permitNoOpRelationDeletions);
            Attribute[] rv = ta.doTransaction();
            
            return rv;
            
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // This runs in finally, so the "acl" cache family is flushed even if the transaction
            // failed, whenever any input entity names a role or group relation. The decision is
            // based on the request, not on what was actually deleted.
            if (invalidateAclCache(entities)) {
                CacheManagerFactory.getInstance().invalidateFamily("acl");
            }
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog
                    .debug("Delete Attributes from Entities manager layer time: "
                            + managerTime + " msecs.");
        }
    }

    // True if any of the entities carries a relation that affects ACLs
    private boolean invalidateAclCache(Collection<Entity> entities) {
        // Stops at the first entity whose relations affect ACLs. An empty collection returns
        // false.
        boolean invalidateAclCache = false;
        for (Entity entity : entities) {
            if (relationCausesAclChange(entity)) {
                invalidateAclCache = true;
                break;
            }
        }
        return invalidateAclCache;
    }

    /**
     * Matches relation names by prefix. For example, "esp.group.user-x" matches while "esp.group"
     * does not. "esp.user-in-group-role-context" needs its own test because it does not start with
     * "esp.user-in-group-context". A null relations array, or null or empty names, do not count.
     */
    private boolean relationCausesAclChange(Entity entity) {
        boolean invalidateAclCache = false;
        Relation[] rels = entity.getRelations();
        if (null != rels) {
            for (Relation relation : rels) {
                if (relation.getName() != null
                        && !relation.getName().equals("")
                        && (relation.getName().startsWith("esp.role")
                                || relation.getName().startsWith(
                                        "esp.user-in-group-context")
                                || relation.getName().startsWith(
                                        "esp.user-in-group-role-context") || relation
                                .getName().startsWith("esp.group.user"))) {
                    invalidateAclCache = true;
                    break;
                }
            }
        }
        return invalidateAclCache;
    }

    /**
     * Returns any attributes that were generated during the update.
     * 
     * @param entities
     * @param creds
     * @return
     * @throws EspException 
     */
    public Attribute[] updateEntities(Collection<Entity> entities,
            Credentials creds) throws EspException {
        // Defaults suppressRelationLoads to false. The returned array holds whatever attributes
        // the update transaction generated.
        return updateEntities(entities, creds, false);
    }

    /**
     * This allows the caller to suppress potentially-expensive relation loads.
     */
    public Attribute[] updateEntities(Collection<Entity> entities,
            Credentials creds, boolean suppressRelationLoads)
            throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        if (!isTrusted) {
            AclManager aclManager = new AclManager(creds);
            // For untrusted instances, every entity is checked before the transaction is built, so
            // a refusal leaves nothing partly updated by this method.
            validateUpdateAccessControls(aclManager, entities, creds);
        }

        Date managerStartDate = new Date();
        try {
            UpdateEntitiesTransaction tx = new UpdateEntitiesTransaction(creds,
                    entities);
            // Each suppressed call is logged at info level, not debug, so it stays visible in
            // normal logs.
            if (suppressRelationLoads) {
                CoreServiceLog
                        .info("Suppressing relation loads in updateEntities!");
                tx.setSuppressRelationLoads(true);
            }
            return tx.doTransaction();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } catch (MockPersistenceRepositoryException e) {
            throw new InternalRepositoryException(e.getMessage());
        } catch (MockFileVerificationFailedException e) {
            throw new FileVerificationFailedException();
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Update Entities manager layer time: "
                    + managerTime + " msecs.");
        }
    }

    /**
     * Checks action 9 for entities that carry attributes and action 10 for entities that carry
     * relations, throwing on the first refusal. Entities with neither are not checked.
     */
    private void validateUpdateAccessControls(AclManager aclManager,
            Collection<Entity> entities, Credentials creds) throws EspException,
            InsufficientPrivilegesException {
        for (Entity entity : entities) {
            if (null != entity.getAttributes() && entity.getAttributes().length > 0) {
                if (!aclManager.isActionAllowed(9, entity)) {
                    throw new InsufficientPrivilegesException(
                            "Activity forbidden by Access Controls");
                }
            }
            if (null != entity.getRelations() && entity.getRelations().length > 0) {
                if (!aclManager.isActionAllowed(10, entity)) {
                    throw new InsufficientPrivilegesException(
                            "Activity forbidden by Access Controls");
                }
            }
        }
    }

    /**
     * Only credential verification guards this operation. No AclManager check runs, whatever the
     * value of isTrusted.
     */
    public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds)
            throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        Date managerStartDate = new Date();
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            // A new transaction is created per call, and the result is returned directly from
            // inside the try, so the finally block still logs the timing.
            return (new GetCascadedPermissionSetTransaction(persistor,
                    permSetDefname, creds)).doTransaction();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog
                    .debug("Get Cascaded Permissions manager layer time: "
                            + managerTime + " msecs.");
        }
    }

    /**
     * This function does 2 things:
     * 
     * <li>Preparation of assets on the file server.</li>
     * <li>Retrieval of an "upload URL" for creating the asset.</li>
     * 
     * The upload URL is returned in the "esp.asset.uploadURL" attribute.
     * 
     * @return Entity with attributes added for file data transfer
     * @throws EspException 
     */
    public Entity prepareToAddAsset(Entity asset, Credentials creds)
            throws EspException {
        // Delegates to prepareToAddAssets with a one-element set. Because that method returns the
        // collection it was given, the result is the same asset object, modified in place. If
        // nothing comes back, the result is null.
        Collection<Entity> collParam = new HashSet<Entity>();
        collParam.add(asset);
        Collection<Entity> collResults = prepareToAddAssets(collParam, creds);
        Entity entResult = null;
        if (null != collResults && collResults.size() > 0) {
            entResult = collResults.iterator().next();
        }
        return entResult;
    }

    /**
     * @see prepareToAddAsset
     */
    public Collection<Entity> prepareToAddAssets(Collection<Entity> entities,
            Credentials creds) throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // AssetHandler.prepareToAddAssets fills this map for each entity, and the whole map is
        // then handed to the repository notification in one call.
        Map<String, RepositoryTransactionData> tempRuids = new HashMap<String, RepositoryTransactionData>();

        if (!isTrusted) {
            AclManager aclManager = new AclManager(creds);

            // Action 4 is checked once over the whole collection, and the same action is used
            // again by abortAddAssets.
            if (!aclManager.isActionAllowed(4, entities)) {
                throw new InsufficientPrivilegesException(
                        "Activity forbidden by Access Controls");
            }
        }

        ArrayList<Entity> existingEntities = new ArrayList<Entity>();
        for (Entity e : entities) {
            // Only a GUID that is a valid UUID marks the entity as an existing asset whose status
            // must change. Every entity, new or existing, is still prepared on the next line.
            if (null != e.getGUID() && UUID.isValidUUID(e.getGUID())) {
                // This looks like a valid GUID - this is an update to an
                // existing asset
                existingEntities.add(e);
            }

            AssetHandler.prepareToAddAssets(tempRuids, e);
        }
        if (existingEntities.size() > 0) {
            try {
                // checkState is true, so an existing asset already marked "uploading" makes
                // setFileStatus throw instead of being marked a second time. A second concurrent
                // prepare on the same asset therefore fails.
                setFileStatus(existingEntities, "uploading", true, creds);
            } catch (InternalDatabaseException e) {
                throw new InternalServerException(e);
            }
        }

        // This map is filled by the repository notification and keyed by fuid, with the upload URL
        // as the value, as the lookup below shows.
        Map<String, String> allResults = new HashMap<String, String>();
        try {
            // If the notification fails, existing assets are first reset to "available" without a
            // state check, and only then is the original exception rethrown, so they are not left
            // stuck as "uploading".
            AssetHandler.notifyRepositoryOfUpcomingAdd(allResults, tempRuids);
        } catch (EspException e) {
            // abort
            if (existingEntities.size() > 0) {
                try {
                    setFileStatus(existingEntities, "available", false, creds);
                } catch (InternalDatabaseException e1) {
                    throw new InternalServerException(e1);
                }
            }
            // rethrow
            throw e;
        }

        for (Entity e : entities) {
            String fuid = e.getAttribute("esp.asset.fuid").getValue();
            String uploadURL = allResults.get(fuid);
            // No URL for a fuid means the fuid attribute is removed from the entity. Otherwise any
            // previous uploadURL is cleared before the new one is added, so the entity ends up
            // with exactly one. For example, fuid f1 mapped to a URL gets that URL, while a fuid
            // missing from the map loses its fuid.
            if (uploadURL == null || uploadURL.length() == 0) {
                e.clearAttribute("esp.asset.fuid");
            } else {
                e.clearAttribute("esp.asset.uploadURL");
                Attribute a = new Attribute();
                a.setName("esp.asset.uploadURL");
                a.setValue(uploadURL);
                e.addAttribute(a);
            }

        }

        // Returns the caller's own collection, with its entities modified in place.
        return entities;

    }

    /**
     * This function notifies the repository that prepareToUpload() requests
     * should be considered aborted, and the assets should be removed from tmp
     * storage.
     * 
     * @throws EspException 
     */
    public void abortAddAssets(Collection<Entity> entities, Credentials creds)
            throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        if (!isTrusted) {
            AclManager aclManager = new AclManager(creds);
            if (!aclManager.isActionAllowed(4, entities)) {
                throw new InsufficientPrivilegesException(
                        "Activity forbidden by Access Controls");
            }
        }

        // preprocess assets to delete them from the repository
        for (Entity e : entities) {
            // Each entity must be a valid asset. The first invalid one stops the method with
            // RequiredParameterNotFoundException before abortAssetAddition runs.
            if (!e.isValidAsset()) {
                throw new RequiredParameterNotFoundException();
            }
            String fuid = e.getAttribute("esp.asset.fuid").getValue();
            // Check to see if the guid is already in the system
            if (e.getGUID() != null) {
                // The returned entity is ignored. The call matters only for any exception it
                // raises, which propagates out of this method.
                persistor.getCommonQueriesIF().getEntityForGuid(
                        "esp.asset", e.getGUID(), null, true, creds);
            }
            boolean found = true;
            try {
                // Only UnknownEntityException clears the found flag. Any other exception from this
                // lookup propagates unchanged.
                persistor.getCommonQueriesIF()
                        .getUniqueEntityWithUniqueAttribute("esp.asset",
                                "esp.asset.fuid", fuid, null, null, creds);
            } catch (UnknownEntityException uee) {
                // If the FUID was not found it will throw an
                // UnknownEntityException
                found = false;
            }

            // Check to see if the fuid already belongs to an asset
            if (found) {
                // A fuid that already belongs to a stored asset is refused with
                // IllegalQuerySyntaxException, so a committed file is never aborted.
                throw new IllegalQuerySyntaxException();
            }

            assetHandler.preProcessAbortAddAssets(e);
        }

        // abortAssetAddition reports whether it caught an exception. The status reset below still
        // runs before that result is acted on.
        boolean caughtException = assetHandler.abortAssetAddition();

        Collection<Entity> existingEntities = new ArrayList<Entity>();
        for (Entity e : entities) {
            // Here any non-empty GUID counts as existing, a looser test than the UUID check in
            // prepareToAddAssets.
            if (e.getGUID() != null && e.getGUID().length() != 0) {
                // This looks like a valid GUID - this is an update to an
                // existing asset
                existingEntities.add(e);
            }
        }
        if (existingEntities.size() > 0) {
            // checkState is false, so assets are set to "available" whatever their current status.
            // An InternalDatabaseException from this call propagates directly rather than being
            // rewrapped.
            setFileStatus(existingEntities, "available", false, creds);
        }

        if (caughtException) {
            // Thrown only after the file statuses have been reset, so one failed repository abort
            // does not leave assets marked "uploading".
            throw new EspException("abortAddAssets failed for one or more assets.");
        }
    }

    /**
     * For untrusted instances, action 7 is checked once against the credentials, not per entity.
     * The query then goes through one of two paths depending on whether the template asks for a
     * download URL.
     */
    public Entity[] queryForEntities(Credentials creds, QueryTerm qt,
            Entity returnTemplate, Attribute[] options) throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        Date managerStartDate = new Date();
        AclManager aclManager = null;
        if (!isTrusted) {
            aclManager = new AclManager(creds);
            if (!aclManager.isActionAllowed(creds, 7)) {
                throw new InsufficientPrivilegesException(
                        "Activity forbidden by Access Controls");
            }
        }

        // if the download URL is requested by this template, the asset
        // attributes are queried and the results canonicalized.
        boolean getDownloadURL = queryIncludesAssetDownloadURL(returnTemplate);

        try {
            if (getDownloadURL) {
                // The template is copied so that adding the asset attributes does not change the
                // caller's template. canonicalizeAssets then receives the original template to
                // shape the results. The QueryResultFilter is not applied on this path.
                Entity returnTemplateCopy = new Entity(returnTemplate);
                AssetHandler
                        .setAssetAttributesInReturnTemplate(returnTemplateCopy);
                Entity[] results = persistor.getQueryIF().queryForEntities(qt,
                        returnTemplateCopy, options, creds);
                if (!isTrusted) {
                }
                AssetHandler.canonicalizeAssets(results, returnTemplate);
                return results;
            } else {
                // prepare may replace the return template before the query. filter runs only on a
                // non-empty result, so null or empty results are returned exactly as the persistor
                // produced them.
                String entityDefName = qt.getEntityDefName();
                if (null != queryResultFilter) {
                    returnTemplate = queryResultFilter.prepare(creds,
                            entityDefName, returnTemplate);
                }
                Entity[] results = persistor.getQueryIF().queryForEntities(qt,
                        returnTemplate, options, creds);
                if (!isTrusted) {
                }
                if (null != results && results.length > 0
                        && null != queryResultFilter) {
                    results = queryResultFilter.filter(creds, entityDefName,
                            results);
                }
                return results;
            }
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Query for Entities manager layer time: "
                    + managerTime + " msecs.");
        }
    }

    /**
     * This method is comparable to queryForEntities, except that it takes a
     * fully rendered Entity as matchEntity (containing Attributes and/or
     * Relations) and only returns matches for Entities that exactly match the
     * Attributes and/or Relations exactly as given.
     */
    public Entity[] queryByExample(Credentials creds, Entity matchEntity,
            Entity returnTemplate, Attribute[] options) throws EspException {
        // Verifies credentials and then always enforces ACLs through the five-argument overload.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        Entity[] retVal = queryByExample(creds, matchEntity, returnTemplate,
                options, true);

        return retVal;

    }

    /**
     * @see queryByExample
     */
    public Entity[] queryByExample(Credentials creds, Entity matchEntity,
            Entity returnTemplate, Attribute[] options, boolean enforceAcls)
            throws EspException {

        // This overload does not verify credentials and does not consult isTrusted. Whether the
        // action 7 check runs depends only on enforceAcls, although an AclManager is created
        // either way.
        Date managerStartDate = new Date();
        // Check for insufficient privilege
        AclManager aclManager = new AclManager(creds);

        // if the download URL is requested by this template, the asset
        // attributes are queried and the results canonicalized.
        boolean getDownloadURL = queryIncludesAssetDownloadURL(returnTemplate);

        if (enforceAcls
                && !aclManager.isActionAllowed(creds, 7)) {
            throw new InsufficientPrivilegesException(
                    "Activity forbidden by Access Controls");
        }

        try {
            if (getDownloadURL) {
                Entity returnTemplateCopy = new Entity(returnTemplate);
                AssetHandler
                        .setAssetAttributesInReturnTemplate(returnTemplateCopy);
                Entity[] results = persistor.getQueryIF().queryByExample(
                        matchEntity, returnTemplateCopy, options, creds);
                AssetHandler.canonicalizeAssets(results, returnTemplate);
                return results;
            } else {
                // Here the entity definition name passed to the filter comes from matchEntity,
                // where queryForEntities takes it from the QueryTerm.
                String entityDefName = matchEntity.getEntityDef();
                if (null != queryResultFilter) {
                    returnTemplate = queryResultFilter.prepare(creds,
                            entityDefName, returnTemplate);
                }
                Entity[] results = persistor.getQueryIF().queryByExample(
                        matchEntity, returnTemplate, options, creds);
                if (null != results && results.length > 0
                        && null != queryResultFilter) {
                    results = queryResultFilter.filter(creds, entityDefName,
                            results);
                }
                return results;
            }
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Query by Example manager layer time: "
                    + managerTime + " msecs.");
        }

    }

    /**
     * Only the presence of an esp.asset.downloadURL attribute in the template matters, not its
     * value. A null template returns false.
     */
    private boolean queryIncludesAssetDownloadURL(Entity returnTemplate) {
        if (returnTemplate == null) {
            return false;
        }
        Attribute downloadURL = returnTemplate
                .getAttribute("esp.asset.downloadURL");
        return (downloadURL != null);
    }

    public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        Date managerStartDate = new Date();
        AclManager aclManager = null;
        if(!isTrusted) {
            aclManager = new AclManager(creds);
            if(!aclManager.isActionAllowed(creds, 7)) {
                throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
            }
        }

        try {
            // A null return template is passed because only GUIDs are needed. The output array has
            // one GUID per returned entity, in the same order.
            Entity[] entities = persistor.getQueryIF().queryForEntities(qt, null, options, creds);
            if(!isTrusted) {
            }
            String[] results = new String[entities.length];
            for(int i=0; i<entities.length; i++) {
                results[i] = entities[i].getGUID();
            }
            return results;
        } catch(InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Query for Guids manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Returns the number of entities satisfied by the query.
     */
    public Long queryForCount(Credentials creds, QueryTerm qt,
            Attribute[] options) throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        Date managerStartDate = new Date();
        if (!isTrusted) {
            AclManager aclManager = new AclManager(creds);
            if (!aclManager.isActionAllowed(creds, 7)) {
                throw new InsufficientPrivilegesException(
                        "Activity forbidden by Access Controls");
            }
        }

        try {

            // The count comes straight from the persistor. No QueryResultFilter is applied here,
            // unlike the entity queries.
            return (persistor.getQueryIF().queryForCount(qt, options, creds));

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Performance Based Log statements
            long managerTime = new java.util.Date().getTime()
                    - managerStartDate.getTime();
            CoreServiceLog.debug("Query for Count manager layer time: "
                    + managerTime + " msecs.");
        }

    }

    /**
     * Sets esp.asset.filestatus to "uploading" or "available" on every given asset. Any other
     * state, and a null or empty collection, are rejected with InternalDatabaseException before
     * any query runs.
     */
    private void setFileStatus(Collection<Entity> entities,
            String desiredState, boolean checkState, Credentials creds)
            throws InternalDatabaseException {
        Map<String, Set<String>> entityDefNameToGuids = new HashMap<String, Set<String>>();
        if (null == entities || entities.isEmpty()) {
            throw new InternalDatabaseException();
        }
        if (null == desiredState || !(desiredState.equals("uploading") || desiredState.equals("available"))) {
            throw new InternalDatabaseException();
        }
        // GUIDs are grouped by entity definition so each definition is loaded with one query. A
        // null GUID is rejected here.
        for (Entity e : entities) {
            if (e.getGUID() == null) {
                throw new InternalDatabaseException("null guid");
            }
            Set<String> guids = entityDefNameToGuids.get(e.getEntityDef());
            if (null == guids) {
                guids = new HashSet<String>();
                entityDefNameToGuids.put(e.getEntityDef(), guids);
            }
            guids.add(e.getGUID());
        }

        try {
            for (String entityDefName : entityDefNameToGuids.keySet()) {
                Set<String> guids = entityDefNameToGuids.get(entityDefName);
                Entity returnTemplate = Query.makeReturnTemplate(true, true);
                Set<Entity> fullEntities =
                    persistor.getCommonQueriesIF().getEntitiesForGuids(entityDefName, guids, returnTemplate, true, creds);
                // A size mismatch means some GUID was not found. For example, requesting 3 GUIDs
                // and getting 2 back throws UnknownEntityException. Duplicate GUIDs have already
                // collapsed in the set, so they do not cause a mismatch.
                if (null == fullEntities || fullEntities.size() != guids.size()) {
                    throw new UnknownEntityException();
                }
                for (Entity entity : fullEntities) {
                    // Every loaded entity must carry esp.asset.fuid, which is how a non-asset is
                    // detected.
                    if (null == entity.getAttribute("esp.asset.fuid")) {
                        throw new EntityNotAssetException();
                    }
                    Attribute attr = entity.getAttribute("esp.asset.filestatus");
                    // With checkState on, a status already equal to the target, such as
                    // "uploading" requested while already "uploading", throws. If the status
                    // attribute is absent, the entity is still written back unchanged.
                    if (null != attr && null != attr.getName() && attr.getName().equals("esp.asset.filestatus")) {
                        if (checkState && null != attr.getValue() && attr.getValue().equals(desiredState)) {
                            throw new AssetAlreadyBeingModifiedException();
                        }
                        attr.setValue(desiredState);
                    }
                    // Entities are written back one at a time inside the loop.
                    persistor.getCrudIF().updateEntity(entity, true, creds);
                }
            }

        } catch (PersistenceException e) {
            throw new InternalDatabaseException(e);
        }
    }

    /**
     * Add one of more assets AND add their file data to their respective
     * repositories
     * 
     * @throws EspException 
     */
    public Collection<Entity> createAssetsWithData(Collection<Entity> assets,
            Credentials creds) throws EspException {
        // This function calls prepareToAddAsset, the repository's addFile and then addEntities

        Collection<Entity> results = new ArrayList<Entity>();
        // Null or empty input returns an empty list without touching the repository or the
        // database.
        if (null == assets || assets.size() == 0) {
            return results;
        }

        ArrayList<Entity> assetsForAddEntities = new ArrayList<Entity>();
        // Caches one RepositoryIF per repository id, so assets that share a repository reuse the
        // same instance across the batch.
        Map<String, RepositoryIF> ruidToRepMap = new HashMap<String, RepositoryIF>();
        Map<String, String> fuidMap = new HashMap<String, String>();
        // A one-element array wrapping fuidMap is reused for every download-URL request. It is
        // cleared each iteration so only the current fuid is sent.
        Map[] urlFetchParam = new Map[] { fuidMap };
        Map<String, String> fuidToDownloadUrl = new HashMap<String, String>();
        ArrayList<Entity> preparedAssets = new ArrayList<Entity>();
        Collection<Entity> addedAssets = null;
        // Set to true only after addEntities succeeds. The finally block uses it to decide whether
        // to abort the prepared assets.
        boolean completed = false;

        try {
        for (Entity asset : assets) {
            String assetData = asset.getAttributeValueString("esp.asset.transient.base64-file-data");
            // The base64 payload is read and then removed from the entity, so it is not carried
            // into preparation or into the stored entity.
            asset.clearAttribute("esp.asset.transient.base64-file-data");
            asset = prepareToAddAsset(asset, creds);
            // The asset is recorded as prepared immediately, so a failure in any later step of
            // this or a later iteration still gets it aborted.
            preparedAssets.add(asset);

            String fuid = asset.getAttributeValueString("esp.asset.fuid");
            String repuid = asset.getAttributeValueString("esp.asset.rep");
            String sha1 = asset.getAttributeValueString("esp.asset.sha1");
            RepositoryIF repository = ruidToRepMap.get(repuid);
            if (null == repository) {
                RepositoryInfo repInfo = new RepositoryInfo();
                try {
                    // A failure from setRuid is only logged, and the repository lookup still goes
                    // ahead with the RepositoryInfo as it stands.
                    repInfo.setRuid(repuid);
                } catch (IllegalQuerySyntaxException e) {
                    e.printStackTrace();
                    CoreServiceLog.debug("Unexpected exception from setRuid", e);
                }
                repository = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
                if (null == repository) {
                    throw new InternalServerException("Unable to get repository instance");
                }
                ruidToRepMap.put(repuid, repository);
            }
            // The text is converted to bytes with the platform default charset and fed through
            // Base64.InputStream before being written to the repository under the asset's fuid.
            InputStream is = new Base64.InputStream(new ByteArrayInputStream(assetData.getBytes()));
            repository.addFile(fuid, true, is);

            // A checksum the caller supplied is kept as is. Otherwise it is read back from the
            // repository after the upload and set on the asset.
            if (null == sha1 || sha1.length() == 0) {
                // Get the checksum from the repository once the file is added
                sha1 = repository.getFileInfo(fuid, RepositoryIF.RepositoryFileAttribute.FILE_SHA1);
                asset.setAttribute(new Attribute("esp.asset.sha1", sha1));
            }

            // Get the URL for download
            urlFetchParam[0].clear();
            // The request map uses the literal key "fuid", while the reply is looked up by the
            // fuid value itself.
            urlFetchParam[0].put("fuid", fuid);
            Map repUrlInfo = repository.getDownloadURLs(urlFetchParam);
            fuidToDownloadUrl.put(fuid, (String) repUrlInfo.get(fuid));

            assetsForAddEntities.add(asset);
        }

            // strictAssetValidation is always true for assets created through this path.
            addedAssets = addEntities(assetsForAddEntities, creds, true);
            completed = true;
        } finally {
            // The abort runs only when something failed after at least one asset was prepared. A
            // failure of the abort itself is only logged, so the original exception still
            // propagates.
            if (!completed && !preparedAssets.isEmpty()) {
                try {
                    abortAddAssets(preparedAssets, creds);
                } catch (EspException e) {
                    CoreServiceLog.debug("Unable to abort asset additions", e);
                }
            }
        }
        // set the downloadURL attribute on the added assets
        if (null != addedAssets) {
            // Download URLs are attached to the entities addEntities returned, matched by their
            // fuid. If addEntities returned null, the method returns null.
            for (Entity addedAsset : addedAssets) {
                String fuid = addedAsset.getAttributeValueString("esp.asset.fuid");
                addedAsset.addAttribute(new Attribute("esp.asset.downloadURL", fuidToDownloadUrl.get(fuid)));
            }
        }
        return addedAssets;
    }

}
