/*
 * Looks up Domain, EntityDef, AttributeDef and RelationDef objects by name through Hibernate named
 * queries, keeping only their primary key ids in static caches keyed by name. A lookup first
 * checks its cache: on a hit it reloads each stored id with session.get, and on a miss it runs the
 * named query and caches the found ids, or a per-kind placeholder when nothing matched. If a
 * cached id no longer loads, all caches are invalidated and the same public method starts over.
 * Inheritance is resolved by following each EntityDef's parent name upward. When inherited data is
 * requested, domain and entity def lookups copy the ancestors' attribute and relation defs onto
 * each EntityDef.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * <p/>
 * Encapsulates the logic responsible for retrieving <code>dalveza.esp.dto.Domain</code>  and
 * <code>dalveza.esp.dto.EntityDef</code> <code>dalveza.esp.dto.AttributeDef</code> and
 * <code>dalveza.esp.dto.RelationDef</code> objects from the persistent store.  The ids of the
 * retrieved objects are cached.
 */
public class DefsQueries implements DefsFinderIF {

    //domain related caches
    private static Cache cacheAllDomainIds =
            CacheManagerFactory.getInstance().get("db.AllDomainIds");
    /**
     * Holds one Long id per domain name, or the nonexistentDomain placeholder. getDomainForName
     * and getDomainsForNames both read and write it, so an entry cached by one is reused by the
     * other.
     */
    private static Cache cacheDomainIdsByName =
            CacheManagerFactory.getInstance().get("db.DomainIdsByName");
    /**
     * Key is the entity def name as the caller passed it. Value is the id of the domain whose
     * entity defs contained that name during the scan in getDomainForEntityDefName.
     */
    private static Cache cacheDomainIdsByEntityDefName =
            CacheManagerFactory.getInstance().get("db.DomainIdsByEntityDefName");
    //entity def related caches
    private static Cache cacheEntityDefIdsByName =
            CacheManagerFactory.getInstance().get("db.EntityDefIdsByName");
    /**
     * Key is a parent EntityDef name. Value is a Set of ids of its direct children, or
     * nonexistentEntityDefSet when the parent has none.
     */
    private static Cache cacheEntityDefIdsByParentName =
            CacheManagerFactory.getInstance().get("db.EntityDefIdsByParentName");
    //attribute def related caches
    private static Cache cacheAttributeDefIdsByName =
            CacheManagerFactory.getInstance().get("db.AttributeDefIdsByName");
    /**
     * Key is a single EntityDef name. Value is the set of attribute def ids the query returned for
     * that name alone, not for its ancestors.
     */
    private static Cache cacheAttributeDefIdsByEntityDefName =
            CacheManagerFactory.getInstance().get("db.AttributeDefIdsByEntityDefName");
    //relation def related caches
    private static Cache cacheRelationDefIdsByName =
            CacheManagerFactory.getInstance().get("db.RelationDefIdsByName");
    /**
     * Key is a source EntityDef name; value is the set of relation def ids found for it, or the
     * set placeholder.
     */
    private static Cache cacheRelationDefIdsBySourceEntityDefName =
            CacheManagerFactory.getInstance().get("db.RelationDefIdsBySourceEntityDefName");
    /**
     * Same layout as the source cache, but filled from the target-entity query.
     */
    private static Cache cacheRelationDefIdsByTargetEntityDefName =
            CacheManagerFactory.getInstance().get("db.RelationDefIdsByTargetEntityDefName");

    //placeholders to identify cached queries that found nothing
    private static final Long nonexistentDomain = new Long(0);
    /**
     * Placeholders are compared with == and !=, so only these exact objects mark a cached miss.
     * Any other Long or Set read from a cache is treated as real ids.
     */
    private static final Set<Long> nonexistentDomainSet = new HashSet<Long>();
    /**
     * A separate object from nonexistentDomain even though its value is equal. This gives each
     * cache family its own marker.
     */
    private static final Long nonexistentEntityDef = new Long(0);
    private static final Set<Long> nonexistentEntityDefSet = new HashSet<Long>();
    private static final Long nonexistentAttributeDef = new Long(0);
    private static final Set<Long> nonexistentAttributeDefSet = new HashSet<Long>();
    private static final Long nonexistentRelationDef = new Long(0);
    private static final Set<Long> nonexistentRelationDefSet = new HashSet<Long>();

    /**
     * Returns the Domain objects for the installation.
     *
     * @param session A Hibernate Session object
     * @return Set<Domain> The <code>Domain</code> objects found in the persistent store
     */
    @Override
    public Set<Domain> getAllDomains(
            Session session, boolean retrieveInherited) {
        // A null session fails at once, before any cache is read or written.
        if (session == null) {
            throw new IllegalArgumentException();
        }

        //this set is to be retrieved
        Set<Domain> ds = new HashSet<Domain>();

        // All domain ids live under this one fixed key. The first call fills it, and later calls
        // only reload each id through the session.
        Long cacheKey = new Long(0);
        if (cacheAllDomainIds.contains(cacheKey)) {
            Object o = cacheAllDomainIds.get(cacheKey);
            // A null value or the set placeholder makes the result null rather than an empty set.
            if (null != o && o != nonexistentDomainSet) {
                Set<Long> dIds = (Set<Long>) o;

                for (Long dId : dIds) {
                    // Hibernate's session.get returns null when no row exists for the id, which is
                    // the signal that the cache is stale.
                    Domain d = (Domain) session.get(Domain.class, dId);
                    if (d == null) {
                        //if for one object id we get null, then invalidate all caches
                        CacheManagerFactory.getInstance().invalidateAll();
                        return getAllDomains(session, retrieveInherited);
                    }
                    ds.add(d);
                }
            } else {
                ds = null;
            }
        } else {
            // On a miss the named query loads every domain. Its ids are then collected into a
            // fresh set and stored under the fixed key.
            ds =
                new HashSet<Domain>(session.getNamedQuery("GetAllDomains").list());

            if (ds == null) {
                cacheAllDomainIds.put(cacheKey, nonexistentDomainSet);
            } else {
                Set<Long> dIds = new HashSet<Long>();
                //cache all domain IDs
                for (Domain d : ds) {
                    // The key's long value is boxed into a new Long, so the cached set holds plain
                    // ids rather than the key objects the domains carry.
                    Long dId = new Long(d.getPrimaryKey().longValue());
                    dIds.add(dId);
                }
                cacheAllDomainIds.put(cacheKey, dIds);
            }
        }

        // This runs on both the cache path and the query path. Each entity def of each returned
        // domain receives the attribute and relation defs of all its ancestors.
        if (retrieveInherited) {
            for (Domain d : ds) {
                Collection<EntityDef> eds = d.getEntityDefsAsCollection();
                if (null != eds) {
                    Iterator<EntityDef> edIter = eds.iterator();
                    while (edIter.hasNext()) {
                        EntityDef ed = (EntityDef) edIter.next();
                        populateInheritedFieldsForEntityDef(ed, session);
                    }
                }
            }
        }
        return ds;
    }


    /**
     * @param assertPresent     This boolean param indicates whether an <code>DomainUndefinedException</code>
     *                          is to be thrown if the domain is not found; if set to true, this exception will be thrown;
     *                          if set to false, null will be returned
     */
    @Override
    public Domain getDomainForName(String name, Session session, boolean retrieveInherited, boolean assertPresent)
            throws DomainUndefinedException {

        // Both arguments are required; a null for either throws IllegalArgumentException before
        // any caching happens.
        if (name == null || session == null) {
            throw new IllegalArgumentException();
        }

        //this domain is to be retrieved
        Domain d = null;

        //first of all,try cache
        String cacheKey = name;
        if (cacheDomainIdsByName.contains(cacheKey)) {
            Object o = cacheDomainIdsByName.get(cacheKey);
            // A placeholder hit means an earlier query found nothing, so d stays null and no query
            // runs until the caches are invalidated.
            if (null != o && o != nonexistentDomain) {
                Long dId = (Long) o;

                d = (Domain) session.get(Domain.class, dId);
                if (d == null) {
                    //if for one object id we get null, then invalidate all caches
                    CacheManagerFactory.getInstance().invalidateAll();
                    // After all caches are invalidated the retry runs again from the start.
                    return getDomainForName(name, session, retrieveInherited, assertPresent);
                }
            } else {
                d = null;
            }
        } else {
            // uniqueResult yields the single match or null. Hibernate throws if the query returns
            // more than one distinct row.
            d = (Domain) session.getNamedQuery("GetDomainForName")
                    .setString("name", name)
                    .uniqueResult();

            if (d == null) {
                // The miss is cached too, so later calls for the same name skip the query.
                cacheDomainIdsByName.put(cacheKey, nonexistentDomain);
            } else {
                Long dId = new Long(d.getPrimaryKey().longValue());
                cacheDomainIdsByName.put(cacheKey, dId);
            }
        }

        // The presence check comes after caching, so a miss is remembered even when this exception
        // is thrown.
        if (assertPresent && d == null) {
            throw new DomainUndefinedException("Domain " + name + " not found");
        }

        // retrieveInheritedForDomain returns at once for a null domain, so a miss with
        // assertPresent false still returns null here.
        if (retrieveInherited) {
            retrieveInheritedForDomain(d, session);
        }
        return d;
    }


    @Override
    public Set<Domain> getDomainsForNames(Set<String> names, Session session,
                                          boolean retrieveInherited, boolean assertAllPresent)
            throws DomainUndefinedException {

        // An empty name set is rejected as well as a null one.
        if (names == null || names.isEmpty() || session == null) {
            throw new IllegalArgumentException();
        }

        // Names are split in two. Names with a cache entry are resolved at once, and the rest go
        // into namesToQuery for a single batch query.
        Set<Domain> ds = new HashSet<Domain>();  //this set is to be retrieved
        Set<String> namesToQuery = new HashSet<String>();

        //first of all, look in the cache
        for (String name : names) {
            String cacheKey = name;

            if (cacheDomainIdsByName.contains(cacheKey)) {
                // On a placeholder nothing is added for this name, so it simply does not appear in
                // ds.
                Long dId = (Long) cacheDomainIdsByName.get(cacheKey);
                if (dId != nonexistentDomain) {
                    Domain d = (Domain) session.get(Domain.class, dId);
                    if (d == null) {
                        //if for one object id we get null, then invalidate all caches
                        CacheManagerFactory.getInstance().invalidateAll();
                        // Invalidating and restarting discards domains already collected; the
                        // retry rebuilds ds from scratch.
                        return getDomainsForNames(names, session, retrieveInherited, assertAllPresent);
                    }
                    ds.add(d);
                }
            } else {
                namesToQuery.add(name);
            }
        }

        // One query covers all uncached names through a parameter list, instead of one round trip
        // per name.
        if (namesToQuery.size() > 0) {
            Set<Domain> dsFromQuery =
                    new HashSet<Domain>(session.getNamedQuery("GetDomainsForNames")
                            .setParameterList("names", namesToQuery).list());

            if (dsFromQuery == null) {
                for (String name : namesToQuery) {
                    String cacheKey = name;
                    cacheDomainIdsByName.put(cacheKey, nonexistentDomain);
                }
            } else {
                // Query results join the cached hits before the per-name caching below.
                ds.addAll(dsFromQuery);

                // cache all queried Domains
                for (String name : namesToQuery) {
                    Domain foundD = null;

                    for (Domain d : dsFromQuery) {
                        if (d.getName().equals(name)) {
                            foundD = d;
                           break;
                        }
                    }

                    String cacheKey = name;
                    if (foundD == null) {
                        cacheDomainIdsByName.put(cacheKey, nonexistentDomain);
                    } else {
                        Long dId = new Long(foundD.getPrimaryKey().longValue());
                        cacheDomainIdsByName.put(cacheKey, dId);
                    }
                }
            }
        }

        //if not all names are found -> throw exception
        if (assertAllPresent && ds.size() != names.size()) {
            // Presence is judged by count, one domain per found name. Example: names {A, B, C}
            // with two found gives 2 ≠ 3, and the message lists the names minus the found ones,
            // e.g. [C].
            Set<String> notFound = new HashSet<String>(names);
            Set<String> domainNames = new HashSet<String>();
            for (Domain d : ds) {
                domainNames.add(d.getName());
            }
            notFound.removeAll(domainNames);

            throw new DomainUndefinedException("Domains " + notFound + " not found");
        }

        // Inherited fields are filled only after the presence check has passed.
        if (retrieveInherited) {
            for (Domain d : ds) {
                retrieveInheritedForDomain(d, session);
            }
        }

        return ds;
    }


    /**
     * Finds the domain that owns the entity def with the given name. Cache hits reload the stored
     * domain id. On a miss every domain from getAllDomains is scanned, comparing entity def names
     * without regard to case, and the owner's id or the placeholder is cached. A missing owner
     * raises EntityDefUndefinedException when assertPresent is set, because the missing item is
     * the entity def name.
     */
    public Domain getDomainForEntityDefName(String entityDefName, Session session,
                                            boolean retrieveInherited, boolean assertPresent)
            throws EntityDefUndefinedException {
        if (entityDefName == null || session == null) {
            throw new IllegalArgumentException();
        }

        //this domain is to be retrieved
        Domain d = null;

        //first of all,try cache
        String cacheKey = entityDefName;

        if (cacheDomainIdsByEntityDefName.contains(cacheKey)) {
            // The value is cast to Long directly and compared by reference against the domain
            // placeholder.
            Long dId = (Long) cacheDomainIdsByEntityDefName.get(cacheKey);
            if (dId == nonexistentDomain) {
                d = null;
            } else {
                d = (Domain) session.get(Domain.class, dId);
                if (d == null) {
                    //if for one object id we get null, then invalidate all caches
                    CacheManagerFactory.getInstance().invalidateAll();
                    return getDomainForEntityDefName(entityDefName, session, retrieveInherited, assertPresent);
                }
            }
        } else {
            // Passing true fills inherited fields on every entity def of every domain as a side
            // effect of the scan.
            Set<Domain> ds = getAllDomains(session, true);
            Iterator<Domain> domainIter = ds.iterator();
            while (domainIter.hasNext()) {
                Domain dTemp = domainIter.next();
                Collection<EntityDef> eds = dTemp.getEntityDefsAsCollection();
                Iterator<EntityDef> edIter = eds.iterator();
                while (edIter.hasNext()) {
                    EntityDef ed = edIter.next();
                    // Case is ignored here, while the cache key keeps the exact spelling the
                    // caller gave.
                    if (ed.getName().equalsIgnoreCase(entityDefName)) {
                        d = dTemp;
                        // break ends only the scan of this domain's entity defs. The outer loop
                        // still visits the remaining domains, and a later match would replace d.
                        break;
                    }
                }
            }
            if (d == null) {
                cacheDomainIdsByEntityDefName.put(cacheKey, nonexistentDomain);
            } else {
                // Only the owner's id is cached; the domain is reloaded from the session on each
                // later hit.
                Long dId = new Long(d.getPrimaryKey().longValue());
                cacheDomainIdsByEntityDefName.put(cacheKey, dId);
            }
        }


        // The check follows caching, so the miss stays cached after the exception.
        if (assertPresent && d == null) {
            throw new EntityDefUndefinedException("EntityDef " + entityDefName + " not found");
        }

        if (retrieveInherited) {
            retrieveInheritedForDomain(d, session);
        }
        return d;
    }

    /**
     * Adds inherited attribute and relation defs to each entity def of d. It does nothing for a
     * null domain or a null entity def collection, so callers may pass a lookup result without
     * checking it.
     */
    private void retrieveInheritedForDomain(Domain d, Session session) {
        if (d == null) {
            return;
        }
        Collection<EntityDef> eds = d.getEntityDefsAsCollection();
        if (null != eds) {
            Iterator<EntityDef> edIter = eds.iterator();
            while (edIter.hasNext()) {
                EntityDef ed = edIter.next();
                populateInheritedFieldsForEntityDef(ed, session);
            }
        }
    }

    /**
     * Follows the same cache-then-query steps as getDomainForName, using cacheEntityDefIdsByName.
     * findSuperclass and findAllSuperclasses call it with both flags false, so each step up a
     * parent chain goes through this cache.
     */
    @Override
    public EntityDef getEntityDefForName(String name, Session session,
                                         boolean retrieveInherited, boolean assertPresent)
            throws EntityDefUndefinedException {
        if (name == null || session == null) {
            throw new IllegalArgumentException();
        }

        //if for one object id we get null, then invalidate all caches
        EntityDef ed = null;

        //first of all,try cache
        String cacheKey = name;
        if (cacheEntityDefIdsByName.contains(cacheKey)) {
            Long edId = (Long) cacheEntityDefIdsByName.get(cacheKey);
            // A placeholder hit returns null without a query.
            if (edId == nonexistentEntityDef) {
                ed = null;
            } else {
                ed = (EntityDef) session.get(EntityDef.class, edId);
                if (ed == null) {
                    // The retry reaches the query branch once the invalidated entry is gone.
                    CacheManagerFactory.getInstance().invalidateAll();
                    return getEntityDefForName(name, session, retrieveInherited, assertPresent);
                }
            }
        } else {
            // uniqueResult gives one EntityDef or null; more than one row makes Hibernate throw.
            ed = (EntityDef) session.getNamedQuery("GetEntityDefForName")
                    .setString("name", name)
                    .uniqueResult();

            if (ed == null) {
                cacheEntityDefIdsByName.put(cacheKey, nonexistentEntityDef);
            } else {
                Long edId = new Long(ed.getPrimaryKey().longValue());
                cacheEntityDefIdsByName.put(cacheKey, edId);
            }
        }

        // The exception is raised only after the miss has been cached.
        if (assertPresent && ed == null) {
            throw new EntityDefUndefinedException("EntityDef " + name + " not found");
        }

        // populateInheritedFieldsForEntityDef returns at once for a null ed or a def without a
        // parent name.
        if (retrieveInherited) {
            populateInheritedFieldsForEntityDef(ed, session);
        }

        return ed;
    }

    /**
     * Batch form of getEntityDefForName. It splits names into cached and uncached, runs one query
     * for the uncached ones, caches each name by exact getName match, and checks presence by
     * count.
     */
    @Override
    public Set<EntityDef> getEntityDefsForNames(Set<String> names, Session session,
                                                boolean retrieveInherited, boolean assertAllPresent)
            throws EntityDefUndefinedException {
        if (names == null || names.isEmpty() || session == null) {
            throw new IllegalArgumentException();
        }

        Set<EntityDef> eds = new HashSet<EntityDef>();  //this set is to be retrieved

        Set<String> namesToQuery = new HashSet<String>();

        //first of all, look in the cache
        for (String name : names) {
            String cacheKey = name;

            if (cacheEntityDefIdsByName.contains(cacheKey)) {
                // The id is cast straight to Long. A placeholder adds nothing, which later shows
                // up as a size shortfall.
                Long pedId = (Long) cacheEntityDefIdsByName.get(cacheKey);
                if (pedId != nonexistentEntityDef) {
                    EntityDef ed = (EntityDef) session.get(EntityDef.class, pedId);
                    if (ed == null) {
                        //if for one object id we get null, then invalidate all caches
                        CacheManagerFactory.getInstance().invalidateAll();
                        // All entity defs gathered so far are discarded; the retry starts again
                        // with the full name set.
                        return getEntityDefsForNames(names, session, retrieveInherited, assertAllPresent);
                    }
                    eds.add(ed);
                }
            } else {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0) {
            Set<EntityDef> edsFromQuery
                    = new HashSet<EntityDef>(session.getNamedQuery("GetEntityDefsForNames")
                    .setParameterList("names", namesToQuery).list());

            // Each name queried gets its own cache entry in the branches below.
            if (edsFromQuery == null) {
                for (String name : namesToQuery) {
                    String cacheKey = name;
                    cacheEntityDefIdsByName.put(cacheKey, nonexistentEntityDef);
                }
            } else {
                eds.addAll(edsFromQuery);

                // cache all queried EntityDefs
                for (String name : namesToQuery) {
                    EntityDef foundEd = null;

                    for (EntityDef ed : edsFromQuery) {
                        // Matching is exact, so a returned def whose stored name differs from the
                        // requested spelling leaves that name cached as not found.
                        if (ed.getName().equals(name)) {
                            foundEd = ed;
                            break;
                        }
                    }

                    String cacheKey = name;
                    if (foundEd == null) {
                        cacheEntityDefIdsByName.put(cacheKey, nonexistentEntityDef);
                    } else {
                        Long edId = new Long(foundEd.getPrimaryKey().longValue());
                        cacheEntityDefIdsByName.put(cacheKey, edId);
                    }
                }
            }
        }

        //if not all names are found -> throw exception
        if (assertAllPresent && eds.size() != names.size()) {
            // Example: names {X, Y} and only X found gives 1 ≠ 2; notFound becomes [Y] and the
            // exception names it.
            Set<String> notFound = new HashSet<String>(names);
            Set<String> edNames = new HashSet<String>();
            for (EntityDef ed : eds) {
                edNames.add(ed.getName());
            }
            notFound.removeAll(edNames);

            throw new EntityDefUndefinedException("EntityDefs " + notFound + " not found");
        }

        // Each returned def gets its ancestors' attribute and relation defs.
        if (retrieveInherited) {
            for (EntityDef ed : eds) {
                populateInheritedFieldsForEntityDef(ed, session);
            }
        }

        return eds;
    }

    /**
     * Collects descendants of the given parent names level by level. Each round finds the direct
     * children of the previous round's names and adds them to the result. recursionDepth caps the
     * rounds, and 0 means continue until a round finds no children. The starting names are not
     * part of the result. Example: A→{B, C} and B→{D} with names {A}: depth 2 gives {B, C} then
     * {D}, so the result is {B, C, D}; depth 1 gives {B, C}.
     */
    @Override
    public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> names, int recursionDepth, Session session) {
        // A negative depth is rejected; 0 is allowed and means no cap.
        if (names == null || names.isEmpty() || session == null || recursionDepth < 0) {
            throw new IllegalArgumentException();
        }
        HashSet<EntityDef> returnDefs = new HashSet<EntityDef>();
        HashSet<EntityDef> tempEntityDefs = new HashSet<EntityDef>();

        // With recursionDepth 0 the condition is always true, so only the break below ends the
        // loop.
        for (int level = 0; recursionDepth == 0 ? true : (level < recursionDepth); level++) { //loop recursionDepth times or unlimited if recursionDepth = 0

            HashSet<String> tempDefNames = new HashSet<String>();  //store prev round's entity def names

            // Round 0 starts from the caller's names. Later rounds use the names of the children
            // found in the previous round.
            if (level == 0) {
                tempDefNames.addAll(names); //copy the given names on the first round
            } else {
                //build a set of names of retrieved child entity defs
                tempDefNames.clear();
                for (EntityDef ed : tempEntityDefs) {
                    tempDefNames.add(ed.getName());
                }
            }

            Set<String> namesToQuery = new HashSet<String>();
            Set<EntityDef> edsFromCache = new HashSet<EntityDef>();

            //look for names in the cache --> this will give us the child EntityDefs
            for (String name : tempDefNames) {
                String cacheKey = name;

                // This cache maps a parent name to the ids of its direct children.
                if (cacheEntityDefIdsByParentName.contains(cacheKey)) {
                    Set<Long> edIds = (Set<Long>) cacheEntityDefIdsByParentName.get(cacheKey);
                    if (edIds != nonexistentEntityDefSet) {
                        for (Long edId : edIds) {
                            EntityDef ed = (EntityDef) session.get(EntityDef.class, edId);
                            if (ed == null) {
                                //if for one object id we get null, then invalidate all caches
                                CacheManagerFactory.getInstance().invalidateAll();
                                // The restart begins at level 0 with the original names, and the
                                // result gathered in this call is dropped.
                                return getEntityDefsForParentDefNames(names, recursionDepth, session);
                            }
                            edsFromCache.add(ed);
                        }
                    }
                } else {
                    namesToQuery.add(name);
                }
            }

            Set<EntityDef> edsFromQuery = null;
            // tempEntityDefs was already copied into tempDefNames at the top of the round, so it
            // can now collect this round's children.
            tempEntityDefs.clear(); //clear the temp set for the next round

            if (namesToQuery.size() > 0) {
                // Each uncached parent is queried on its own, so the returned children can be
                // cached under that single parent name.
                for (String name : namesToQuery) {
                    Set<String> nameSet = new HashSet<String>();
                    nameSet.add(name);

                    edsFromQuery
                            = new HashSet<EntityDef>(session.getNamedQuery("GetEntityDefsForParentDefNames")
                            .setParameterList("names", nameSet).list());

                    String cacheKey = name;

                    // An empty result caches the set placeholder, so a parent with no children is
                    // not queried again.
                    if (edsFromQuery != null && !edsFromQuery.isEmpty()) {
                        tempEntityDefs.addAll(edsFromQuery);

                        // cache all queried EntityDefs
                        Set<Long> edIds = new HashSet<Long>();
                        for (EntityDef ed : edsFromQuery) {
                            Long edId = new Long(ed.getPrimaryKey().longValue());
                            edIds.add(edId);
                        }

                        cacheEntityDefIdsByParentName.put(cacheKey, edIds);
                    } else {
                        cacheEntityDefIdsByParentName.put(cacheKey, nonexistentEntityDefSet);
                    }
                }
            }

            //add the entity defs from cache, if any
            tempEntityDefs.addAll(edsFromCache);

            //break if we didn't get any entity def in this round
            if (tempEntityDefs.size() == 0) {
                // A round with no children means there are no deeper levels. This is the only way
                // a depth-0 search ends.
                break;
            }
            // The HashSet drops any def already found in an earlier round.
            returnDefs.addAll(tempEntityDefs);
        }

        return returnDefs;
    }

    /**
     * Batch attribute def lookup by name. It shares cacheAttributeDefIdsByName with
     * getAttributeDefForName and fills in no inherited data.
     */
    @Override
    public Set<AttributeDef> getAttributeDefsForNames(Set<String> names, Session session,
                                                      boolean assertAllPresent)
            throws AttributeDefUndefinedException {

        if (names == null || names.isEmpty() || session == null) {
            throw new IllegalArgumentException();
        }

        Set<AttributeDef> ads = new HashSet<AttributeDef>();  //this set is to be retrieved
        Set<String> namesToQuery = new HashSet<String>();

        //first of all, look in the cache
        for (String name : names) {
            String cacheKey = name;
            if (cacheAttributeDefIdsByName.contains(cacheKey)) {
                Object o = cacheAttributeDefIdsByName.get(cacheKey);
                // A null cached value counts as a known miss: the name is neither added nor
                // queried.
                if (null != o) {
                    Long adId = (Long) o;
                    // The reference comparison skips only the exact placeholder object.
                    if (adId != nonexistentAttributeDef) {
                        AttributeDef ad = (AttributeDef) session.get(AttributeDef.class, adId);
                        if (ad == null) {
                            //if for one object id we get null, then invalidate all caches
                            CacheManagerFactory.getInstance().invalidateAll();
                            // All caches are invalidated and the whole batch is retried from the
                            // start.
                            return getAttributeDefsForNames(names, session, assertAllPresent);
                        }
                        ads.add(ad);
                    }
                }
            } else {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0) {
            // One query covers all names missing from the cache.
            Set<AttributeDef> adsFromQuery
                    = new HashSet<AttributeDef>(session.getNamedQuery("GetAttributeDefsForNames")
                    .setParameterList("names", namesToQuery).list());

            if (adsFromQuery == null) {
                for (String name : namesToQuery) {
                    String cacheKey = name;
                    cacheAttributeDefIdsByName.put(cacheKey, nonexistentAttributeDef);
                }
            } else {
                ads.addAll(adsFromQuery);

                // cache all queried AttributeDefs
                for (String name : namesToQuery) {
                    AttributeDef foundAd = null;

                    // Exact getName match decides which queried names get a real id and which get
                    // the placeholder.
                    for (AttributeDef ad : adsFromQuery) {
                        if (ad.getName().equals(name)) {
                            foundAd = ad;
                            break;
                        }
                    }

                    String cacheKey = name;
                    if (foundAd == null) {
                        cacheAttributeDefIdsByName.put(cacheKey, nonexistentAttributeDef);
                    } else {
                        Long adId = new Long(foundAd.getPrimaryKey().longValue());
                        cacheAttributeDefIdsByName.put(cacheKey, adId);
                    }
                }
            }
        }

        //if not all names are found -> throw exception
        if (assertAllPresent && ads.size() != names.size()) {
            // The missing names are worked out as the requested set minus the names of the defs
            // found.
            Set<String> notFound = new HashSet<String>(names);
            Set<String> adNames = new HashSet<String>();
            for (AttributeDef ad : ads) {
                adNames.add(ad.getName());
            }
            notFound.removeAll(adNames);

            throw new AttributeDefUndefinedException("AttributeDefs " + notFound + " not found");
        }

        return ads;
    }

    /**
     * Single-name lookup that shares cacheAttributeDefIdsByName with the batch method, so an id
     * cached by either is reused by both.
     */
    @Override
    public AttributeDef getAttributeDefForName(String name, Session session, boolean assertExists)
            throws AttributeDefUndefinedException {
        if (name == null || session == null) {
            throw new IllegalArgumentException();
        }
        //if for one object id we get null, then invalidate all caches
        AttributeDef ad = null;

        //first of all,try cache
        String cacheKey = name;
        if (cacheAttributeDefIdsByName.contains(cacheKey)) {
            Object o = cacheAttributeDefIdsByName.get(cacheKey);
            // A null cached value is treated like the placeholder, so the result is null with no
            // query.
            if (null == o) {
                ad = null;
            } else {
                Long adId = (Long) o;
                if (adId == nonexistentAttributeDef) {
                    ad = null;
                } else {
                    ad = (AttributeDef) session.get(AttributeDef.class, adId);
                    if (ad == null) {
                        CacheManagerFactory.getInstance().invalidateAll();
                        // After the full invalidation the retry runs the query path.
                        return getAttributeDefForName(name, session, assertExists);
                    }
                }
            }
        } else {
            // uniqueResult returns one AttributeDef or null, and Hibernate throws on several rows.
            ad = (AttributeDef) session.getNamedQuery("GetAttributeDefsForName")
                    .setString("name", name)
                    .uniqueResult();

            if (ad == null) {
                cacheAttributeDefIdsByName.put(cacheKey, nonexistentAttributeDef);
            } else {
                Long adId = new Long(ad.getPrimaryKey().longValue());
                cacheAttributeDefIdsByName.put(cacheKey, adId);
            }
        }

        // The flag is assertExists here; the miss stays cached even when the exception is thrown.
        if (assertExists && ad == null) {
            throw new AttributeDefUndefinedException("AttributeDef " + name + " not found");
        }

        return ad;
    }


    /**
     * Returns the attribute defs the query links directly to each given entity def name, with no
     * walk up parent names, merged into one set across all names.
     */
    @Override
    public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames(
            Set<String> names, Session session) {

        // Null or empty name sets are rejected.
        if (names == null || names.isEmpty()) {
            throw new IllegalArgumentException();
        }

        Set<AttributeDef> ads = new HashSet<AttributeDef>();  //this set is to be retrieved
        Set<String> namesToQuery = new HashSet<String>();

        //first of all, look in the cache
        for (String name : names) {
            String cacheKey = name;
            if (cacheAttributeDefIdsByEntityDefName.contains(cacheKey)) {
                // The value is a set of ids for that one entity def name.
                Set<Long> adIds = (Set<Long>) cacheAttributeDefIdsByEntityDefName.get(cacheKey);
                if (adIds != nonexistentAttributeDefSet) {
                    for (Long adId : adIds) {
                        AttributeDef ad = (AttributeDef) session.get(AttributeDef.class, adId);
                        if (ad == null) {
                            //if for one object id we get null, then invalidate all caches
                            CacheManagerFactory.getInstance().invalidateAll();
                            // The retry discards the attribute defs gathered so far.
                            return getNonInheritedAttributeDefsForEntityDefNames(names, session);
                        }
                        ads.add(ad);
                    }
                }
            } else {
                namesToQuery.add(name);
            }
        }

        // Each uncached name gets its own query so its result can be cached under that name alone.
        // A batch result could not be split back by entity def name.
        for (String name : namesToQuery) {
            Set<String> nameToQuery = new HashSet<String>();
            nameToQuery.add(name);
            Set<AttributeDef> adsFromQuery
                    = new HashSet<AttributeDef>(session.getNamedQuery("GetAttributeDefsForEntityDefNames")
                    .setParameterList("names", nameToQuery).list());

            String cacheKey = name;
            // An empty result caches the set placeholder, so a def with no attributes of its own
            // is not queried again.
            if (adsFromQuery != null && !adsFromQuery.isEmpty()) {
                ads.addAll(adsFromQuery);
                // cache all queried AttributeDefs
                Set<Long> adIds = new HashSet<Long>();
                for (AttributeDef ad : adsFromQuery) {
                    Long adId = new Long(ad.getPrimaryKey().longValue());
                    adIds.add(adId);
                }
                cacheAttributeDefIdsByEntityDefName.put(cacheKey, adIds);
            } else {
                cacheAttributeDefIdsByEntityDefName.put(cacheKey, nonexistentAttributeDefSet);
            }
        }

        return ads;
    }

    /**
     * Batch relation def lookup following the same steps as getAttributeDefsForNames. Names are
     * matched and reported through getRelationName rather than getName.
     */
    @Override
    public Set<RelationDef> getRelationDefsForNames(Set<String> names, Session session,
                                                    boolean assertAllPresent) throws RelationDefUndefinedException {
        if (names == null || names.isEmpty() || session == null) {
            throw new IllegalArgumentException();
        }

        Set<RelationDef> rds = new HashSet<RelationDef>();  //this set is to be retrieved

        Set<String> namesToQuery = new HashSet<String>();

        //first of all, look in the cache
        for (String name : names) {
            String cacheKey = name;
            if (cacheRelationDefIdsByName.contains(cacheKey)) {
                // The placeholder hit adds nothing for the name.
                Long rdId = (Long) cacheRelationDefIdsByName.get(cacheKey);
                if (rdId != nonexistentRelationDef) {
                    RelationDef rd = (RelationDef) session.get(RelationDef.class, rdId);
                    if (rd == null) {
                        //if for one object id we get null, then invalidate all caches
                        CacheManagerFactory.getInstance().invalidateAll();
                        // The retry starts over with the full name set after all caches are
                        // dropped.
                        return getRelationDefsForNames(names, session, assertAllPresent);
                    }
                    rds.add(rd);
                }
            } else {
                namesToQuery.add(name);
            }
        }

        if (namesToQuery.size() > 0) {
            // One query covers every uncached relation name.
            Set<RelationDef> rdsFromQuery
                    = new HashSet<RelationDef>(session.getNamedQuery("GetRelationDefsForNames")
                    .setParameterList("names", namesToQuery).list());

            if (rdsFromQuery == null) {
                for (String name : namesToQuery) {
                    String cacheKey = name;
                    cacheRelationDefIdsByName.put(cacheKey, nonexistentRelationDef);
                }
            } else {
                rds.addAll(rdsFromQuery);

                // cache all queried RelationDefs
                for (String name : namesToQuery) {
                    RelationDef foundRd = null;

                    for (RelationDef rd : rdsFromQuery) {
                        // Exact match on relation name decides each queried name's cache entry.
                        if (rd.getRelationName().equals(name)) {
                            foundRd = rd;
                            break;
                        }
                    }

                    String cacheKey = name;
                    if (foundRd == null) {
                        cacheRelationDefIdsByName.put(cacheKey, nonexistentRelationDef);
                    } else {
                        Long rdId = new Long(foundRd.getPrimaryKey().longValue());
                        cacheRelationDefIdsByName.put(cacheKey, rdId);
                    }
                }
            }
        }


        //if not all names are found -> throw exception
        if (assertAllPresent && rds.size() != names.size()) {
            // Example: names {r1, r2} with only r1 found gives notFound [r2].
            Set<String> notFound = new HashSet<String>(names);
            Set<String> rdNames = new HashSet<String>();
            for (RelationDef rd : rds) {
                rdNames.add(rd.getRelationName());
            }
            notFound.removeAll(rdNames);

            throw new RelationDefUndefinedException("RelationDefs " + notFound + " not found");
        }

        return rds;
    }

    /**
     * Single relation def lookup that shares cacheRelationDefIdsByName with
     * getRelationDefsForNames.
     */
    @Override
    public RelationDef getRelationDefForName(String name, Session session,
                                             boolean assertExists) throws RelationDefUndefinedException {
        if (name == null || session == null) {
            throw new IllegalArgumentException();
        }

        RelationDef rd = null;

        //first of all,try cache
        String cacheKey = name;
        if (cacheRelationDefIdsByName.contains(cacheKey)) {
            Long rdId = (Long) cacheRelationDefIdsByName.get(cacheKey);
            // The cached value is compared by reference with the relation placeholder.
            if (rdId == nonexistentRelationDef) {
                rd = null;
            } else {
                rd = (RelationDef) session.get(RelationDef.class, rdId);
                if (rd == null) {
                    CacheManagerFactory.getInstance().invalidateAll();
                    return getRelationDefForName(name, session, assertExists);
                }
            }
        } else {
            // uniqueResult gives one RelationDef or null.
            rd = (RelationDef) session.getNamedQuery("GetRelationDefsForName")
                    .setString("name", name)
                    .uniqueResult();

            if (rd == null) {
                cacheRelationDefIdsByName.put(cacheKey, nonexistentRelationDef);
            } else {
                Long rdId = new Long(rd.getPrimaryKey().longValue());
                cacheRelationDefIdsByName.put(cacheKey, rdId);
            }
        }

        // The miss has already been cached before this exception.
        if (assertExists && rd == null) {
            throw new RelationDefUndefinedException("RelationDef " + name + " not found");
        }

        return rd;
    }


    /**
     * Returns relation defs the source-entity query links directly to each given name, with no
     * ancestors added. It keeps per-name id sets in the source cache.
     */
    @Override
    public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames(
            Set<String> names, Session session) {

        if (names == null || names.isEmpty()) {
            throw new IllegalArgumentException();
        }

        Set<RelationDef> rds = new HashSet<RelationDef>();  //this set is to be retrieved
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names) {
            String cacheKey = name;
            if (cacheRelationDefIdsBySourceEntityDefName.contains(cacheKey)) {
                Set<Long> rdIds = (Set<Long>) cacheRelationDefIdsBySourceEntityDefName.get(cacheKey);
                // Only the set placeholder is skipped; any other set is reloaded id by id.
                if (rdIds != nonexistentRelationDefSet) {
                    for (Long rdId : rdIds) {
                        RelationDef rd = (RelationDef) session.get(RelationDef.class, rdId);
                        if (rd == null) {
                            //if for one object id we get null, then invalidate all caches
                            CacheManagerFactory.getInstance().invalidateAll();
                            // The retry drops the relation defs collected so far.
                            return getNonInheritedRelationDefsForEntityDefNames(names, session);
                        }
                        rds.add(rd);
                    }
                }
            } else {
                namesToQuery.add(name);
            }
        }

        // One query per name keeps each cache entry tied to a single source name.
        for (String name : namesToQuery) {
            Set<String> nameToQuery = new HashSet<String>();
            nameToQuery.add(name);
            Set<RelationDef> rdsFromQuery
                    = new HashSet<RelationDef>(session.getNamedQuery("GetRelationDefsForSourceEntityDefNames")
                    .setParameterList("names", nameToQuery).list());

            String cacheKey = name;
            // An empty result caches the set placeholder for that source name.
            if (rdsFromQuery != null && !rdsFromQuery.isEmpty()) {
                rds.addAll(rdsFromQuery);

                // cache all queried relationDefs
                Set<Long> rdIds = new HashSet<Long>();
                for (RelationDef rd : rdsFromQuery) {
                    Long rdId = new Long(rd.getPrimaryKey().longValue());
                    rdIds.add(rdId);
                }
                cacheRelationDefIdsBySourceEntityDefName.put(cacheKey, rdIds);
            } else {
                cacheRelationDefIdsBySourceEntityDefName.put(cacheKey, nonexistentRelationDefSet);
            }
        }

        return rds;
    }


    /**
     * Widens the target names with every ancestor of each name, then returns relation defs that
     * target any of them. Relations declared against a superclass therefore also apply to its
     * subclasses. Example: names {Car}, Car's parent Vehicle, Vehicle without a parent: allNames
     * becomes {Car, Vehicle} and both are queried.
     */
    public Set<RelationDef> getRelationDefsForTargetEntityDefNames(
            Set<String> names, Session session) {
        if (names == null || names.isEmpty()) {
            throw new IllegalArgumentException();
        }

        Set<String> allNames = new HashSet<String>();
        allNames.addAll(names);
        for (String name : names) {
            // An unknown or parentless name yields an empty set and so contributes only itself.
            Set<EntityDef> superClasses = findAllSuperclasses(name, session);
            if (superClasses != null) {
                for (EntityDef superClass : superClasses) {
                    allNames.add(superClass.getName());
                }
            }
        }
        // The widened set goes through the per-name cached target lookup.
        return getNonInheritedRelationDefsForTargetEntityDefNames(allNames, session);
    }


    /**
     * Target-side counterpart of the source lookup. It uses
     * cacheRelationDefIdsByTargetEntityDefName and does not add ancestors.
     */
    @Override
    public Set<RelationDef> getNonInheritedRelationDefsForTargetEntityDefNames(
            Set<String> names, Session session) {
        if (names == null || names.isEmpty()) {
            throw new IllegalArgumentException();
        }

        Set<RelationDef> rds = new HashSet<RelationDef>();  //this set is to be retrieved
        Set<String> namesToQuery = new HashSet<String>();

        for (String name : names) {
            String cacheKey = name;
            if (cacheRelationDefIdsByTargetEntityDefName.contains(cacheKey)) {
                Set<Long> rdIds = (Set<Long>) cacheRelationDefIdsByTargetEntityDefName.get(cacheKey);
                // A non-placeholder set is reloaded id by id through the session.
                if (rdIds != nonexistentRelationDefSet) {
                    for (Long rdId : rdIds) {
                        RelationDef rd = (RelationDef) session.get(RelationDef.class, rdId);
                        if (rd == null) {
                            CacheManagerFactory.getInstance().invalidateAll();
                            // All caches are invalidated and the lookup restarts with the same
                            // names.
                            return getNonInheritedRelationDefsForTargetEntityDefNames(names, session);
                        }
                        rds.add(rd);
                    }
                }
            } else {
                namesToQuery.add(name);
            }
        }

        // Each uncached target name is queried alone so its ids can be cached under that name.
        for (String name : namesToQuery) {
            Set<String> nameToQuery = new HashSet<String>();
            nameToQuery.add(name);
            Set<RelationDef> rdsFromQuery = new HashSet<RelationDef>(
                    session.getNamedQuery("GetRelationDefsForTargetEntityDefNames")
                            .setParameterList("names", nameToQuery).list());

            String cacheKey = name;
            // An empty result stores the set placeholder under this target name.
            if (rdsFromQuery != null && !rdsFromQuery.isEmpty()) {
                rds.addAll(rdsFromQuery);

                // cache all queried relationDefs
                Set<Long> rdIds = new HashSet<Long>();
                for (RelationDef rd : rdsFromQuery) {
                    Long rdId = new Long(rd.getPrimaryKey().longValue());
                    rdIds.add(rdId);
                }
                cacheRelationDefIdsByTargetEntityDefName.put(cacheKey, rdIds);
            } else {
                cacheRelationDefIdsByTargetEntityDefName.put(cacheKey, nonexistentRelationDefSet);
            }
        }

        return rds;
    }


    /**
     * Fetches all subclasses of a <code>EntityDef</code> object with the given name
     *
     * @param entDefName String name of the <code>EntityDef</code> for which subclasses are to be retrieved
     * @return Set <code>Set</code> containing the <code>EntityDef</code> objects for the subclasses of the given
     *         <code>EntityDef</code>
     */
    @Override
    public Set<EntityDef> findAllSubclasses(String entDefName, Session session)
            throws HibernateException {

        // An empty name is rejected as well as null.
        if (null == entDefName || entDefName.equals("") || null == session) {
            throw new IllegalArgumentException();
        }

        Set<String> names = new HashSet<String>();
        names.add(entDefName);

        // A depth of 100 stops the search 100 generations below entDefName. Passing 0 would
        // instead mean no limit.
        return getEntityDefsForParentDefNames(names, 100, session);
    }

    /**
     * Fetches all super classes of an <code>EntityDef</code> object.
     *
     * @param entDefName String name of the <code>EntityDef</code> for which superclasses are to be retrieved
     * @return Set <code>Set</code> containing the <code>EntityDef</code> objects for the superclasses of the given
     *         <code>EntityDef</code>
     */
    @Override
    public Set<EntityDef> findAllSuperclasses(String entDefName, Session session)
            throws HibernateException {

        // A null or empty name gives an empty set instead of an exception.
        if (null == entDefName || entDefName.equals("")) {
            return new HashSet<EntityDef>();
        }

        EntityDef ed;
        try {
            // With both flags false nothing inherited is filled and a miss returns null. The catch
            // only satisfies the checked exception in the signature.
            ed = getEntityDefForName(entDefName, session, false, false);
        } catch (EntityDefUndefinedException edue) {
            ed = null;
        }

        // An unknown name leaves ed null, and findSuperclass returns null for it, so the result is
        // empty.
        return findAllSuperclasses(ed, session);
    }

    /**
     * Fetches all super classes of an <code>EntityDef</code> object.
     *
     * @param ed EntityDefImpl for which superclasses are to be retrieved
     * @return Set <code>Set</code> containing the <code>EntityDef</code> objects for the superclasses of the given
     *         <code>EntityDef</code>
     */
    @Override
    public Set<EntityDef> findAllSuperclasses(EntityDef ed, Session session)
            throws HibernateException {

        Set<EntityDef> result = new HashSet<EntityDef>();

        // Walks the parent chain nearest first and stops when findSuperclass returns null: no
        // parent name, or a parent name that does not resolve. Example: A→B→C with C parentless;
        // starting at A gives {B, C}. The starting def itself is never added.
        for (EntityDef parent = findSuperclass(ed, session);
             null != parent;
             parent = findSuperclass(parent, session)) {
            result.add(parent);
        }

        return result;
    }

    /**
     * Fetches the super class of an <code>EntityDef</code> object.
     *
     * @param ed EntityDefImpl for which the superclass is to be retrieved
     * @return EntityDef <code>EntityDef</code> object for the superclass of the given
     *         <code>EntityDef</code>
     */
    @Override
    public EntityDef findSuperclass(EntityDef ed, Session session)
            throws HibernateException {

        // An empty parent name counts as no parent, the same as null.
        if (null == ed
                || null == ed.getParentDef()
                || ed.getParentDef().equals("")) {
            return null;
        }

        try {
            // The parent is stored as a name string and resolved through the cached name lookup.
            // An unresolved name ends the chain with null.
            return getEntityDefForName(ed.getParentDef(), session, false, false);
        } catch (EntityDefUndefinedException edue) {
            return null;
        }
    }

    /**
     * Fetches the super class of an <code>EntityDef</code> object.
     *
     * @param name String name of the <code>EntityDef</code> for which superclass is to be retrieved
     * @return EntityDef <code>EntityDef</code> object for the superclass of the given
     *         <code>EntityDef</code>
     */
    @Override
    public EntityDef findSuperclass(String name, Session session)
            throws HibernateException {

        // Unlike findAllSuperclasses(String), a null or empty name or a null session throws here
        // rather than returning an empty result.
        if (null == name || name.equals("") || null == session) {
            throw new IllegalArgumentException();
        }

        EntityDef ed;
        try {
            ed = getEntityDefForName(name, session, false, false);
        } catch (EntityDefUndefinedException edue) {
            ed = null;
        }
        // An unknown name returns null, so callers cannot tell it apart from a def without a
        // parent.
        if (null == ed) {
            return null;
        } else {
            return findSuperclass(ed, session);
        }
    }

    /**
     * Sets EntityDef's inherited AttributeDefs and RelationDefs.
     *
     * @param ed EntityDef on which the inherited properties are to be set.
     */
    public void populateInheritedFieldsForEntityDef(EntityDef ed, Session session) {
        // A null parent name returns early. An empty parent name passes this check, but
        // findSuperclass then returns null, so supers comes back empty.
        if (null == ed || null == ed.getParentDef()) {
            return;
        }
        // supers holds every ancestor, not just the direct parent.
        Set<EntityDef> supers = findAllSuperclasses(ed, session);
        if (null != supers) {
            Iterator<EntityDef> iter = supers.iterator();
            while (iter.hasNext()) {
                EntityDef edTemp = iter.next();
                // Each ancestor contributes only its own attribute and relation collections.
                // Because every ancestor is visited, fields from any level reach ed in one pass
                // without populating the ancestors first.
                Collection<AttributeDef> ads = edTemp.getAttributeDefsAsCollection();
                ed.addInheritedAttributeDefs(ads);
                ed.addInheritedRelationDefs(edTemp.getRelationDefsAsCollection());
            }
        }
    }
}
