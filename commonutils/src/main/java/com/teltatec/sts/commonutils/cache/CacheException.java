package com.teltatec.sts.commonutils.cache;

/**
 *  Indicates a problem creating, configuring or using a cache
 */
public class CacheException extends Exception {
	public CacheException(String message) {
		super(message);
	}
	public CacheException(String message, Throwable t) {
		super(message,t);
	}
	public CacheException(Throwable t) {
		super(t);
	}
}
