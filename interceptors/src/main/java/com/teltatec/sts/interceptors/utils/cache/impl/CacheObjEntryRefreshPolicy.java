/*
 * OSCache refresh policy that lets a CacheItemManager decide whether a cached item is stale.
 * OSCacheImpl attaches one instance to every entry it puts, and OSCache asks needsRefresh when an
 * entry is read. While no manager is set, this policy never marks an entry stale.
 */
package com.teltatec.sts.interceptors.utils.cache.impl;

import com.opensymphony.oscache.base.CacheEntry;
import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.teltatec.sts.commonutils.cache.CacheItemManager;

class CacheObjEntryRefreshPolicy implements EntryRefreshPolicy {
    private static final long serialVersionUID = 1L;
    /**
     * Null after the no-argument constructor until setCacheItemManager is called.
     */
    private CacheItemManager cacheItemManager = null;

    // ------------------------------------------------------------- Constructor

    public CacheObjEntryRefreshPolicy() {
    }

    public CacheObjEntryRefreshPolicy(CacheItemManager cacheItemManager) {
        this.cacheItemManager = cacheItemManager;
    }

    // ------------------------------------------------------------- Properties

    public void setCacheItemManager(CacheItemManager cacheItemManager)
    {
        this.cacheItemManager = cacheItemManager;
    }

    // --------------------------------------------------------- Public Methods

    /**
     * @see com.opensymphony.oscache.base.EntryRefreshPolicy#needsRefresh(com.opensymphony.oscache.base.CacheEntry)
     */
    public boolean needsRefresh(CacheEntry entry) 
    {
        if (cacheItemManager == null) {
            return false;
        }
        // A true result makes OSCache treat the entry as stale, which OSCacheImpl sees as a
        // NeedsRefreshException from getFromCache.
        return cacheItemManager.isStaleItem(entry.getContent());        
    }
}
