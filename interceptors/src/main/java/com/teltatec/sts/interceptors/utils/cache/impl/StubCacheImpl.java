/*
 * Cache that stores nothing: put, remove and clear do nothing and getSize always returns 0. Every
 * get goes straight to the config's item manager, so each read loads the item again, or gives null
 * when the config has no item manager. init must succeed first, since gets throw CacheException
 * while no config is set.
 */
package com.teltatec.sts.interceptors.utils.cache.impl;

import com.teltatec.sts.commonutils.cache.Cache;
import com.teltatec.sts.commonutils.cache.CacheConfig;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;

/**
 * Stub cache.
 */
public class StubCacheImpl implements Cache {

    // ---------------------------------------------------------- Members

    private CacheConfig cacheConfig = null;
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(),
            new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    // ---------------------------------------------------------- Implementation

    public void init(CacheConfig cacheConfig) throws CacheException {

        // A null config is rejected without clearing the previous one, which stays in use.
        if (cacheConfig == null) {
            throw new IllegalArgumentException(loggingHelper.getMsgHelper().getMessage("parameter-is-null",
                    new Object[]{"cacheConfig", "init method"}));
        }

        this.cacheConfig = cacheConfig;
    }

    /**
     * Does Nothing
     *
     * @see com.teltatec.sts.commonutils.cache.Cache#put(Object, Object)
     */
    public void put(Object key, Object item) throws CacheException {
    }

    /**
     * Always asks for loading, and wraps the item manager's checked exception in CacheException.
     */
    public Object get(Object key) throws CacheException {
        try {
            return get(key, true);
        } catch (CacheItemManagerException e) {
            throw new CacheException(e);
        }
    }

    /**
     * The flag is ignored: get(k, false) still loads through the item manager, and nothing is
     * stored.
     */
    public Object get(Object key, boolean createAndPutIfAbsent) throws CacheException, CacheItemManagerException {
        if (cacheConfig == null) {
            throw new CacheException("Cache is not initialized.");
        }
        return (cacheConfig.getItemManager() != null ? cacheConfig.getItemManager().getItem(key) : null);
    }

    public void remove(Object key) throws CacheException {
    }

    /**
     * @return 0
     * @see com.teltatec.sts.commonutils.cache.Cache#getSize()
     */
    public int getSize() {
        return 0;
    }

    /**
     * <pre>
     *      Does nothing
     *  </pre>
     *
     * @see com.teltatec.sts.commonutils.cache.Cache#clear()
     */
    public void clear() throws CacheException {
    }

    public void destroy() {
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }
}
