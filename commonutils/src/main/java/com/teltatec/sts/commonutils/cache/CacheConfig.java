package com.teltatec.sts.commonutils.cache;

/**
 * Cache configuration: the capacity, the algorithm name and the item manager that loads and checks
 * cached items. Each cache implementation reads the parts it supports.
 */
public class CacheConfig {
	private int capacity;
	private String algorithm;
	private CacheItemManager itemManager;

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public CacheItemManager getItemManager() {
		return itemManager;
	}

	public void setItemManager(CacheItemManager itemManager) {
		this.itemManager = itemManager;
	}
}
