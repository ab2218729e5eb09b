package com.teltatec.sts.commonutils.cache;

/**
 *  Indicates a problem retrieving an item via CacheItemManager
 */
public class CacheItemManagerException extends Exception {
    // a flag indicating whether the exceptions is thrown from a failed attempt
    // to look up a missing item
    private boolean isNotFoundItem = false;
	public CacheItemManagerException(String message) {
		super(message);
	}
	public CacheItemManagerException(String message, Throwable t) {
		super(message,t);
	}
	public CacheItemManagerException(Throwable t) {
		super(t);
	}
    /**
     * This is false unless setNotFoundItem(true) was called. No constructor sets it, so a thrower
     * must set it after construction to mark a missing item.
     */
    public boolean isNotFoundItem() {
        return isNotFoundItem;
    }
    public void setNotFoundItem(boolean isNotFoundItem) {
        this.isNotFoundItem = isNotFoundItem;
    }
}
