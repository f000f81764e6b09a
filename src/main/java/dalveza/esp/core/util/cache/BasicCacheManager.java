package dalveza.esp.core.util.cache;

import dalveza.esp.core.util.CoreServiceLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic Cache Manager class. 
 * 
 */
public class BasicCacheManager implements CacheManager {
	
	/**
	 * The singleton instance of this class.
	 */
	protected static BasicCacheManager instance = new BasicCacheManager();	
	
	/**
	 * Mapping of cache names to cache objects.
	 */
	private Map<String,BasicCache> cacheMap = new HashMap<String,BasicCache>();
	
	// hidden constructor
	BasicCacheManager() {		
	}
	
	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.CacheManager#get(java.lang.String)
	 */
	@Override
	public BasicCache get( String key ) {		
		BasicCache cache = null;
		// Check and create share one lock, so two threads asking for the same new name get the
		// same BasicCache.
		synchronized( cacheMap ) {
			cache = cacheMap.get( key );		
			if( null == cache ) {
				// If we have not seen this key before we have to see if it
				// should be treated as a Hard cache or a Soft cache. Check
				// the hard cache list and pass along the result to our
				// cache constructor.
				cache = new BasicCache( key, HardCacheList.contains( key ) );
				// Hard or soft mode is fixed when the cache is first created. It needs an exact
				// match against HardCacheList.
				cacheMap.put( key, cache );
			}		
		}
		return cache;
	}	
	
	/**
	 * Invalidate all caches.
	 */
	@Override
	public void invalidateAll() {		
		CoreServiceLog.debug("Invalidate all caches.");
		synchronized( cacheMap ) {
			// Locks are taken cacheMap first, then each cache's own map.
			for( BasicCache cache:cacheMap.values() ) {
				cache.invalidate();
			}
		}
	}
	
	/**
	 * Invalidate all the caches for a given family.
	 * 
	 * @param keyPrefix
	 */
	@Override
	public void invalidateFamily( String keyPrefix ) {
		CoreServiceLog.debug("Invalidate cache family: " + keyPrefix);
		// The delimiter keeps families apart. "acl" becomes "acl.", which matches
		// "acl.AclsByLoginGuid" but not "aclx.Foo" or a cache named just "acl".
		String workKeyPrefix = keyPrefix + CACHE_DELIMITER;
		// Iterate over all keys in the shared cacheMap and invalidate all caches
		// that have this prefix.
		synchronized( cacheMap ) {
			// Only caches already created through get are visited.
			for( String cacheKey:cacheMap.keySet() ) {
				if( cacheKey.startsWith( workKeyPrefix ) ) {
					cacheMap.get( cacheKey ).invalidate();
				}
			}
		}
	}

	/**
	 * Not used here but the EHCache version will need to do some cleanup.
	 */
	@Override
	public void shutdown() {}
	
}
