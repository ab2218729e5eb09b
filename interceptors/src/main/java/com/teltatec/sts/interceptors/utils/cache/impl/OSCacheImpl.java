/*
 * Implements the Cache interface on an OSCache GeneralCacheAdministrator. init builds the
 * administrator from a CacheConfig (capacity and eviction algorithm) and a refresh policy that
 * wraps the config's item manager; until then, put, get, remove and clear throw CacheException.
 * Keys must be Strings. A read of a missing or stale entry surfaces as OSCache's
 * NeedsRefreshException, after which OSCache holds an update lock on that key, so each catch path
 * either puts a value or calls cancelUpdate. With createAndPutIfAbsent, a miss is filled by
 * loading the item through the item manager.
 */
package com.teltatec.sts.interceptors.utils.cache.impl;

import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;
import com.teltatec.sts.commonutils.cache.Cache;
import com.teltatec.sts.commonutils.cache.CacheConfig;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;

import java.util.Properties;

/**
 * OS Cache Implementation.
 */
public class OSCacheImpl implements Cache {

    // ---------------------------------------------------------- Constants
    private static final String ALGORITHM_LRU = "LRU";
    /**
     * Accepted algorithm names, compared after trimming and upper-casing; any other value sets no
     * cache.algorithm property.
     */
    private static final String ALGORITHM_FIFO = "FIFO";
    private static final String ALGORITHM_UNLIMITED = "UNLIMITED";

    
    // ---------------------------------------------------------- Members
    private CacheConfig cacheConfig = null;
    /**
     * Null until init; replaced by each init and clear.
     */
    private GeneralCacheAdministrator cacheAdmin = null;
    /**
     * One policy per init, shared by every entry put afterwards.
     */
    private EntryRefreshPolicy refreshPolicy = null;
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(),
            new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    // ---------------------------------------------------------- Utils
    private String transformKey(Object key) {
        // Example: an Integer key 5 is rejected with IllegalArgumentException rather than
        // converted to "5".
        if (key instanceof String) {
            return (String) key;
        }
        throw new IllegalArgumentException("key");
    }

    /**
     * Instantiate internal cache representation
     */
    private void installCache() {
        // Builds the OSCache settings for a cache held in memory.
        Properties p = new Properties();
        p.setProperty("cache.memory", "true");
        p.setProperty("cache.persistence.overflow.only", "false");

        // Example: capacity 500 sets "500"; zero or a negative value leaves the property out.
        if (cacheConfig.getCapacity() > 0) {
            p.setProperty("cache.capacity", String.valueOf(cacheConfig.getCapacity()));
        }

        String algorithm = cacheConfig.getAlgorithm();
        if (algorithm != null) {
            // Example: " lru " becomes "LRU" and selects the LRU class.
            algorithm = algorithm.trim().toUpperCase();
            if (algorithm.equals(ALGORITHM_LRU)) {
                p.setProperty("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
            } else if (algorithm.equals(ALGORITHM_FIFO)) {
                p.setProperty("cache.algorithm", "com.opensymphony.oscache.base.algorithm.FIFOCache");
            } else if (algorithm.equals(ALGORITHM_UNLIMITED)) {
                p.setProperty("cache.algorithm", "com.opensymphony.oscache.base.algorithm.UnlimitedCache");
            }
        }

        // Any previous administrator must already be destroyed, as init and clear do before
        // calling here.
        cacheAdmin = new GeneralCacheAdministrator(p);
    }

    // ----------------------------------------------------------- Implementation
    /**
     * JavaBean-style initializer.
     *
     * @see com.teltatec.sts.commonutils.cache.Cache#init(com.teltatec.sts.commonutils.cache.CacheConfig)
     * @throws com.teltatec.sts.commonutils.cache.CacheException
     */
    public void init(CacheConfig cacheConfig) throws CacheException {
        // Re-initialising drops all existing entries. Fields are cleared before the null check, so
        // init(null) leaves the cache uninitialised and throws IllegalArgumentException.
        if (cacheAdmin != null) {
            cacheAdmin.destroy();
        }
        cacheAdmin = null;
        refreshPolicy  = null;
        this.cacheConfig = null;

        if (cacheConfig == null) {
            throw new IllegalArgumentException(loggingHelper.getMsgHelper().getMessage("parameter-is-null",
                    new Object[]{"cacheConfig", "init method"}));
        }

        // The policy must exist before installCache, because every later put attaches it.
        this.refreshPolicy = new CacheObjEntryRefreshPolicy(cacheConfig.getItemManager());
        this.cacheConfig = cacheConfig;
        installCache();
    }

    public OSCacheImpl() {
    }

    public OSCacheImpl(CacheConfig cacheConfig) throws CacheException {
        init(cacheConfig);
    }

    /**
     * Each entry carries the refresh policy, so later reads ask the item manager whether it is
     * stale.
     */
    public void put(Object key, Object item) throws CacheException {
        if (cacheAdmin == null) {
            throw new CacheException("Cache is not initialized.");
        }
        cacheAdmin.putInCache(transformKey(key), item, refreshPolicy);
    }

    public Object get(Object key) throws CacheException {
        if (cacheAdmin == null) {
            throw new CacheException("Cache is not initialized.");
        }

        String k = transformKey(key);

        try {                        
            // Returns a fresh value, or throws NeedsRefreshException for an absent or stale key.
            Object item = cacheAdmin.getFromCache(k);
            if (item != null) {
                return item;
            }
        } catch (NeedsRefreshException nre) {
            // A stale entry is removed so the next read is a plain miss. Either way the pending
            // OSCache update is cancelled so that key's lock is released.
            if (nre.getCacheContent() != null) {
                cacheAdmin.removeEntry(k);
            }
            cacheAdmin.cancelUpdate(k);
            return null;
        }
        // Reached when getFromCache returns null without throwing.
        throw new CacheException("Unknown behaviour.");
    }

    public Object get(Object key, boolean createAndPutIfAbsent) throws CacheException, CacheItemManagerException {
        if (cacheAdmin == null) {
            throw new CacheException("Cache is not initialized.");
        }

        // Without the flag or without an item manager there is nothing to load with, so this is a
        // plain get.
        if (!createAndPutIfAbsent || cacheConfig.getItemManager()==null) {
            return get(key);
        }

        String k = transformKey(key);
        Object item;

        try {
            item = cacheAdmin.getFromCache(k);
            if (item != null) {
                return item;
            }
        } catch (NeedsRefreshException nre) {
            Object content = null;
            // The original key object goes to the item manager; an exception from getItem
            // propagates once the finally block has run.
            try {
                content = cacheConfig.getItemManager().getItem(key);
            } finally {
                if (content != null) {
                    // A loaded value is cached with the refresh policy. A null or failed load gets
                    // the same cleanup as get(key); a null load is returned as a miss.
                    cacheAdmin.putInCache(k, content, refreshPolicy);
                } else {
                    if (nre.getCacheContent() != null) {
                        cacheAdmin.removeEntry(k);
                    }
                    cacheAdmin.cancelUpdate(k);
                }
            }
            // The loaded item, or null when the manager returned null.
            return content;
        }
        throw new CacheException("Unknown behaviour.");
    }

    public void remove(Object key) throws CacheException {
        if (cacheAdmin == null) {
            throw new CacheException("Cache is not initialized.");
        }
        cacheAdmin.removeEntry(transformKey(key));
    }

    /**
     * Gives 0 before init instead of throwing.
     */
    public int getSize() {
        return cacheAdmin != null ? cacheAdmin.getCache().getSize() : 0;
    }

    /**
     * Rebuilds an empty cache from the same config and keeps the existing refresh policy.
     */
    public void clear() throws CacheException {
        if (cacheAdmin == null) {
            throw new CacheException("Cache is not initialized.");
        }
        cacheAdmin.destroy();
        installCache();
    }

    /**
     * Does nothing before init.
     */
    public void destroy() {
        if (cacheAdmin != null) {
            cacheAdmin.destroy();
        }
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }
}
