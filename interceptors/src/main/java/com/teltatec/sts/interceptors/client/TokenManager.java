/*
 * Caches SAML tokens by subject name, with the cache type chosen by the configured capacity. A
 * TokenCacheItemManager built from the TokenReceiver is put into the cache config. The cache uses
 * it to fetch missing tokens from the STS and to judge expiry with the time shift. A positive
 * capacity loads an LRU cache class by name through CacheFactory, and any other value loads a stub
 * cache class.
 */
package com.teltatec.sts.interceptors.client;

import com.teltatec.sts.clientapi.tokens.saml.SamlToken;
import com.teltatec.sts.commonutils.cache.Cache;
import com.teltatec.sts.commonutils.cache.CacheConfig;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheFactory;
import com.teltatec.sts.commonutils.cache.CacheItemManager;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.wstrust.TokenReceiver;

/**
 * Implements caching logic for saml tokens.
 * 
 */
public class TokenManager {
    
    /**
     * Set in the config only for the real cache. The stub gets no algorithm.
     */
    private static final String CACHE_ALGORITHM = "LRU"; 
    private static final String REAL_CACHE_CLASS_NAME = 
            "com.teltatec.sts.interceptors.utils.cache.impl.OSCacheImpl";
    private static final String STUB_CACHE_CLASS_NAME = 
            "com.teltatec.sts.interceptors.utils.cache.impl.StubCacheImpl";
    
    private Cache cache = null;
    private CacheItemManager itemManager = null;

    /**
     * Logging helper.
     * It is used through all context of class.
     */
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(), 
            new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

    /**
     * For example, capacity 100 builds OSCacheImpl with LRU and room for 100 items, while 0 or a
     * negative value builds StubCacheImpl.
     */
    public TokenManager(TokenReceiver tokenReceiver, int cacheCapacity, int validTimeShiftSec) throws CacheException {
        if (tokenReceiver == null) {
            throw new IllegalArgumentException(
                loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"tokenReceiver", "TokenManager constructor"}));
        }
        // Giving the item manager to the config lets the cache call its getItem and isStaleItem
        // methods.
        itemManager = new TokenCacheItemManager(tokenReceiver, validTimeShiftSec);
        CacheConfig config = new CacheConfig();
        config.setCapacity(cacheCapacity);
        config.setItemManager(itemManager);
        String cacheClassName;
        if (cacheCapacity > 0) {
            config.setAlgorithm(CACHE_ALGORITHM);
            cacheClassName = REAL_CACHE_CLASS_NAME;
        }
        else {
            cacheClassName = STUB_CACHE_CLASS_NAME;
        }
        cache = CacheFactory.createCache(cacheClassName, config);
    }
    
    /**
     * The subject is the cache key. The cast relies on the cached items being SamlToken objects,
     * which the item manager's staleness check also requires.
     */
    public SamlToken getToken(String subject) throws CacheException, CacheItemManagerException {
        return (SamlToken) cache.get(subject, true);
    }
}
