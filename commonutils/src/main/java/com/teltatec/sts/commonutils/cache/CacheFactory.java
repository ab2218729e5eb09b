package com.teltatec.sts.commonutils.cache;

/**
 * Cache object factory - given the cache class name and a valid
 * cache configuration, creates an instance of the cache class and
 * initializes it with the given configuration.
 */
public class CacheFactory {
	/**
	 * Creates an instance of given cache implementation and initializes it
	 * with the given cache configuration.
	 * @param cacheClass the cache implementation classname
	 * @param config the cache configuration
	 * @return a configured instance of the cache class 
	 * @throws CacheException if there is a problem creating the cache or 
	 * its metadata is invalid
	 */
	public static Cache createCache(String cacheClass, CacheConfig config)
		throws CacheException {
		if (cacheClass == null) {
			throw new NullPointerException("cacheClass");
		}
		if (config == null) {
			throw new NullPointerException("config");
		}
		Cache cache = null;
		try {
			// The class needs a public no-argument constructor. init runs before the instance is
			// returned, so callers only ever receive an initialized cache.
			cache =	(Cache)Class.forName(cacheClass).newInstance();
			cache.init(config);
		} catch (Exception e) {
			// Every failure, including a CacheException thrown by init itself, is reported with
			// this same message. The wrapped cause carries the real reason.
			throw new CacheException("Invalid class name for cache algorithm class. "+e.toString(), e);
		}
		return cache;
	}
}
