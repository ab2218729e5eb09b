package com.teltatec.sts.interceptors.server;

import com.teltatec.sts.commonutils.cache.Cache;
import com.teltatec.sts.commonutils.cache.CacheConfig;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheFactory;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;
import com.teltatec.sts.commonutils.log.LoggingHelper;
import com.teltatec.sts.commonutils.resource.MessageHelper;
import com.teltatec.sts.interceptors.utils.InterceptorsResourceBundle;
import com.teltatec.sts.interceptors.wstrust.TokenValidator;

import org.w3c.dom.Element;

/**
 * Implements caching logic for saml tokens.
 * 
 */
public class TokenManager {
	
	private static final String CACHE_ALGORITHM = "LRU"; 
	private static final String REAL_CACHE_CLASS_NAME = 
			"com.teltatec.sts.interceptors.utils.cache.impl.OSCacheImpl";
	private static final String STUB_CACHE_CLASS_NAME = 
			"com.teltatec.sts.interceptors.utils.cache.impl.StubCacheImpl";
	
	private Cache cache = null;
	private TokenCacheItemManager itemManager = null;

    /**
     * Logging helper.
     * It is used through all context of class.
     */
    private LoggingHelper loggingHelper = new LoggingHelper(getClass(), 
            new MessageHelper(InterceptorsResourceBundle.interceptorsMessages));

	public TokenManager(TokenValidator tokenValidator, int cacheCapacity) throws CacheException {
         if (tokenValidator == null) {
             throw new IllegalArgumentException(
                 loggingHelper.getMsgHelper().getMessage("parameter-is-null", new Object[]{"tokenValidator", "TokenManager constructor"}));
         }
	     // The item manager is not set on the cache config; getTokenValidity fetches and stores
	     // items itself.
	     itemManager = new TokenCacheItemManager(tokenValidator);
        CacheConfig config = new CacheConfig();
        config.setCapacity(cacheCapacity);
        String cacheClassName;
        // A positive capacity selects the LRU implementation; zero or a negative value selects the
        // stub, and the algorithm is set only for the real cache.
        if (cacheCapacity > 0) {
            config.setAlgorithm(CACHE_ALGORITHM);
            cacheClassName = REAL_CACHE_CLASS_NAME;
        }
        else {
            cacheClassName = STUB_CACHE_CLASS_NAME;
        }
	    cache = CacheFactory.createCache(cacheClassName, config);
	}
	
	public boolean getTokenValidity(Element xmlToken, String tokenType) throws CacheException, CacheItemManagerException {
        // Building the key parses and hashes the token on every call; on a miss, getItem parses it
        // again.
        String key = itemManager.makeKey(xmlToken);
	    CacheItem item = (CacheItem) cache.get(key);
	    // On a miss, or once the token has expired, the STS validates the token and the result is
	    // stored whether it is valid or not.
	    if (item == null || itemManager.isStaleItem(item)) {
            item = (CacheItem) itemManager.getItem(xmlToken, tokenType);
	        cache.put(key, item);
	    }
	    // A cached false keeps the token rejected until it expires or its entry leaves the cache.
	    return item.isValid();
	}
}
