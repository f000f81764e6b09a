package dalveza.esp.core.util.cache;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.system.FailoverUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * CacheManager class specific to the EHCache library.
 * 
 */
public class EHCacheManager implements CacheManager {
	
	/**
	 * The manager instance for all the EHCache objects.
	 */
	private static net.sf.ehcache.CacheManager manager;
	
	// Static constructor. On a replicated server, load the EHCache
	// configuration from ehcache.xml in the config directory.
	static {		
		// Runs once, when the class is first used. The manager is loaded only on a replicated
		// server whose config directory holds ehcache.xml. A read or parse failure becomes a
		// RuntimeException and fails class initialization.
		if( FailoverUtils.isServerReplicated() ) {
			File f = new File( Manifest.getConfigDirectory(), "ehcache.xml" );
			if( f.exists() ) {
				InputStream fis = null;
				try {
					fis = new FileInputStream( f );
					manager = new net.sf.ehcache.CacheManager( fis );
				} catch( Exception e ) {
					throw new RuntimeException( e );
				} finally {
				    try { fis.close(); } catch( Exception e ) {}
				}								
			}
		}
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.CacheManager#get(java.lang.String)
	 */
	@Override
	public Cache get( String key ) {
		// Only caches defined in ehcache.xml exist. Unknown names return null instead of being
		// created as BasicCacheManager does. Each call builds a new wrapper over the same
		// underlying cache.
		net.sf.ehcache.Cache c = manager.getCache( key );
		if( null != c ) {
			return new EHCache( c );
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.CacheManager#invalidateAll()
	 */
	@Override
	public void invalidateAll() {
		manager.clearAll();
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.CacheManager#invalidateFamily(java.lang.String)
	 */
	@Override
	public void invalidateFamily( String family ) {
		// Uses the same "family." prefix rule as BasicCacheManager.invalidateFamily.
		manager.clearAllStartingWith( family + CACHE_DELIMITER );
	}

	/**
	 * Shut down the EHCache manager.
	 */
	@Override
	public void shutdown() {
		manager.shutdown();		
	}
    
}
