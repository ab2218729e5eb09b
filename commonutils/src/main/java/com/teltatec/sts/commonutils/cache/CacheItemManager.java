package com.teltatec.sts.commonutils.cache;

/**
 * This interface should be implemented by any application object 
 * that supports retrieval and cache-staleness validation mechanisms,
 * so the object can be effectively cached.
 * This metadata is used by cache algorithm implementations
 * to retrieve the object when the cached copy has been removed by the cache
 * or when the cached copy has been marked as stale (therefore, doesn't have to 
 * be used by the caller and has to be refreshed).
 * Any applications object that is associated with a 
 * cache entry has to have knowledge how to find a fresh copy of the object
 * and how to validate the cached copy's freshness.
 * 
 */
public interface CacheItemManager {
	/**
	 * Returns a fresh instance of the object. The actual retrieval
	 * mechanism for the object has to be provided and implemented in this
	 * method.
	 */
	public Object getItem(Object key) throws CacheItemManagerException;
	
	/**
	 * Checks whether the cached object is stale
	 * (i.e., it differs from the manager's persistent content).
	 */
	public boolean isStaleItem(Object item);
}
