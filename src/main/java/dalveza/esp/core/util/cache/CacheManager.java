package dalveza.esp.core.util.cache;

import java.util.Arrays;
import java.util.List;

/**
 * This interface provides a mechanism for shared caching of ESP data 
 * structures.  
 * 
 * NOTE: Internally for a replicated environment the memory cache gets
 * synchronized with all the other instances that are running in the 
 * environment. That does, of course, require that the deployment has a
 * cluster already set up and an ehcache.xml replication configuration
 * file in the config directory. The logic that sets up this replication
 * is contained within the CacheManagerFactory and EHCacheManager 
 * classes. 
 * 
 * USAGE:
 * 
 * First get a cache to manage your data.
 * 
 *     CacheManager manager = CacheManagerFactory.getInstance();
 *     Cache myCache = manager.get( "MyCacheName" );
 *     
 * Second use this to cache your datastructures.
 * 
 *     myCache.put( "myData", DATA_GOES_HERE );
 *     
 * Third.  Look for the data in the cache.
 * 
 *     myCache.get( "myData" );
 * 
 * Fourth.  [Optional] Invalidate the cache if you change the datastructure
 * so that other processes cannot see a cached copy now out of date.
 * 
 *     myCache.invalidate();	
 *     
 * IMPLEMENTATION DETAILS:  All '.' delimited strings are assumed 
 * to be related and can be invalidated together using invalidateFamily
 * 
 *     invalidateFamily( "com" ) invalidates both com.kingkong
 *     and com.kingkong.changes
 *     
 */
public interface CacheManager {
	
	/**
	 * invalidateFamily appends this delimiter to the prefix. Changing it changes which names group
	 * into a family.
	 */
	public static final String CACHE_DELIMITER = ".";	
	/**
	 * Names built from this become "acl.<name>", e.g. "acl.AclsByLoginGuid".
	 * invalidateFamily("acl") clears all four ACL caches together.
	 */
	public static final String CACHE_ACL_Family = "acl";
	public static final String CACHE_AclsByLoginGuid = CACHE_ACL_Family + CACHE_DELIMITER + "AclsByLoginGuid";
	public static final String CACHE_PermissionsByUserGuid = CACHE_ACL_Family + CACHE_DELIMITER + "PermissionsByUserGuid";
	public static final String CACHE_PermissionsByGroupGuid = CACHE_ACL_Family + CACHE_DELIMITER + "PermissionsByGroupGuid";
	public static final String CACHE_PermissionsByUserAndGroupGuid = CACHE_ACL_Family + CACHE_DELIMITER + "PermissionsByUserAndGroupGuid";	
	/**
	 * Every name built from this is "db.<name>". invalidateFamily("db") clears all of them, both
	 * the id caches and the object caches further down.
	 */
	public static final String CACHE_DB_Family = "db";
	public static final String CACHE_ServerUUID = CACHE_DB_Family + CACHE_DELIMITER + "ServerUUID";
	public static final String CACHE_DatastoreUUID = CACHE_DB_Family + CACHE_DELIMITER + "DatastoreUUID";
	public static final String CACHE_AllDomainIds = CACHE_DB_Family + CACHE_DELIMITER + "AllDomainIds";	
	public static final String CACHE_EntityIdsByGuid = CACHE_DB_Family + CACHE_DELIMITER + "EntityIdsByGuid";
	public static final String CACHE_LoginSessionIdsByGuid = CACHE_DB_Family + CACHE_DELIMITER + "LoginSessionIdsByGuid";
	public static final String CACHE_AttributeDefIdsByEntityDefName = CACHE_DB_Family + CACHE_DELIMITER + "AttributeDefIdsByEntityDefName";
	public static final String CACHE_AttributeDefIdsByName = CACHE_DB_Family + CACHE_DELIMITER + "AttributeDefIdsByName";
	public static final String CACHE_DomainIdsByEntityDefName = CACHE_DB_Family + CACHE_DELIMITER + "DomainIdsByEntityDefName";
	public static final String CACHE_DomainIdsByName = CACHE_DB_Family + CACHE_DELIMITER + "DomainIdsByName";
	public static final String CACHE_EntityDefIdsByName = CACHE_DB_Family + CACHE_DELIMITER + "EntityDefIdsByName";	
	public static final String CACHE_EntityDefIdsByParentName = CACHE_DB_Family + CACHE_DELIMITER + "EntityDefIdsByParentName";
	public static final String CACHE_RelationDefIdsByName = CACHE_DB_Family + CACHE_DELIMITER + "RelationDefIdsByName";
	public static final String CACHE_RelationDefIdsBySourceEntityDefName = CACHE_DB_Family + CACHE_DELIMITER + "RelationDefIdsBySourceEntityDefName";
	public static final String CACHE_RelationDefIdsByTargetEntityDefName = CACHE_DB_Family + CACHE_DELIMITER + "RelationDefIdsByTargetEntityDefName";
	public static final String CACHE_UserInGroup = CACHE_DB_Family + CACHE_DELIMITER + "UserInGroup";		
	public static final String CACHE_AllSubclassEntityDefs = CACHE_DB_Family + CACHE_DELIMITER + "AllSubclassEntityDefs"; 
	public static final String CACHE_AllSuperclassEntityDefs = CACHE_DB_Family + CACHE_DELIMITER + "AllSuperclassEntityDefs";
	public static final String CACHE_SuperclassEntityDef = CACHE_DB_Family + CACHE_DELIMITER + "SuperclassEntityDef";
	// When you make code changes to the name of a cached object it must change here also. 
	public static final String CACHE_AllDomains = CACHE_DB_Family + CACHE_DELIMITER + "AllDomains";
	/**
	 * These share the "db" family with the id caches above. A db family invalidation always drops
	 * both kinds together, which keeps ids and objects consistent.
	 */
	public static final String CACHE_AttributeDefsByName = CACHE_DB_Family + CACHE_DELIMITER + "AttributeDefsByName";
	public static final String CACHE_DomainsByName = CACHE_DB_Family + CACHE_DELIMITER + "DomainsByName";
	public static final String CACHE_DomainsByEntityDefName = CACHE_DB_Family + CACHE_DELIMITER + "DomainsByEntityDefName";
	public static final String CACHE_EntityDefsByName = CACHE_DB_Family + CACHE_DELIMITER + "EntityDefsByName";
	public static final String CACHE_EntityDefsByAttributeDefName = CACHE_DB_Family + CACHE_DELIMITER + "EntityDefsByAttributeDefName";
	public static final String CACHE_RelationDefsByName = CACHE_DB_Family + CACHE_DELIMITER + "RelationDefsByName";
	public static final String CACHE_RelationDefsByTargetEntityDefName =  CACHE_DB_Family + CACHE_DELIMITER + "RelationDefsByTargetEntityDefName";
	public static final String CACHE_EntityDefsByRelationDefName = CACHE_DB_Family + CACHE_DELIMITER + "EntityDefsByRelationDefName";
	
	// Seat usage and restriction information.
	public static final String CACHE_SeatUsage = "seat.Usage";
	/**
	 * The seat names are literals rather than built from a family constant. They still form the
	 * family "seat" by their text, since matching is only by string prefix.
	 */
	public static final String CACHE_SeatRestrictions = "seat.Restrictions";	
	/**
	 * All three names here are listed in HardCacheList, so BasicCacheManager holds their items by
	 * hard references and memory pressure never clears them. That list comes from Arrays.asList
	 * and is fixed size. Adding a hard cache means editing its declaration, because add at runtime
	 * throws UnsupportedOperationException.
	 */
	public static final String CACHE_ChangesCache = "changes.Cache";
		
	/**
	 * Caches that hold their items by hard references.  All other
	 * caches use Soft references.  To make a cache a hard cache add the
	 * name of the cache to this list via the constant Name.  Use the
	 * single dot format.  asset.Usage is a sub cache of "asset" but
	 * .asset.Usage is NOT.  
	 */
	public static final List<String> HardCacheList = Arrays.asList( 
		CACHE_SeatUsage,
		CACHE_SeatRestrictions,				
		CACHE_ChangesCache 
	);
		
	/**
	 * Get a named cache that can be used to cache data.
	 * 
	 * @param key - name of the cache
	 * @return
	 */
	public Cache get( String key );
	
	/**
	 * Invalidate all Caches.	
	 */
	public void invalidateAll();
	
	/**
	 * Invalidate all Caches that match this family name.
	 * 
	 * @param keyPrefix - caches starting with this string get invalidated.
	 */
	public void invalidateFamily( String keyPrefix );
	
	/**
	 * Shutdown this caching system.
	 */
	public void shutdown();
	
}
