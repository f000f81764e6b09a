package dalveza.esp.core.util.cache;

import dalveza.esp.core.util.CoreServiceLog;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic Cache class.  It will act as a cache if using hard references.  It if
 * using Soft references it will act as a memory stopgap. So long as there is
 * room in memory it will keep these.   
 * 
 */
public class BasicCache implements Cache {

	/**
	 * Map containing the cached objects, held by Soft or hard references.
	 */
	private Map<Object,Object> cache;
	
	/**
	 * Name of this cache.
	 */
	private String key = null;
	
	/**
	 * Indicator for whether to use Hard or Soft references.
	 */
	private boolean useHardReferences = false;		
	
	/**
	 * Construct a new cache with the given name that holds its items by
	 * hard or Soft references.
	 *
	 * @param key
	 * @param useHardReferences
	 */
	BasicCache(String key, boolean useHardReferences) {
		// The name is copied here and is used only in the invalidate debug message. A null name
		// throws NullPointerException.
		this.key = new String( key );
		this.useHardReferences = useHardReferences;
		cache = new HashMap<Object,Object>();
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object key) {
		// Goes through get, so a cleared soft reference counts as absent and its mapping is
		// dropped. A stored null value also reports false.
		Object cachedItem = get(key);
		return null != cachedItem;
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#get(java.lang.Object)
	 */
	@Override
	public Object get(Object key) {
		Object retVal = null;
		Object cacheObject;
		// The lock covers only the map access. Unwrapping the reference runs outside it.
		synchronized( cache ) {
			cacheObject = cache.get( key );
		}
		// A missing key yields null, which fails instanceof and falls through to return null.
		if( cacheObject instanceof SoftReference<?> ) {
			SoftReference<Object> reference = (SoftReference<Object>)cacheObject;		
			if( null != reference ) {
				retVal = reference.get();	
				// A Soft reference may have been cleared and now
				// reference a null object. In that case, remove the
				// mapping so nonexistent objects get an immediate
				// response next time.
				if( retVal == null ) {
					synchronized( cache ) {
						cache.remove( key );
					}
				}
			}
		} else {
			// This was a hard reference so just return it.
			retVal = cacheObject;
		}
		return retVal;
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put(Object key, Object value) {		
		
		// In soft mode even a null value is wrapped. A later get then sees null and removes the
		// mapping.
		synchronized( cache ) {
			// Put in the object as either a Soft reference or a hard reference
			// depending upon whether this is a Hard or Soft cache item.
			if( useHardReferences ) {
				cache.put( key, value );
			} else{
				cache.put( key, new SoftReference<Object>( value ) );
			}
		}
		
		// Returns the value just stored, not the previous mapping as Map.put would.
		return value;
	}
	
	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#remove(java.lang.Object)
	 */
	@Override
	public void remove(Object key) {
		synchronized( cache ) {
			cache.remove( key );
		}
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#invalidate()
	 */
	@Override
	public void invalidate(){
		CoreServiceLog.debug("Invalidate '" + key + "' cache.");
		synchronized( cache ) {
			cache.clear();
		}
	}
	
}
