package com.teltatec.sts.commonutils.cache;

/**
 * This is an interface for all pluggable cache implementations. Cache is 
 * implemented as a collection of key-value pairs, where "key" is unique
 * identifier by which an item can be stored and retrieved from the cache,
 * while "value" is a reference pointing to a particular item that is stored
 * in the cache. Cache implementations are expected to store "value" references
 * in memory and release the references to be garbage-collected according to its
 * logic and configuration.
 * 
 */
public interface Cache {
	/**
	 * Initializes the cache with the given cache configuration.
	 * @param config
	 * @throws CacheException
	 */
	public void init(CacheConfig config) throws CacheException;
	
	/**
	 * Puts a new entry (key/value pair) into the cache.
	 * @param key
	 * @param value
	 * @throws CacheException
	 */
	public void put(Object key, Object value) throws CacheException;
	
	/**
	 * Returns the previously saved entry (value) from the cache using
	 * the entry's key and marks it as "recently used" object (i.e. increments
	 * the usage counter).
	 * @param key the key (identifier) of the entry to retrieve from the cache
	 * @return the entry (object) associated with the key identifier
	 * @throws CacheException if there is a problem retrieving the entry
	 */
	public Object get(Object key) throws CacheException;
	
	/**
	 * Returns the previously saved entry (value) from the cache using
	 * the entry's key and marks it as "recently used" object (i.e. increments
	 * the usage counter).
	 * The "forceRefresh" flag indicates whether the object should be refreshed
	 * from its source (database or any persistent storage device) before it's
	 * returned to the caller. If set to 'true' the CacheItemManager will be used
	 * to retrieve the object again (if supported by the cache implementation)
	 * even if it's still in the cache.
	 * @param key the key (identifier) of the entry to retrieve from the cache
	 * @param forceRefresh indicates whether the object should be refreshed from its persistent store
	 * @return the entry (object) associated with the key identifier
	 * @throws CacheException if there is a problem retrieving the entry
	 */
	public Object get(Object key, boolean forceRefresh) 
		throws CacheException, CacheItemManagerException;
	
	/**
	 * Removes the given entry (association key/value pair) from the cache.
	 * This does not remove the actual data outside of the cache, just removes
	 * the cache's internal reference to the cached object; therefore, GC 
	 * routines are most likely to release the object's heap space.
	 * @param key
	 * @throws CacheException
	 */
	public void remove(Object key) throws CacheException;
	
	/**
	 * Returns the current number of cached objects.
	 * @return
	 */
	public int getSize();
	
	/**
	 * Clears the cache.
	 */
	public void clear() throws CacheException;
	
	/**
	 * Release all resources (like threads, if cache uses any) and empty the cache.
	 */
	public void destroy();
	
	/**
	 * Returns the current cache configuration.
	 * @return
	 */
	public CacheConfig getCacheConfig();
}
