/*
 * Answers read-only lookups for the persistence layer over Hibernate: entities by definition name,
 * guid, attribute value or relation, relations between entities, login sessions, stored
 * credentials and the change log. Most public methods first check their arguments. Each then wraps
 * its work in an anonymous HibernateTransaction whose doDatabaseTransaction assigns returnObject,
 * and returns what doTransaction(null) yields. Entity and relation lookups are built as Query
 * objects and passed to the persistor's query interface, while login sessions, credentials and
 * changes come from named Hibernate queries. The guid lookup consults a cache held in a static
 * field, and some methods build on others, as getEntityForGuid and getGuidToAttributeValueMap both
 * go through getEntitiesForGuids.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.db.persistor.hibernate.LoginSessionsQueries;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.hibernate.Session;

public class HibernateCommonQueries extends HibernateAbstractSubinterface implements CommonQueriesIF {

    /**
     * Static cache, so every instance sees the same one, fetched once from the cache manager under
     * the key "db.EntityIdsByGuid". Only contains() is called on it here: a guid it holds is read
     * on its own through the CRUD interface instead of joining the batched guid query.
     */
    private static Cache entityIdsByGuid = CacheManagerFactory.getInstance().get("db.EntityIdsByGuid");

    /**
     * Hands the persistor to the superclass; the transaction bodies below reach the query, CRUD
     * and definition interfaces through persistor.
     */
    public HibernateCommonQueries(PersistorIF persistor) {
        super(persistor);
    }

    /**
     * Passes only when no relation named relDefName is found on entities of entDefName for the
     * given guids; any match raises RelationCardinalityViolationException.
     */
    public void checkRelationCardinalityConstraintsForRelationDefAndEntityDef(final String sourceGuid,
            final String targetGuid, final String relDefName, final String entDefName, Credentials creds)
            throws PersistenceException {

        // Checked here with its own message before the lookup runs, even though the lookup rejects
        // the same case.
        if (sourceGuid == null && targetGuid == null) {
            throw new IllegalArgumentException("Source and target guids cannot both be null.");
        }

        final Set<Relation> s = getRelationsForRelationDefNameAndEntDefNameAndSourceAndOrTarget(sourceGuid,
                targetGuid, relDefName, entDefName, creds);
        // A null result and an empty set both count as no relation.
        if ((null != s) && (s.size() != 0)) {
            throw new RelationCardinalityViolationException();
        }
    }

    /**
     * Reads every entity of one definition through an allEntities query; a null or empty defName
     * or null creds is rejected. The result set is sized to the returned array, and entities equal
     * under their own equals collapse into one.
     */
    @Override
    public Set<Entity> getEntitiesForDefname(final String defName, final Entity returnTemplate, Credentials creds)
            throws PersistenceException {
        if ((defName == null) || (defName.length() == 0) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Entity>> tx = new HibernateTransaction<Object, Set<Entity>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {

                Query query = new Query(defName).allEntities();
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        returnTemplate, null, creds);
                returnObject = new HashSet<Entity>(entities.length);
                Collections.addAll(returnObject, entities);
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Loads entities for a set of guids in one transaction, reading cached guids one by one and
     * the rest in a single guid query. For example, with guids {a, b, c} and only a in the cache,
     * a comes from readEntity and b and c from one query; if that query returns only b, the set
     * holds 2 of 3 and, with assertAllPresent, the check below throws UnknownEntityException for
     * c. A null or empty guid set or null creds is rejected up front.
     */
    public Set<Entity> getEntitiesForGuids(final String entityDefName, final Set<String> guids, final Entity returnTemplate,
            final boolean assertAllPresent, Credentials creds) throws PersistenceException, UnknownEntityException {

        if ((guids == null) || (guids.isEmpty()) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Entity>> tx = new HibernateTransaction<Object, Set<Entity>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                //check cache
                Set<Entity> returnSet = new HashSet<Entity>();
                Set<String> guidsNotInCache = new HashSet<String>();

                for (String guid : guids){
                    // Cache membership only decides the read path; the entity itself is still read
                    // from the persistor with the caller's template.
                    if (entityIdsByGuid.contains(guid)) {
                        returnSet.add(persistor.getCrudIF().readEntity(entityDefName, guid, returnTemplate, creds));
                    } else {
                        guidsNotInCache.add(guid);
                    }
                }

                // Skipping the query when every guid was cached means an empty guid list is never
                // sent.
                if (guidsNotInCache.size() > 0) {
                    Query query = new Query(entityDefName).guids(guidsNotInCache.toArray(new String[guidsNotInCache.size()]));
                    Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                            returnTemplate, null, creds);
                    Collections.addAll(returnSet, entities);
                }

                // should return all entities for guids
                if (assertAllPresent && ((returnSet.size()) != guids.size())) {
                    // The size test above lets this scan run only on a mismatch; each guid is
                    // compared with every returned entity's GUID, and the first guid with no match
                    // raises UnknownEntityException, so later guids are not checked.
                    for (String guid : guids) {
                        boolean found = false;
                        for (Entity entity : returnSet) {
                            if (entity.getGUID().equals(guid)) {
                                found = true;
                            }
                        }

                        if (!found) {
                            throw new UnknownEntityException("Entity for guid " + guid + " not found");
                        }
                    }
                }

                // For each entity returned, sync source guids for their relations
                for (Entity entity : returnSet) {
                    // Links each relation object to the entity instance held in the result;
                    // entities whose relation collection is null are skipped.
                    Collection<Relation> rels = entity.getRelationsAsCollection();
                    if (null != rels) {
                        for (Relation rel : rels) {
                            rel.putSourceEntity(entity);
                        }
                    }
                }
                returnObject = returnSet;
            }
        };
        return tx.doTransaction(null);
    }

    /**
     * Single-guid form of getEntitiesForGuids: wraps the guid in a one-element set and returns the
     * first entity of the result. With assertPresent false and no match, the loop never runs and
     * null comes back; with assertPresent true a missing guid raises UnknownEntityException from
     * getEntitiesForGuids, which also rejects null creds.
     */
    public Entity getEntityForGuid(final String entityDefName, final String guid, final Entity returnTemplate,
            final boolean assertPresent, Credentials creds) throws PersistenceException {
        if (guid == null) {
            throw new IllegalArgumentException();
        }

        Set<String> guids = new HashSet<String>();
        guids.add(guid);
        Set<Entity> entities = getEntitiesForGuids(entityDefName, guids, returnTemplate,
                assertPresent, creds);
        Entity retVal = null;
        // The break keeps whichever entity iteration yields first, so with more than one result
        // the choice follows HashSet order.
        for (Entity entity : entities) {
            retVal = entity;
            break;
        }

        return retVal;
    }

    /**
     * Copies every row of the GetAllLoginSessions named query into a set; null creds is rejected.
     */
    public Set<LoginSession> getAllLoginSessions(Credentials creds) throws PersistenceException {
        if (creds == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                        "GetAllLoginSessions").list());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Delegates to LoginSessionsQueries with the transaction's current session, so the lookup
     * shares this transaction; this method checks none of its arguments.
     */
    @Override
    public Set<LoginSession> getLoginSessionsForGuids(final Set<String> guids, Credentials creds)
            throws PersistenceException {

        HibernateTransaction<Object, Set<LoginSession>> tx = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = LoginSessionsQueries.getLoginSessionsForGuids(guids, getCurrentSession());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Binds the whole name set to the "names" list parameter of one named query; a null or empty
     * set is rejected before it, so an empty list is never bound.
     */
    public Set<LoginSession> getLoginSessionsForUserNames(final Set<String> userNames, Credentials creds)
            throws PersistenceException {
        if ((userNames == null) || (userNames.isEmpty()) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                        "GetLoginSessionsForUserNames").setParameterList("names", userNames).list());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Chooses between two named queries by clientType; userName and machineUUID must be non-empty
     * and creds non-null.
     */
    public Set<LoginSession> getLoginSessionReuseCandidates(final String userName, final String machineUUID,
            final String clientType, Credentials creds) throws PersistenceException {

        if ((userName == null) || (userName.length() == 0) || (machineUUID == null) ||
                (machineUUID.length() == 0) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                // Only null selects the main-client-type query, which binds userName and
                // machineUUID alone; any other value, an empty string included, binds clientType
                // as well. For example, null runs GetLoginSessionReuseCandidatesForMainClientType,
                // while "x" runs GetLoginSessionReuseCandidatesForClientType with clientType "x".
                if (null == clientType) {
                    returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                            "GetLoginSessionReuseCandidatesForMainClientType").setString("userName",
                            userName).setString("machineUUID", machineUUID).list());
                } else {
                    returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                            "GetLoginSessionReuseCandidatesForClientType").setString("userName",
                            userName).setString("machineUUID", machineUUID).setString(
                            "clientType", clientType).list());
                }
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Binds only userName and machineUUID, with no client type, unlike
     * getLoginSessionReuseCandidates; both strings must be non-empty.
     */
    public Set<LoginSession> getLoginSessionsForUserAndMachine(final String userName, final String machineUUID,
            Credentials creds) throws PersistenceException {

        if ((userName == null) || (userName.length() == 0) || (machineUUID == null) ||
                (machineUUID.length() == 0) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                // get all of the session rows with a given userName and machineUUID
                returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                        "GetLoginSessionsForUserAndMachine").setString("userName", userName).setString(
                        "machineUUID", machineUUID).list());
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Same null-versus-value choice of named query as getLoginSessionReuseCandidates, keyed on
     * machineUUID alone; clientType may be null but machineUUID must be non-empty.
     */
    public Set<LoginSession> getLoginSessionsForMachine(final String machineUUID, final String clientType,
            Credentials creds) throws PersistenceException {
        if ((machineUUID == null) || (machineUUID.length() == 0) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<LoginSession>> tx = new HibernateTransaction<Object, Set<LoginSession>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                if (null == clientType) {
                    returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                            "GetLoginSessionsForMachineIDsMainClientType").setString("machineUUID",
                            machineUUID).list());
                } else {
                    returnObject = new HashSet<LoginSession>(getCurrentSession().getNamedQuery(
                            "GetLoginSessionsForMachineIDsSpecifyingClientType").setString("machineUUID",
                            machineUUID).setString("clientType", clientType).list());
                }
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Collects relations named relDefName held by entities of entDefName that match sourceGuid,
     * targetGuid or both. Both names and at least one guid are required; creds is not checked
     * here.
     */
    public Set<Relation> getRelationsForRelationDefNameAndEntDefNameAndSourceAndOrTarget(
            final String sourceGuid, final String targetGuid, final String relDefName,
            final String entDefName, Credentials creds) throws PersistenceException {

        if ((relDefName == null) || (entDefName == null) ||
                ((sourceGuid == null) && (targetGuid == null))) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<Relation>> tx = new HibernateTransaction<Object, Set<Relation>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                // With both guids, and() and end() wrap the two relation conditions into one
                // conjunction; with a single guid only one condition is added. sourceGuid feeds
                // relationTargets and targetGuid feeds relationSources.
                Query query = new Query(entDefName);
                if ((sourceGuid != null) && (targetGuid != null)) {
                    query.and();
                }
                if (null != sourceGuid) {
                    query.relationTargets(relDefName, sourceGuid);
                }
                if (null != targetGuid) {
                    query.relationSources(relDefName, targetGuid);
                }
                if ((sourceGuid != null) && (targetGuid != null)) {
                    query.end();
                }
                // The return template asks only for relations named relDefName, so the loop below
                // sees just those on each matched entity.
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        Query.makeReturnTemplate(null, new String[] { relDefName }), null, creds);
                HashSet<Relation> retVal = new HashSet<Relation>();
                for (Entity entity : entities) {
                    Collection<Relation> rels = entity.getRelationsAsCollection();
                    if (null != rels) {
                        // With a targetGuid, a relation is kept only when its target guid matches,
                        // so other relations of that name on the entity are dropped; with only
                        // sourceGuid, every relation named relDefName on a matched entity is kept.
                        // For example, an entity holding r to T1 and r to T2, asked with
                        // targetGuid T1, yields only the relation to T1.
                        if (null != targetGuid) {
                            for (Relation rel : rels) {
                                if (rel.getName().equals(relDefName) &&
                                        rel.getTargetEntityGuid().equals(targetGuid)) {
                                    retVal.add(rel);
                                }
                            }
                        } else {
                            for (Relation rel : rels) {
                                if (rel.getName().equals(relDefName)) {
                                    retVal.add(rel);
                                }
                            }
                        }
                    }
                }
                returnObject = retVal;
            }
        };
        return tx.doTransaction(null);
    }

    /**
     * Finds which entity definition is the source of relName, queries that definition for entities
     * that are relation sources of targetGuid, and returns only their GUIDs. The template from
     * makeReturnTemplate(false, false) shapes the results, and only the GUID is read from each;
     * duplicates collapse in the set.
     */
    public Set<String> getSourceGuidsOfRelationsForTargetGuidAndRelationName(final String targetGuid,
            final String relName, Credentials creds) throws PersistenceException {

        if ((targetGuid == null) || (relName == null) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<String>> tx = new HibernateTransaction<Object, Set<String>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                EntityDef ed = persistor.getDefsIF().getSourceEntityDefForRelationDefName(
                        relName, true, creds);
                Query query = new dalveza.esp.db.Query(ed.getName()).relationSources(relName,
                        targetGuid);
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        Query.makeReturnTemplate(false, false), null, creds);
                Set<String> resultGuids = new HashSet<String>();
                for (Entity entity : entities) {
                    resultGuids.add(entity.getGUID());
                }
                returnObject = resultGuids;
            }
        };
        return tx.doTransaction(null);
    }

    /**
     * Same query as getSourceGuidsOfRelationsForTargetGuidAndRelationName, but returns the full
     * entities shaped by returnTemplate, which must not be null; the array from the query is
     * returned as is.
     */
    public Entity[] getSourceEntitiesForTargetGuidAndRelationName(final String targetGuid,
            final String relName, final Entity returnTemplate, Credentials creds)
            throws PersistenceException {

        if ((targetGuid == null) || (relName == null) || (creds == null) || (returnTemplate == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Entity[]> tx = new HibernateTransaction<Object, Entity[]>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                EntityDef ed = persistor.getDefsIF().getSourceEntityDefForRelationDefName(
                        relName, true, creds);
                Query query = new dalveza.esp.db.Query(ed.getName()).relationSources(relName,
                        targetGuid);
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        returnTemplate, null, creds);
                returnObject = entities;
            }
        };
        return tx.doTransaction(null);
    }

    /**
     * Mirror of the source-side lookup: the relation definition names the target entity
     * definition, which is queried for entities that are relation targets of sourceGuid, and only
     * their GUIDs are kept.
     */
    public Set<String> getTargetGuidsOfRelationsForSourceGuidAndRelationName(final String sourceGuid,
            final String relName, Credentials creds) throws PersistenceException {
        if ((sourceGuid == null) || (relName == null) || (creds == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Set<String>> tx = new HibernateTransaction<Object, Set<String>>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                RelationDef rd = persistor.getDefsIF().getRelationDefForName(relName, true, creds);
                Query query = new dalveza.esp.db.Query(rd.getTargetEntityDefName()).relationTargets(
                        relName, sourceGuid);
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        Query.makeReturnTemplate(false, false), null, creds);
                Set<String> resultGuids = new HashSet<String>();
                for (Entity entity : entities) {
                    resultGuids.add(entity.getGUID());
                }
                returnObject = resultGuids;
            }
        };
        return tx.doTransaction(null);
    }

    /**
     * Target-side counterpart of getSourceEntitiesForTargetGuidAndRelationName, returning whole
     * entities shaped by a required returnTemplate.
     */
    public Entity[] getTargetEntitiesForSourceGuidAndRelationName(final String sourceGuid,
            final String relName, final Entity returnTemplate, Credentials creds)
            throws PersistenceException {

        if ((sourceGuid == null) || (relName == null) || (creds == null) || (returnTemplate == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Entity[]> tx = new HibernateTransaction<Object, Entity[]>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                RelationDef rd = persistor.getDefsIF().getRelationDefForName(relName, true, creds);
                Query query = new dalveza.esp.db.Query(rd.getTargetEntityDefName()).relationTargets(
                        relName, sourceGuid);
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        returnTemplate, null, creds);
                returnObject = entities;
            }
        };
        return tx.doTransaction(null);
    }

    /**
     * Expects exactly one entity of entityDefName whose attrName equals attrValue; options pass
     * straight through to the query interface. entityDefName and creds are not checked here.
     */
    @Override
    public Entity getUniqueEntityWithUniqueAttribute(final String entityDefName, final String attrName,
            final String attrValue, final Entity returnTemplate, final Attribute[] options, Credentials creds)
            throws PersistenceException {

        if ((attrName == null) || (attrValue == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Entity> tx = new HibernateTransaction<Object, Entity>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                Query query = new Query(entityDefName).eq(attrName, attrValue);
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        returnTemplate, options, creds);
                // A null array gets the "No entity found" message.
                if (entities == null) {
                    throw new UnknownEntityException("No entity found for Attribute " + attrName + ", " + attrValue);
                }
                // Any count other than one fails: zero matches and two matches both raise
                // UnknownEntityException with the "No unique result" message, so an empty array is
                // reported this way rather than as not found.
                if (entities.length != 1) {
                    throw new UnknownEntityException("No unique result for Attribute " + attrName + ", " + attrValue);
                }
                returnObject = entities[0];
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Resolves the entity's definition by name and returns its relation definitions. It runs
     * outside any HibernateTransaction, and a null entity fails with NullPointerException on the
     * first line.
     */
    public Collection<RelationDef> getRelationDefsAsCollection(Entity entity, Credentials creds)
            throws PersistenceException {

        String entityDefName = entity.getEntityDef();
        EntityDef entityDef = persistor.getDefsIF().getEntityDefForName(entityDefName, true, true,
                creds);
        return entityDef.getRelationDefsAsCollection();
    }

    /**
     * In cases where you want to batch-query for a map of attribute values from
     * entities, return a map of guid -> attrVal.
     */
    public Map<String, String> getGuidToAttributeValueMap(Set<String> guids, String entityDef, String attributeDef,
            Credentials creds) throws PersistenceException {

        // The template carries the entity definition and names only attributeDef, with the value
        // "*"; getEntitiesForGuids shapes its results by it.
        Entity template = new Entity();
        template.setEntityDef(entityDef);
        template.addAttribute(new Attribute(attributeDef, "*"));

        // assertAllPresent is false, so guids with no entity are simply absent from the map; a
        // null or empty guids set is rejected by getEntitiesForGuids with
        // IllegalArgumentException.
        Set<Entity> ents = this.getEntitiesForGuids(entityDef, guids, template, false, creds);

        // iterate entities, for each find attr value
        Map<String, String> guidAttrMap = new HashMap<String, String>();
        if (null != ents) {
            for (Entity ent : ents) {
                String value = ent.getAttributeValueString(attributeDef);
                // Entities whose attribute has no string value are left out, so the map can have
                // fewer keys than guids. For example, guids {a, b} where b lacks the attribute
                // give a map holding only a.
                if (null != value) {
                    guidAttrMap.put(ent.getGUID(), value);
                }
            }
        }

        return guidAttrMap;
    }

    /**
     * Looks up the stored credential for an identity through the GetCredentialForIdentity named
     * query, inside a transaction built with null credentials and false. uniqueResult expects the
     * query to match at most one row.
     */
    public String getCredentialForIdentity(final String identity, boolean assertPresent)
            throws LoginException, PersistenceException {
        if (identity == null) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, String> tx = new HibernateTransaction<Object, String>(null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                AuthenticationIdentity authIdentity = (AuthenticationIdentity) session.getNamedQuery(
                        "GetCredentialForIdentity").setString("identity", identity).uniqueResult();
                if (authIdentity == null) {
                    returnObject = null;
                } else {
                    returnObject = authIdentity.getCredential();
                }
            }
        };
        // The assertPresent check runs after the transaction ends, so a missing identity yields
        // null or, when asserted, a LoginException naming the identity.
        String ret = tx.doTransaction(null);
        if ((null == ret) && assertPresent) {
            throw new LoginException("Identity " + identity + " not found");
        }
        return ret;
    }

    /**
     * Returns the rows of the GetAllChanges named query as a list, in that query's order; the
     * transaction gets no credentials.
     */
    public List<Change> getAllChanges() throws PersistenceException {
        HibernateTransaction<Object, List<Change>> tx = new HibernateTransaction<Object, List<Change>>(null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = getCurrentSession().getNamedQuery("GetAllChanges").list();
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * changeNumber is unboxed for setInteger, so a null value throws NullPointerException before
     * the query runs.
     */
    public List<Change> getChangesGreaterThanChangeNumber(final Integer changeNumber)
            throws PersistenceException {
        HibernateTransaction<Object, List<Change>> tx = new HibernateTransaction<Object, List<Change>>(null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = getCurrentSession().getNamedQuery("GetChangesGreaterThanChangeNumber").setInteger(
                        "changeNumber", changeNumber).list();
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Reuses GetAllChanges and caps the rows with setMaxResults, so the rows kept are the first
     * numberOfChanges in that query's order; a null numberOfChanges fails on unboxing.
     */
    public List<Change> getLatestChanges(final Integer numberOfChanges) throws PersistenceException {
        HibernateTransaction<Object, List<Change>> tx = new HibernateTransaction<Object, List<Change>>(null, false) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                returnObject = getCurrentSession().getNamedQuery("GetAllChanges").setMaxResults(
                        numberOfChanges).list();
            }
        };

        return tx.doTransaction(null);
    }

    /**
     * Like getUniqueEntityWithUniqueAttribute without the uniqueness check: every match is
     * returned, an empty array passes through, and only a null array raises
     * UnknownEntityException.
     */
    public Entity[] getEntitiesWithAttributeValue(final String entityDefName, final String attrName,
            final String attrValue, final Entity returnTemplate, final Attribute[] options,
            Credentials creds) throws PersistenceException {

        if ((attrName == null) || (attrValue == null)) {
            throw new IllegalArgumentException();
        }

        HibernateTransaction<Object, Entity[]> tx = new HibernateTransaction<Object, Entity[]>(creds) {

            protected void doDatabaseTransaction(Session session) throws PersistenceException {
                Query query = new Query(entityDefName).eq(attrName, attrValue);
                Entity[] entities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(),
                        returnTemplate, options, creds);
                if (entities == null) {
                    throw new UnknownEntityException("No entity found for Attribute " + attrName + ", " + attrValue);
                }
                returnObject = entities;

            }
        };

        return tx.doTransaction(null);
    }
}
