/*
 * Deletes access controls tied to entities or a whole domain that are being removed. It also holds
 * seven categorized maps of access controls, which a shared cascade strategy turns into cascaded
 * and uncascaded lists. The deletion methods find matching access controls through the persistor's
 * permission queries and delete each one through its CRUD interface, using the credentials given
 * at construction. The category maps are filled by per-category setters or by setAccessControls,
 * and must be set before the getters or cascade methods read them. The cascade strategy is static,
 * so replacing it affects every handler instance.
 */
package dalveza.esp.core.manager.handler;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AccessControlsCascadeStrategy;
import dalveza.esp.core.manager.StandardAccessControlsCascadeStrategy;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * Manages the access controls attached to entities and domains being deleted,
 * and cascades the categorized access controls via the configured strategy.
 */
public class AccessControlsHandler {

    /**
     * Source of the utility, permission query and CRUD interfaces used by all the deletion
     * methods.
     */
    private PersistorIF persistor;

    /**
     * Passed to every persistor call, including deletions requested through deleteAccessControls
     * with other credentials.
     */
    private Credentials creds;

    /**
     * Static and shared: setCascadeStrategy swaps it for all instances, including ones already
     * built, and both cascade getters read it at call time.
     */
    static AccessControlsCascadeStrategy cascadeStrategy = new StandardAccessControlsCascadeStrategy();

    /**
     * Each of the seven category maps stays null until its setter or setAccessControls runs; its
     * getter then throws NullPointerException, since the HashMap copy constructor rejects null.
     */
    private Map<String, Set<AccessControl>> userSpecificAccessControls;

    private Map<String, Set<AccessControl>> globalUserRoleAccessControls;

    private Map<String, Set<AccessControl>> userInGroupContextAccessControls;

    private Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls;

    private Map<String, Set<AccessControl>> groupAccessControls;

    private Map<String, Set<AccessControl>> groupRoleAccessControls;

    private Map<String, Set<AccessControl>> ldapRoleUnionAccessControls;

    public AccessControlsHandler(PersistorIF persistor, Credentials creds) {
        this.persistor = persistor;
        this.creds = creds;

    }

    /**
     * Deletes the access controls whose subjects are permsets among the given entities,
     * then the access controls targeting any of the remaining entities.
     *  
     * @param entities
     * @throws PersistenceException
     */
    public void handleEntityDeletions(Collection<Entity> entities) throws PersistenceException {

        // subjectGuids: permsets being deleted; targetGuids: every entity being deleted.
        // A given guid can end up in both sets.
        Set<String> subjectGuids = new HashSet<String>();
        Set<String> targetGuids = new HashSet<String>();
        // A null collection leaves both sets empty, so nothing is queried or deleted.
        if (null != entities) {
            for (Entity e : entities) {
                // Permset membership comes from the persistor's isA check against esp.permset, not
                // from attributes on the entity.
                if (persistor.getUtilsIF().isA(e, "esp.permset", creds)) {
                    subjectGuids.add(e.getGUID());
                }
                targetGuids.add(e.getGUID());
            }
        }
        if (subjectGuids.size() > 0) {
            Set<AccessControl> acs = persistor.getPermissionsQueriesIF().getAccessControlsForSubjects(subjectGuids, creds);
            for (AccessControl ac : acs) {
                // If this guid was also one of the entities being deleted, removing it here keeps
                // it out of the target query below.
                targetGuids.remove(ac.getGUID());
                // Subject-matched access controls are deleted one by one here rather than through
                // deleteAccessControls, so no guid check is applied to them.
                persistor.getCrudIF().deleteAccessControl(ac.getGUID(), creds);
            }
        }
        if (!targetGuids.isEmpty()) {
            Set<AccessControl> acs = persistor.getPermissionsQueriesIF().getAccessControlsForTargets(targetGuids, creds);
            // deleteAccessControls throws IllegalArgumentException on an empty set, so an empty
            // query result must be skipped here.
            if (!acs.isEmpty()) {
                deleteAccessControls(acs, creds);
            }
        }
    }

    /**
     * For handling deletion of an entire domain: deletes the access controls
     * targeting the domain and its entity, attribute and relation definitions.
     * 
     * @param domain
     * @param session
     * @throws PersistenceException
     */
    public void handleDomainDeletion(Domain domain, Session session) throws PersistenceException {
        // Both arguments are required; either one being null raises IllegalArgumentException
        // before any query runs.
        if (!(null != domain && null != session)) {
            throw new IllegalArgumentException("param is null");
        }
        // Every query result goes into one set, so an access control returned by more than one
        // query is merged (by AccessControl equality) and deleted once.
        Set<AccessControl> aclsToDelete = new HashSet<AccessControl>();
        // 	Get domain target
        Set<AccessControl> domAcls = persistor.getPermissionsQueriesIF().getAccessControlsForTargetDomain(domain, creds);
        aclsToDelete.addAll(domAcls);

        // 	Get entity def/attribute def/relation def targets
        Collection<EntityDef> eds = domain.getEntityDefsAsCollection();
        // A domain with no entity defs deletes only the access controls that target the domain
        // itself.
        if (null != eds && !eds.isEmpty()) {
            Set<AccessControl> edAcls =
                    persistor.getPermissionsQueriesIF().getAccessControlsForTargetEntityDefs(eds, creds);
            aclsToDelete.addAll(edAcls);
            // Attribute defs and relation defs are queried per entity def, with one query each and
            // only when the collection is non-empty.
            for (EntityDef ed : eds) {
                Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
                if (null != ads && !ads.isEmpty()) {
                    Collection<AccessControl> adAcls =
                            persistor.getPermissionsQueriesIF().getAccessControlsForTargetAttributeDefs(ads, creds);
                    aclsToDelete.addAll(adAcls);
                }

                Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
                if (null != rds && !rds.isEmpty()) {
                    Collection<AccessControl> rdAcls =
                            persistor.getPermissionsQueriesIF().getAccessControlsForTargetRelationDefs(rds, creds);
                    aclsToDelete.addAll(rdAcls);
                }
            }

        }
        // This guards the empty case, which deleteAccessControls would reject.
        if (!aclsToDelete.isEmpty()) {
            deleteAccessControls(aclsToDelete, creds);
        }

    }

    /**
     * Deletes every given access control that has a guid, using the handler's own credentials.
     */
    public void deleteAccessControls(Set<AccessControl> acs, Credentials creds) throws PersistenceException {
        // An empty set is rejected as well as null, so callers must check isEmpty first, as the
        // two methods above do.
        if (null == acs || acs.isEmpty() || null == creds) {
            throw new IllegalArgumentException("null param");
        }
        for (AccessControl ac : acs) {
            // Access controls with a null or empty guid are skipped without error.
            if ((null != ac.getGUID()) && ac.getGUID().length() > 0) {
                persistor.getCrudIF().deleteAccessControl(ac.getGUID(), this.creds);
            }
        }
    }

    public static void setCascadeStrategy(AccessControlsCascadeStrategy strategy) {
        cascadeStrategy = strategy;
    }

    public List<AccessControl> getCascadedAccessControls() {
        // The seven maps are passed in the same order as the list indices 0 to 6 of
        // setAccessControls.
        return cascadeStrategy.getCascadedAccessControls(userSpecificAccessControls, globalUserRoleAccessControls,
                userInGroupContextAccessControls, userInGroupContextRoleAccessControls, groupAccessControls,
                groupRoleAccessControls, ldapRoleUnionAccessControls);
    }

    public List<AccessControl> getUncascadedAccessControls() {
        return cascadeStrategy.getUncascadedAccessControls(userSpecificAccessControls, globalUserRoleAccessControls,
                userInGroupContextAccessControls, userInGroupContextRoleAccessControls, groupAccessControls,
                groupRoleAccessControls, ldapRoleUnionAccessControls);
    }

    public Map<String, Set<AccessControl>> getGlobalUserRoleAccessControls() {
        // Returns a shallow copy: the map is new but its Set values are the handler's own, so
        // changing a returned set changes this handler's state. The setters copy the same way.
        return new HashMap<String, Set<AccessControl>>(globalUserRoleAccessControls);
    }

    public void setGlobalUserRoleAccessControls(Map<String, Set<AccessControl>> globalUserRoleAccessControls) {
        this.globalUserRoleAccessControls = new HashMap<String, Set<AccessControl>>(globalUserRoleAccessControls);
    }

    public Map<String, Set<AccessControl>> getGroupAccessControls() {
        return new HashMap<String, Set<AccessControl>>(groupAccessControls);
    }

    public void setGroupAccessControls(Map<String, Set<AccessControl>> groupAccessControls) {
        this.groupAccessControls = new HashMap<String, Set<AccessControl>>(groupAccessControls);
    }

    public Map<String, Set<AccessControl>> getGroupRoleAccessControls() {
        return new HashMap<String, Set<AccessControl>>(groupRoleAccessControls);
    }

    public void setGroupRoleAccessControls(Map<String, Set<AccessControl>> groupRoleAccessControls) {
        this.groupRoleAccessControls = new HashMap<String, Set<AccessControl>>(groupRoleAccessControls);
    }

    public Map<String, Set<AccessControl>> getUserInGroupContextAccessControls() {
        return new HashMap<String, Set<AccessControl>>(userInGroupContextAccessControls);
    }

    public void setUserInGroupContextAccessControls(Map<String, Set<AccessControl>> userInGroupContextAccessControls) {
        this.userInGroupContextAccessControls =
                new HashMap<String, Set<AccessControl>>(userInGroupContextAccessControls);
    }

    public Map<String, Set<AccessControl>> getUserInGroupContextRoleAccessControls() {
        return new HashMap<String, Set<AccessControl>>(userInGroupContextRoleAccessControls);
    }

    public void setUserInGroupContextRoleAccessControls(
            Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls) {
        this.userInGroupContextRoleAccessControls =
                new HashMap<String, Set<AccessControl>>(userInGroupContextRoleAccessControls);
    }

    public Map<String, Set<AccessControl>> getLdapRoleUnionAccessControls() {
        return new HashMap<String, Set<AccessControl>>(ldapRoleUnionAccessControls);
    }

    public void setLdapRoleUnionAccessControls(Map<String, Set<AccessControl>> ldapRoleAcls) {
        this.ldapRoleUnionAccessControls =
                new HashMap<String, Set<AccessControl>>(ldapRoleAcls);
    }

    public Map<String, Set<AccessControl>> getUserSpecificAccessControls() {
        return new HashMap<String, Set<AccessControl>>(userSpecificAccessControls);
    }

    public void setUserSpecificAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls) {
        this.userSpecificAccessControls = new HashMap<String, Set<AccessControl>>(userSpecificAccessControls);
    }

    public void setAccessControls(List<Map<String, Set<AccessControl>>> accessControls) {
        // The list must hold exactly seven maps in this order: user-specific, global user role,
        // user in group context, user in group context role, group, group role, LDAP role union. A
        // null list throws NullPointerException, and a null entry throws from the setter's copy.
        if (accessControls.size() != 7) {
            throw new IllegalArgumentException("accessControls input has unexpected size.");
        }
        setUserSpecificAccessControls(accessControls.get(0));
        setGlobalUserRoleAccessControls(accessControls.get(1));
        setUserInGroupContextAccessControls(accessControls.get(2));
        setUserInGroupContextRoleAccessControls(accessControls.get(3));
        setGroupAccessControls(accessControls.get(4));
        setGroupRoleAccessControls(accessControls.get(5));
        setLdapRoleUnionAccessControls(accessControls.get(6));
    }

}
