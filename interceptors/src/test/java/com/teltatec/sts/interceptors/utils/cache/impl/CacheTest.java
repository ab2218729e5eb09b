/*
 * Exercises caches built by CacheFactory from a class name and a CacheConfig holding capacity,
 * eviction algorithm and item manager. JUnit creates a new instance for each test, so each test
 * starts with a fresh CountingManager. The counter appended to each loaded value tells reloads
 * apart, while the stale set and the empty and broken flags decide what the cache sees. The tests
 * cover plain storage, LRU and FIFO eviction at capacity two, read-through loading with stale
 * reloads, recovery after a failed or null load, the stub cache that keeps nothing, and an unknown
 * class name.
 */
package com.teltatec.sts.interceptors.utils.cache.impl;

import com.teltatec.sts.commonutils.cache.Cache;
import com.teltatec.sts.commonutils.cache.CacheConfig;
import com.teltatec.sts.commonutils.cache.CacheException;
import com.teltatec.sts.commonutils.cache.CacheFactory;
import com.teltatec.sts.commonutils.cache.CacheItemManager;
import com.teltatec.sts.commonutils.cache.CacheItemManagerException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * Caches created through CacheFactory.
 */
public class CacheTest extends TestCase {

	/**
	 * Loads "value of KEY" and counts the loads; items named in stale are stale. While empty it
	 * loads null, while broken it throws.
	 */
	private static class CountingManager implements CacheItemManager {
		private int loads;
		private Set<Object> stale = new HashSet<Object>();
		private boolean empty;
		private boolean broken;

		public Object getItem(Object key) throws CacheItemManagerException {
			if (broken) {
				throw new CacheItemManagerException("no item");
			}
			// Counted after the broken check, so a load that throws does not advance the counter.
			loads++;
			return empty ? null : "value of " + key + " #" + loads;
		}

		public boolean isStaleItem(Object item) {
			return stale.contains(item);
		}
	}

	private CountingManager manager = new CountingManager();

	private Cache cache(String className, int capacity, String algorithm) throws CacheException {
		CacheConfig config = new CacheConfig();
		config.setCapacity(capacity);
		config.setAlgorithm(algorithm);
		config.setItemManager(manager);
		return CacheFactory.createCache(className, config);
	}

	/** Reads the key through the item manager in another thread, failing if the read blocks. */
	private Object readInTime(final Cache cache, final String key) throws Exception {
		// A get that blocks shows up as a TimeoutException after five seconds; the daemon flag
		// keeps the stuck thread from holding the JVM open.
		FutureTask<Object> read = new FutureTask<Object>(() -> cache.get(key, true));
		Thread thread = new Thread(read);
		thread.setDaemon(true);
		thread.start();
		return read.get(5, TimeUnit.SECONDS);
	}

	public void testOSCacheStoresAndRemoves() throws Exception {
		Cache cache = cache(OSCacheImpl.class.getName(), 10, "LRU");
		cache.put("a", "A");
		cache.put("b", "B");
		assertEquals("A", cache.get("a"));
		assertEquals(2, cache.getSize());
		cache.remove("a");
		assertNull(cache.get("a"));
		cache.clear();
		assertNull(cache.get("b"));
		assertEquals(0, cache.getSize());
	}

	public void testLruEvictsLeastRecentlyUsed() throws Exception {
		// The algorithm name has spaces and is in lower case, so the factory must accept it in
		// that form. Reading a before putting c leaves b as the least recently used entry, so b is
		// evicted.
		Cache cache = cache(OSCacheImpl.class.getName(), 2, " lru ");
		cache.put("a", "A");
		cache.put("b", "B");
		cache.get("a");
		cache.put("c", "C");
		assertEquals(2, cache.getSize());
		assertEquals("A", cache.get("a"));
		assertNull(cache.get("b"));
	}

	public void testFifoEvictsFirstPut() throws Exception {
		Cache cache = cache(OSCacheImpl.class.getName(), 2, "FIFO");
		cache.put("a", "A");
		cache.put("b", "B");
		// Unlike in the LRU test, this read does not protect a, because FIFO evicts by order of
		// insertion.
		cache.get("a");
		cache.put("c", "C");
		assertNull(cache.get("a"));
		assertEquals("B", cache.get("b"));
	}

	public void testLoadsThroughItemManagerAndReloadsStaleItems() throws Exception {
		Cache cache = cache(OSCacheImpl.class.getName(), 10, "UNLIMITED");
		Object loaded = cache.get("k", true);
		assertEquals("value of k #1", loaded);
		assertSame(loaded, cache.get("k", true));
		assertEquals(1, manager.loads);

		manager.stale.add(loaded);
		assertEquals("value of k #2", cache.get("k", true));
		manager.stale.add("value of k #2");
		assertNull("a stale item is a miss without loading", cache.get("k"));
		// Loading from the same stale state gives #3. The read runs on another thread to show that
		// the earlier plain get left the key readable.
		assertEquals("value of k #3", readInTime(cache, "k"));
	}

	public void testEmptyOrFailedLoadsLeaveTheKeyReadable() throws Exception {
		Cache cache = cache(OSCacheImpl.class.getName(), 10, "UNLIMITED");
		manager.broken = true;
		try {
			cache.get("k", true);
			fail("the item manager's failure was lost");
		} catch (CacheItemManagerException e) {
			// as thrown by the item manager
		}
		manager.broken = false;
		// The counter reads #1 here because the broken call threw before counting.
		Object loaded = readInTime(cache, "k");
		assertEquals("value of k #1", loaded);

		manager.stale.add(loaded);
		manager.empty = true;
		// With the stored item stale and the manager returning null, the load gives null, but it
		// still counts as #2, so the next good load is #3.
		assertNull(cache.get("k", true));
		manager.empty = false;
		assertEquals("value of k #3", readInTime(cache, "k"));
	}

	public void testStubCacheReadsThroughManagerEachTime() throws Exception {
		Cache cache = cache(StubCacheImpl.class.getName(), 0, null);
		cache.put("k", "stored");
		// The put is not kept: each get calls the manager again, with or without the load flag,
		// giving #1 and then #2.
		assertEquals("value of k #1", cache.get("k"));
		assertEquals("value of k #2", cache.get("k", false));
		assertEquals(0, cache.getSize());
	}

	public void testUnknownCacheClass() {
		try {
			cache("com.example.NoSuchCache", 10, "LRU");
			fail("an unknown class made a cache");
		} catch (CacheException e) {
			// Together, the message prefix and the ClassNotFoundException cause show that loading
			// the named class failed.
			assertTrue(e.getMessage().startsWith("Invalid class name for cache algorithm class."));
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}
}
