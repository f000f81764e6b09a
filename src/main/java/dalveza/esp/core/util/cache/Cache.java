package dalveza.esp.core.util.cache;

/**
 * This interfce defines what our Cache objects need to do.
 * 
 */
public interface Cache {
	
	/**
	 * Indicate whether or not the given cache has the given key.
	 * 
	 * @param key
	 * @return
	 */
	public boolean contains( Object key );
		
	/**
	 * Get the item from our cache that matches the key. Or return null 
	 * if there is no such item.
	 * 
	 * @param key
	 * @return
	 */
	public Object get( Object key );
	
	/**
	 * Invalidate this entire cache.
	 */
	public void invalidate();
	
	/**
	 * Add the item to our cache with the specified key. If the key already
	 * exists in our cache it will get replaced.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public Object put( Object key, Object value );
	
	/**
	 * Remove the item from the cache.
	 * 
	 * @param key
	 */
	public void remove( Object key );
	
}
