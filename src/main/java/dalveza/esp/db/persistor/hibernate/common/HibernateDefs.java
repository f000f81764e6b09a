package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.DefsIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationDefUndefinedException;
import dalveza.esp.db.persistor.hibernate.DefsQueries;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

/**
 * This is the implementation of the DefsIF (interface).
 * The queries are delegated to DefsQueries; results are evicted
 * from the session and cached.
 *
 * @see DefsIF
 */

public class HibernateDefs extends HibernateAbstractSubinterface implements DefsIF {

	/**
	 * These caches are static, so every HibernateDefs instance shares them. Their keys never
	 * include the Credentials, so an entry loaded under one caller's credentials is returned to
	 * any later caller. Entries are only ever added in this class; nothing here removes or
	 * refreshes them.
	 */
	private static Cache cacheAllSubclassEntityDefs = CacheManagerFactory.getInstance().get("db.AllSubclassEntityDefs");
	private static Cache cacheAllSuperclassEntityDefs = CacheManagerFactory.getInstance().get("db.AllSuperclassEntityDefs");
	private static Cache cacheSuperclassEntityDef = CacheManagerFactory.getInstance().get("db.SuperclassEntityDef");
	
	/**
	 * Keyed by the boxed retrieveInherited flag, so this cache holds at most two entries.
	 */
	private static Cache cacheAllDomains = CacheManagerFactory.getInstance().get("db.AllDomains");

	private static Cache cacheAttributeDefsByName = CacheManagerFactory.getInstance().get("db.AttributeDefsByName");
	/**
	 * Keys in this cache, cacheDomainsByEntityDefName and cacheEntityDefsByName are name + ":" +
	 * retrieveInherited. For example, "Order:true" and "Order:false" are separate entries for the
	 * same name.
	 */
	private static Cache cacheDomainsByName = CacheManagerFactory.getInstance().get("db.DomainsByName");
	private static Cache cacheDomainsByEntityDefName = CacheManagerFactory.getInstance().get("db.DomainsByEntityDefName");
	private static Cache cacheEntityDefsByName = CacheManagerFactory.getInstance().get("db.EntityDefsByName");
	private static Cache cacheEntityDefsByAttributeDefName = CacheManagerFactory.getInstance().get("db.EntityDefsByAttributeDefName");
	private static Cache cacheRelationDefsByName = CacheManagerFactory.getInstance().get("db.RelationDefsByName");
	private static Cache cacheRelationDefsByTargetEntityDefName = CacheManagerFactory.getInstance().get("db.RelationDefsByTargetEntityDefName");
	private static Cache cacheEntityDefsByRelationDefName = CacheManagerFactory.getInstance().get("db.EntityDefsByRelationDefName");
	
	public HibernateDefs(PersistorIF persistor) {
		super(persistor);
	}

	/**
	 * Returns a Set of EntityDefs that are subclasses of
     * the specified EntityDef.
	 *
	 * @param entDefName
	 *            The name of the specified EntityDef.
	 * @param creds
	 *            The credentials.
	 *
	 * @return A Set of EntityDefs that are all subclasses of
     * the specified EntityDef.
	 *
	 * @throws PersistenceException
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<EntityDef> findAllSubclasses(final String entDefName, Credentials creds)
			throws PersistenceException {
		// A hit is any non-null value. A null result stored below is therefore never a hit, and a
		// name the query does not find goes back to the database on every call.
		Object o = cacheAllSubclassEntityDefs.get(entDefName);
		if (o != null) return (Set<EntityDef>)o;
		
		HibernateTransaction<String,Set<EntityDef>> tx =
			new HibernateTransaction<String,Set<EntityDef>>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.findAllSubclasses(this.inputObject,session);
					// Results are evicted before they leave the transaction, so the objects put in
					// the cache are detached from this session. Later changes to them are not
					// flushed by it.
					if (this.returnObject != null)
						for (EntityDef ed : this.returnObject)
							session.evict(ed);
				}
			};
		o = tx.doTransaction(entDefName);
		cacheAllSubclassEntityDefs.put(entDefName, o);
		return (Set<EntityDef>)o;
	}
	/**
	 * Returns a Set of EntityDefs ultimate superclasses of the specified
     * EntityDef.
	 *
	 * @param entDefName
	 *            The name of the specified EntityDef.
	 * @param creds
	 *            The credentials.
	 *
	 * @return A Set of EntityDef ultimate superclasses of the specified
     * EntityDef.
	 *
	 * @throws PersistenceException
	 */
	@SuppressWarnings("unchecked")
	public Set<EntityDef> findAllSuperclasses(final String entDefName, Credentials creds)
			throws PersistenceException {
		Object o = cacheAllSuperclassEntityDefs.get(entDefName);
		if (o != null) return (Set<EntityDef>)o;
		
		HibernateTransaction<String,Set<EntityDef>> tx =
			new HibernateTransaction<String,Set<EntityDef>>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.findAllSuperclasses(this.inputObject,session);
					if (this.returnObject != null)
						for (EntityDef ed : this.returnObject)
							session.evict(ed);
				}
			};
		o = tx.doTransaction(entDefName);
		cacheAllSuperclassEntityDefs.put(entDefName, o);
		return (Set<EntityDef>)o;
	}

	/**
	 * Returns a Set of EntityDef ultimate superclasses of the specified
     * EntityDef.
	 *
	 * @param ed
	 *            The specified EntityDef.
	 * @param creds
	 *            The credentials.
	 *
	 * @return A Set of EntityDef ultimate superclasses of the specified
     * EntityDef.
	 *
	 * @throws PersistenceException
	 */
	public Set<EntityDef> findAllSuperclasses(EntityDef ed, Credentials creds)
		throws PersistenceException {

		// Delegates by name, so both overloads share cacheAllSuperclassEntityDefs.
		return findAllSuperclasses(ed.getName(), creds);
	}

	/**
	 * Returns the superclass of the
     * specified EntityDef.
	 *
	 * @param entDefName
	 *            The name of the specified EntityDef.
	 * @param creds
	 *            The credentials.
	 *
	 * @return The superclass of the
     * specified EntityDef.
	 *
	 * @throws PersistenceException
	 */
	public EntityDef findSuperclass(final String entDefName, Credentials creds)
			throws PersistenceException {
		// Same null-as-miss rule as findAllSubclasses: an EntityDef with no superclass is looked
		// up again on every call.
		Object o = cacheSuperclassEntityDef.get(entDefName);
		if (o != null) return (EntityDef)o;
		
		HibernateTransaction<String,EntityDef> tx =
			new HibernateTransaction<String,EntityDef>(creds) {
				@SuppressWarnings( { "unchecked" })
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.findSuperclass(this.inputObject,session);
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		o = tx.doTransaction(entDefName);
		cacheSuperclassEntityDef.put(entDefName, o);
		return (EntityDef)o;
	}

	/**
	 * Returns the superclass of the
     * specified EntityDef.
	 *
	 * @param ed
	 *            The specified EntityDef.
	 * @param creds
	 *            The credentials.
	 *
	 * @return The superclass of the
     * specified EntityDef.
	 *
	 * @throws PersistenceException
	 */
	public EntityDef findSuperclass(EntityDef ed, Credentials creds)
		throws PersistenceException {

		// Delegates by name, so both overloads share cacheSuperclassEntityDef.
		return findSuperclass(ed.getName(), creds);
	}

	/**
	 * Get all of the domains.
	 *
	 * @param retrieveInherited
	 *			If true, include inherited items;
	 *			otherwise only include noninherited items.
	 * @param creds
	 *            	The credentials.
	 *
	 * @return A Set of Domains.
	 *
	 * @throws PersistenceException
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<Domain> getAllDomains(
			final boolean retrieveInherited,
			Credentials creds)
			throws PersistenceException {
		// retrieveInherited autoboxes to Boolean and serves as both the cache key and the
		// transaction input.
		Object o = cacheAllDomains.get(retrieveInherited);
		if (o != null) return (Set<Domain>)o;
		
		HibernateTransaction<Boolean,Set<Domain>> tx =
			new HibernateTransaction<Boolean,Set<Domain>>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getAllDomains(
								session,
								this.inputObject.booleanValue());
					if (this.returnObject != null)
						for (Domain d : this.returnObject)
							session.evict(d);
				}
			};
		o = tx.doTransaction(retrieveInherited);
		cacheAllDomains.put(retrieveInherited, o);
		return (Set<Domain>)o;
	}

	/**
	 * Look up an AttributeDef by its name.
	 *
	 * @param name
	 *          The name of the AttributeDef to retrieve.
	 * @param assertExists
	 * 		If true, then throw an exception if the AttributeDef
	 * 		is not found.
	 * @param creds
	 *            The credentials.
	 *
	 * @return The AttributeDef with the specified name, or null if not found.
	 *
	 * @throws AttributeDefUndefinedException
	 * @throws PersistenceException
	 */
	@Override
	public AttributeDef getAttributeDefForName(String name, boolean assertExists, Credentials creds)
			throws AttributeDefUndefinedException, PersistenceException {
		// assertExists is not part of the key. A hit is never null, so the flag only matters on a
		// miss, when the query may throw.
		Object o = cacheAttributeDefsByName.get(name);
		if (o != null) return (AttributeDef)o;
		
		HibernateTransaction<Object[],AttributeDef> tx =
			new HibernateTransaction<Object[],AttributeDef>(creds,false) {
				@SuppressWarnings( { "unchecked" })
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getAttributeDefForName(
								(String)this.inputObject[0], // name
								session,
								(Boolean)this.inputObject[1]); // assertExists
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		// The array order must match the casts in doDatabaseTransaction: index 0 is the name,
		// index 1 is assertExists.
		o = tx.doTransaction(new Object[] { name, assertExists });
		cacheAttributeDefsByName.put(name, o);
		return (AttributeDef)o;
	}

	/**
	 * Get the AttributeDefs with the specified names.
	 *
	 * @param names
	 * 		The names of the sought AttributeDefs.
	 * @param assertAllPresent
	 * 		If true, then throw an exception if not all of the
	 * 		AttributeDefs were found.
	 * @param creds
	 *            The credentials.
	 *
	 * @return The found AttributeDefs with the specified names.
	 *
	 * @throws AttributeDefUndefinedException
	 * @throws PersistenceException
	 */
	public Set<AttributeDef> getAttributeDefsForNames(Set<String> names, boolean assertAllPresent, Credentials creds)
			throws AttributeDefUndefinedException, PersistenceException {
		// Cached names go straight into the result and only the misses are queried.
		// assertAllPresent is therefore checked against the uncached names only; a cached entry is
		// non-null, so that name was already found.
		Set<AttributeDef> ret = new HashSet<AttributeDef>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			Object o = cacheAttributeDefsByName.get(name);
			if (null == o)
				namesToQuery.add(name);
			else
				ret.add((AttributeDef)o);
		}
		
		// An empty names set, or one served entirely from the cache, opens no transaction.
		if (namesToQuery.size() > 0) {
			HibernateTransaction<Object[],Set<AttributeDef>> tx =
				new HibernateTransaction<Object[],Set<AttributeDef>>(creds) {
					@Override
					protected void doDatabaseTransaction(Session session)
							throws PersistenceException {
	
						DefsQueries defsQueries = new DefsQueries();
						this.returnObject = 
							defsQueries.getAttributeDefsForNames(
									(Set<String>)this.inputObject[0],
									session,
									(Boolean)this.inputObject[1]); // assertAllPresent
						if (this.returnObject != null)
							for (AttributeDef ad : this.returnObject) {
								session.evict(ad);
								// Each found AttributeDef is cached under its own name, so a later
								// getAttributeDefForName for that name is a hit.
								cacheAttributeDefsByName.put(ad.getName(), ad);
							}
					}
				};
			Set<AttributeDef> ads = 
				tx.doTransaction(new Object[] { namesToQuery, assertAllPresent });
			ret.addAll(ads);
		}
		
		return ret;
	}

	/**
	 * Look up a Domain by its name.
	 *
	 * @param name
	 *            The name of the specified Domain.
	 * @param retrieveInherited
	 *			If true, include inherited items;
	 *			otherwise only include noninherited items.
	 * @param assertPresent
	 *          If true, throw an exception if domain is not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return The sought Domain, or null if not found
     * and assertPresent==false.
	 *
	 * @throws DomainUndefinedException
	 * @throws PersistenceException
	 */
	@Override
	public Domain getDomainForName(
			String name,
			boolean retrieveInherited,
			boolean assertPresent,
			Credentials creds)
			throws DomainUndefinedException, PersistenceException {
		// Same key format as getDomainsForNames. Both must build it identically for a batch load
		// to serve later single lookups, and the reverse.
		String cacheKey = name+":"+retrieveInherited;
		Object o = cacheDomainsByName.get(cacheKey);
		if (o != null) return (Domain)o;
		
		HibernateTransaction<Object[],Domain> tx =
			new HibernateTransaction<Object[],Domain>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getDomainForName(
								(String)this.inputObject[0], // name
								session,
								(Boolean)this.inputObject[1], // retrieveInherited
								(Boolean)this.inputObject[2]); // assertPresent
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		// The array order must match the casts above: name, retrieveInherited, assertPresent.
		o = tx.doTransaction(new Object[] { name, retrieveInherited, assertPresent });
		cacheDomainsByName.put(cacheKey, o);
		return (Domain)o;
	}

	/**
	 * Look up Domains by their names.
	 *
	 * @param names
	 *            The names of the sought Domains.
	 * @param retrieveInherited
	 *			If true, include inherited items;
	 *			otherwise only include noninherited items.
	 * @param assertAllPresent
	 *          If true, throw an exception if any of the domains are not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return A Set of the found Domains with the specified names.
	 *
	 * @throws DomainUndefinedException
	 * @throws PersistenceException
	 */
	@Override
	public Set<Domain> getDomainsForNames(
			Set<String> names,
			boolean retrieveInherited,
			boolean assertAllPresent,
			Credentials creds)
			throws DomainUndefinedException, PersistenceException {
		Set<Domain> ret = new HashSet<Domain>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			String cacheKey = name+":"+retrieveInherited;
			Object o = cacheDomainsByName.get(cacheKey);
			if (null == o)
				namesToQuery.add(name);
			else
				ret.add((Domain)o);
		}
		
		if (namesToQuery.size() > 0) {
			HibernateTransaction<Object[],Set<Domain>> tx =
				new HibernateTransaction<Object[],Set<Domain>>(creds) {
					@Override
					protected void doDatabaseTransaction(Session session)
							throws PersistenceException {
	
						DefsQueries defsQueries = new DefsQueries();
						this.returnObject = 
							defsQueries.getDomainsForNames(
									(Set<String>)this.inputObject[0],
									session,
									(Boolean)this.inputObject[1], // retrieveInherited
									(Boolean)this.inputObject[2]); // assertAllPresent
						if (this.returnObject != null)
							for (Domain d : this.returnObject) {
								session.evict(d);
								// inputObject[1] is a Boolean, and its string form matches the
								// boolean concatenated in getDomainForName. "Order:" +
								// Boolean.TRUE and "Order:" + true both give "Order:true", so
								// batch and single lookups share entries.
								String cacheKey = d.getName()+":"+this.inputObject[1];
								cacheDomainsByName.put(cacheKey, d);
							}
					}
				};
			Set<Domain> ds = 
				tx.doTransaction(new Object[] { namesToQuery, retrieveInherited, assertAllPresent });
			ret.addAll(ds);
		}
		
		return ret;
	}
	
	/**
	 * Get a domain associated with an EntityDef by name.
	 *
	 * @param entityDefName
	 *          The name of the specified EntityDef.
	 * @param retrieveInherited
	 *			If true, include inherited items;
	 *			otherwise only include noninherited items.
	 * @param assertPresent
	 *          If true, throw an exception if domain is not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return A Domain associated with the specified EntityDef,
     * or null if not found and assertPresent==false.
	 *
	 * @throws EntityDefUndefinedException
	 * @throws PersistenceException
	 */
	public Domain getDomainForEntityDefName(
			String entityDefName,
			boolean retrieveInherited,
			boolean assertPresent,
			Credentials creds)
			throws EntityDefUndefinedException, PersistenceException {
		// Keyed by the EntityDef's name, not the Domain's, so entries here never serve
		// getDomainForName. assertPresent is not part of the key.
		String cacheKey = entityDefName+":"+retrieveInherited;
		Object o = cacheDomainsByEntityDefName.get(cacheKey);
		if (o != null) return (Domain)o;
		
		HibernateTransaction<Object[],Domain> tx =
			new HibernateTransaction<Object[],Domain>(creds) {

				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getDomainForEntityDefName(
								(String)this.inputObject[0],
								session,
								(Boolean)this.inputObject[1],
								(Boolean)this.inputObject[2]);
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		o = tx.doTransaction(new Object[] { entityDefName, retrieveInherited, assertPresent });
		cacheDomainsByEntityDefName.put(cacheKey, o);
		return (Domain)o;
	}

	/**
	 * Look up an EntityDef by its name.
	 *
	 * @param name
	 *            The name of the specified EntityDef.
	 * @param retrieveInherited
	 *			If true, include inherited items;
	 *			otherwise only include noninherited items.
	 * @param assertPresent
	 *          If true, throw an exception if entityDef is not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return The EntityDef with the specified name, or null if not found and
     * assertPresent==false.
	 *
	 * @throws EntityDefUndefinedException
	 * @throws PersistenceException
	 */
	@Override
	public EntityDef getEntityDefForName(
			String name,
			boolean retrieveInherited,
			boolean assertPresent,
			Credentials creds)
			throws EntityDefUndefinedException, PersistenceException {
		// Shares its key format with getEntityDefsForNames, so entries written by either method
		// are found by both.
		String cacheKey = name+":"+retrieveInherited;
		Object o = cacheEntityDefsByName.get(cacheKey);
		if (o != null) return (EntityDef)o;
		
		HibernateTransaction<Object[],EntityDef> tx =
			new HibernateTransaction<Object[],EntityDef>(creds,false) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getEntityDefForName(
								(String)this.inputObject[0], // name
								session,
								(Boolean)this.inputObject[1], // retrieveInherited
								(Boolean)this.inputObject[2]); // assertPresent
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		o = tx.doTransaction(new Object[] { name, retrieveInherited, assertPresent });
		cacheEntityDefsByName.put(cacheKey,o);
		return (EntityDef)o;
	}

	/**
	 * Look up EntityDefs by their names.
	 *
	 * @param names
	 *            The names of the sought EntityDefs.
	 * @param retrieveInherited
	 *			If true, include inherited items;
	 *			otherwise only include noninherited items.
	 * @param assertAllPresent
	 *          If true, throw an exception if any of the entityDefs are not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return A Set of the found EntityDefs with the specified names.
	 *
	 * @throws PersistenceException
	 */
	public Set<EntityDef> getEntityDefsForNames(
			Set<String> names,
			boolean retrieveInherited,
			boolean assertAllPresent,
			Credentials creds)
			throws PersistenceException {

		Set<EntityDef> ret = new HashSet<EntityDef>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			String cacheKey = name+":"+retrieveInherited;
			Object o = cacheEntityDefsByName.get(cacheKey);
			if (null == o)
				namesToQuery.add(name);
			else
				ret.add((EntityDef)o);
		}
		
		if (namesToQuery.size() > 0) {
			HibernateTransaction<Object[],Set<EntityDef>> tx =
				new HibernateTransaction<Object[],Set<EntityDef>>(creds) {
					@Override
					protected void doDatabaseTransaction(Session session)
							throws PersistenceException {
	
						DefsQueries defsQueries = new DefsQueries();
						this.returnObject = 
							defsQueries.getEntityDefsForNames(
									(Set<String>)this.inputObject[0],
									session,
									(Boolean)this.inputObject[1], // retrieveInherited
									(Boolean)this.inputObject[2]); // assertAllPresent
						if (this.returnObject != null)
							for (EntityDef ed : this.returnObject) {
								session.evict(ed);
								// Same key as getEntityDefForName. For example, name "Order" with
								// retrieveInherited true gives "Order:true".
								String cacheKey = ed.getName()+":"+this.inputObject[1];
								cacheEntityDefsByName.put(cacheKey, ed);
								this.returnObject.add(ed);
							}
					}
				};
			Set<EntityDef> eds = tx.doTransaction(new Object[] { namesToQuery, retrieveInherited, assertAllPresent });
			ret.addAll(eds);
		}
		
		return ret;
	}

	/**
	 * Look up the EntityDef's child EntityDefs.
	 * This gets a bit tricky if there are loops in the EntityDef graph.
	 * So, recursionDepth is used to limit our survey depth.
	 *
	 * @param names
	 *            The names of the parent EntityDefs.
	 * @param recursionDepth
	 *      The number of levels of parent-child recursion to be computed.
	 * @param creds
	 *		The credentials.
	 *
	 * @return A Set of the found child EntityDefs.
	 *
	 * @throws PersistenceException
	 */
	public Set<EntityDef> getEntityDefsForParentDefNames(Set<String> names, int recursionDepth,
			Credentials creds)
			throws PersistenceException {

		// Not cached, so every call runs the query. recursionDepth is passed through unchanged and
		// is what bounds the walk when the parent-child graph has loops.
		HibernateTransaction<Object[],Set<EntityDef>> tx =
			new HibernateTransaction<Object[],Set<EntityDef>>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {
	
					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getEntityDefsForParentDefNames(
								(Set<String>)this.inputObject[0],
								(Integer)this.inputObject[1],
								session);
					if (this.returnObject != null)
						for (EntityDef ed : this.returnObject)
							session.evict(ed);
				}
			};
		return tx.doTransaction(new Object[] { names, recursionDepth });
	}

	/**
	 * Look up the EntityDef that contains a specific AttributeDef.
	 *
	 * @param attributeDefName
	 *            The name of the sought AttributeDef.
	 * @param assertPresent
	 *			If true, then throw an exception if the AttributeDef is not found.
	 * @param creds
	 *            The credentials.
	 *
	 * @return The EntityDef containing the sought AttributeDef, or null if not found.
	 *
	 * @throws AttributeDefUndefinedException
	 * @throws PersistenceException
	 */
	public EntityDef getEntityDefForAttributeDefName(String attributeDefName,
			boolean assertPresent, Credentials creds)
			throws AttributeDefUndefinedException, PersistenceException {
		// Keyed by the AttributeDef's name, not the EntityDef's, so this cache is separate from
		// cacheEntityDefsByName.
		Object o = cacheEntityDefsByAttributeDefName.get(attributeDefName);
		if (o != null) return (EntityDef)o;
		
		HibernateTransaction<Object[],EntityDef> tx =
			new HibernateTransaction<Object[],EntityDef>(creds) {

				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					// Reuses the AttributeDef lookup and keeps only its owning EntityDef. The
					// AttributeDef itself is neither evicted nor put into
					// cacheAttributeDefsByName.
					AttributeDef result = 
						defsQueries.getAttributeDefForName(
								(String)this.inputObject[0],
								session,
								(Boolean)this.inputObject[1]);
					if (result != null)
						this.returnObject = result.getEntityDef();
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		o = tx.doTransaction(new Object[] { attributeDefName, assertPresent });
		cacheEntityDefsByAttributeDefName.put(attributeDefName, o);
		return (EntityDef)o;
	}

	/**
	 * Look up AttributeDefs of an EntityDef.
	 *
	 * @param names
	 *            The names of EntityDefs for which to find own AttributeDefs.
	 * @param creds
	 *            The credentials.
	 *
	 * @return A Set of non-inherited AttributeDefs for the
     * specified EntityDefs.
	 *
	 * @throws PersistenceException
	 */
	public Set<AttributeDef> getNonInheritedAttributeDefsForEntityDefNames(Set<String> names, Credentials creds) throws PersistenceException {

		// Not cached, so every call runs the query.
		HibernateTransaction<Set<String>,Set<AttributeDef>> tx =
			new HibernateTransaction<Set<String>,Set<AttributeDef>>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {
	
					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getNonInheritedAttributeDefsForEntityDefNames(this.inputObject,
								session);
					if (this.returnObject != null)
						for (AttributeDef ad : this.returnObject)
							session.evict(ad);
				}
			};
		return tx.doTransaction(names);
	}

	/**
	 * Look up RelationDefs of an EntityDef.
	 *
	 * @param names
	 *            The names of EntityDefs for which to find own RelationDefs.
	 * @param creds
	 *            The credentials.
	 *
	 * @return A Set of non-inherited RelationDefs for the
     * specified EntityDefs.
	 *
	 * @throws PersistenceException
	 */
	public Set<RelationDef> getNonInheritedRelationDefsForEntityDefNames(Set<String> names,
			Credentials creds) throws PersistenceException {

		// Not cached, so every call runs the query.
		HibernateTransaction<Set<String>,Set<RelationDef>> tx =
			new HibernateTransaction<Set<String>,Set<RelationDef>>(creds) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {
	
					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getNonInheritedRelationDefsForEntityDefNames(this.inputObject,
								session);
					if (this.returnObject != null)
						for (RelationDef rd : this.returnObject)
							session.evict(rd);
				}
			};
		return tx.doTransaction(names);
	}

	/**
	 * Look up a RelationDef by its name.
	 *
	 * @param name
	 *          The name of the specified RelationDef.
	 * @param assertExists
	 * 		If true, throw an exception if the RelationDef is not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return The RelationDef with the specified name, or null if not found and assertExists==false.
	 *
	 * @throws RelationDefUndefinedException
	 * @throws PersistenceException
	 */
	@Override
	public RelationDef getRelationDefForName(
			String name,
			boolean assertExists,
			Credentials creds)
			throws RelationDefUndefinedException, PersistenceException {
		Object o = cacheRelationDefsByName.get(name);
		if (o != null) return (RelationDef)o;
		
		HibernateTransaction<Object[],RelationDef> tx =
			new HibernateTransaction<Object[],RelationDef>(creds,false) {
				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					this.returnObject = 
						defsQueries.getRelationDefForName(
								(String)this.inputObject[0], // name
								session,
								(Boolean)this.inputObject[1]); // assertExists
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		// The array order must match the casts above: index 0 is the name, index 1 is
		// assertExists.
		o = tx.doTransaction(new Object[] { name, assertExists });
		cacheRelationDefsByName.put(name, o);
		return (RelationDef)o;
	}

	/**
	 * Look up RelationDefs by their names.
	 *
	 * @param names
	 *            The names of the sought RelationDefs.
	 * @param assertAllPresent
	 *          If true, throw an exception if any of the relationDefs are not found.
	 * @param creds
	 *          The credentials.
	 *
	 * @return A Set of the found RelationDefs with the specified names.
	 *
	 * @throws RelationDefUndefinedException
	 * @throws PersistenceException
	 */
	public Set<RelationDef> getRelationDefsForNames(Set<String> names,
			boolean assertAllPresent, Credentials creds)
			throws RelationDefUndefinedException, PersistenceException {
		Set<RelationDef> ret = new HashSet<RelationDef>();
		Set<String> namesToQuery = new HashSet<String>();
		for (String name : names) {
			// Single and batch RelationDef lookups share this cache, keyed by the plain name with
			// no inherited flag.
			Object o = cacheRelationDefsByName.get(name);
			if (null == o)
				namesToQuery.add(name);
			else
				ret.add((RelationDef)o);
		}
		
		if (namesToQuery.size() > 0) {
			HibernateTransaction<Object[],Set<RelationDef>> tx =
				new HibernateTransaction<Object[],Set<RelationDef>>(creds) {
					@Override
					protected void doDatabaseTransaction(Session session)
							throws PersistenceException {
	
						DefsQueries defsQueries = new DefsQueries();
						this.returnObject = 
							defsQueries.getRelationDefsForNames(
									(Set<String>)this.inputObject[0],
									session,
									(Boolean)this.inputObject[1]); // assertAllPresent
						if (this.returnObject != null)
							for (RelationDef rd : this.returnObject) {
								session.evict(rd);
								// Keyed by getRelationName(). getRelationDefForName finds this
								// entry only when its name argument equals that value.
								cacheRelationDefsByName.put(rd.getRelationName(), rd);
							}
					}
				};
			Set<RelationDef> rds = 
				tx.doTransaction(new Object[] { namesToQuery, assertAllPresent });
			ret.addAll(rds);
		}
		
		return ret;
	}

	/**
	 * Look up RelationDefs by the name of their target entities.
	 * @param name
	 *            The name of the target entity.
	 * @param creds
	 *          The credentials.
	 *
	 * @return A Set of the found RelationDefs with targets of specifed entity.
	 *
	 * @throws PersistenceException
 	 */
	@SuppressWarnings("unchecked")
	public Set<RelationDef> getRelationDefsForTargetEntityDefName(String name,
			Credentials creds)
			throws PersistenceException {
		// Keyed by the target EntityDef's name. The cached Set is the one the query returned for
		// that name.
		Object o = cacheRelationDefsByTargetEntityDefName.get(name);
		if (o != null) return (Set<RelationDef>)o;
		
		HibernateTransaction<String,Set<RelationDef>> tx =
				new HibernateTransaction<String,Set<RelationDef>>(creds) {

					@Override
					protected void doDatabaseTransaction(Session session)
							throws PersistenceException {

						DefsQueries defsQueries = new DefsQueries();
						// The plural query takes a set, so the single name is wrapped in a
						// one-element set.
						Set<String> entityDefNames = new HashSet<String>();
						entityDefNames.add(this.inputObject);
						this.returnObject = 
							defsQueries.getRelationDefsForTargetEntityDefNames(
									entityDefNames,
									session);
						if (this.returnObject != null)
							for (RelationDef rd : this.returnObject)
								session.evict(rd);
					}
				};
		o = tx.doTransaction(name);
		cacheRelationDefsByTargetEntityDefName.put(name, o);
		return (Set<RelationDef>)o;
	}
	
	/**
	 * Look up the EntityDef of the source entity for a specific RelationDef.
	 *
	 * @param relationDefName
	 *            The name of the sought RelationDef.
	 * @param assertExists
	 * 		If true, throw an exception if the RelationDef is not found.
	 * @param creds
	 *            The credentials.
	 *
	 * @return The source EntityDef for the sought RelationDef, or null if not
     * found and assertExists==false.
	 *
	 * @throws RelationDefUndefinedException
	 * @throws PersistenceException
	 */
	@Override
	public EntityDef getSourceEntityDefForRelationDefName(
			String relationDefName,
			boolean assertExists,
			Credentials creds)
			throws RelationDefUndefinedException, PersistenceException {
		Object o = cacheEntityDefsByRelationDefName.get(relationDefName);
		if (o != null) return (EntityDef)o;
		
		HibernateTransaction<Object[],EntityDef> tx =
			new HibernateTransaction<Object[],EntityDef>(creds,false) {

				@Override
				protected void doDatabaseTransaction(Session session)
						throws PersistenceException {

					DefsQueries defsQueries = new DefsQueries();
					// Reuses the RelationDef lookup by name and keeps only its source EntityDef.
					// The RelationDef is not evicted here or put into cacheRelationDefsByName.
					RelationDef result = 
						defsQueries.getRelationDefForName(
								(String)this.inputObject[0],
								session,
								(Boolean)this.inputObject[1]);
					if (result != null)
						this.returnObject = result.getSourceEntityDef();
					if (this.returnObject != null)
						session.evict(this.returnObject);
				}
			};
		o = tx.doTransaction(new Object[] { relationDefName, assertExists });
		cacheEntityDefsByRelationDefName.put(relationDefName, o);
		return (EntityDef)o;
	}
}
