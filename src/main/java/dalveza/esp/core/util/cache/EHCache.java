package dalveza.esp.core.util.cache;

import net.sf.ehcache.Element;

/**
 * A wrapper for EHCache so we can use the same structure as
 * we built into our basic caching.
 * 
 */
public class EHCache implements Cache { 	
		
	/**
	 * The EHCache object that this wraps.
	 */
    private final net.sf.ehcache.Cache ehCache;

    /**
     * Construct a new instance using the given EHCache object.
     * 
     * @param cache
     */
    EHCache( final net.sf.ehcache.Cache cache ) {
        this.ehCache = cache;
    }
    
    /* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#contains(java.lang.Object)
	 */
	@Override
	public boolean contains( Object key ) {
		// Tests the key, not the value, so an entry holding null still counts as present. This
		// differs from BasicCache.contains.
		return ehCache.getKeys().contains( key );
	}    

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#get(java.lang.Object)
	 */
	@Override
	public Object get( Object key ) {
		Element e = this.ehCache.get( key );
		if( null == e ) {
			// e is null here, so a missing key returns null.
			return e;
		}
		// getObjectValue also returns values that are not Serializable.
		return e.getObjectValue();
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#invalidate()
	 */
	@Override
	public void invalidate() {
        this.ehCache.removeAll();
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put( Object key, Object value ) {
		Element e = new Element( key, value );
		this.ehCache.put( e );
		// Returns the given value, matching BasicCache.put.
		return value;
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.util.cache.Cache#remove(java.lang.Object)
	 */
	@Override
	public void remove( Object key ) {
		this.ehCache.remove( key );
	}
	
}
