package dalveza.esp.core.util.cache;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.system.FailoverUtils;

/**
 * CacheManager Factory class. This is the way users will expect to
 * be able to gain access to the aggregate system cache.
 * 
 */
public class CacheManagerFactory {
	
	/**
	 * The one instance of the CacheManager. 
	 */
	private static CacheManager manager;	
	
	/**
	 * Get the one instance of the CacheManager.  If it has not been
	 * instantiated, do that now.
	 * 
	 * @return
	 */
	public static CacheManager getInstance() {
		// Created on the first call. The manager chosen then is kept for the life of the process.
		if( null == manager ) {
			if( FailoverUtils.isServerReplicated() ) {
				// A replicated but unlicensed server falls back to BasicCacheManager, so its
				// caches stay local to this instance.
				if( FailoverUtils.isServerLicensedForFailover() ) {
					CoreServiceLog.info("replication configuration located, using replicated cache.");
					/**
					 * Only use this manager if the deployment is set up and licensed for replication. 
					 */
					manager = new EHCacheManager();
				} else {
					CoreServiceLog.error("ERROR: THIS SERVER DOES NOT HAVE AN ENTERPRISE LICENSE, FAILOVER WILL NOT BE ACTIVATED. CONTINUING AS A BASIC SERVER.");					
					manager = new BasicCacheManager();
				}
			} else {
				CoreServiceLog.info("no replication configuration located, using basic cache.");					
				manager = new BasicCacheManager();
			}
		}
		return manager;
	}

}
