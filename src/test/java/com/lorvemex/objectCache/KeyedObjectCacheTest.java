/*
 * Tests KeyedObjectCache directly and through ObjectCache: expiry by timeout, the background
 * sweep, a deserialized KeyedObjectCacheManager that still takes caches, the size limit that drops
 * the oldest entries, and lowMemory purging. The constructor's last flag decides whether lowMemory
 * may purge.
 */
package com.lorvemex.objectCache;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class KeyedObjectCacheTest {

	@Test
	public void expiredEntriesReadAsMissingUnlessTimeoutIsMinusOne() throws Exception {
		KeyedObjectCache<String,String> expiring = new KeyedObjectCache<String,String>("expiring", 50, 0, CacheMode.UNSAFE, false);
		// A timeout of -1 keeps the entry however long it sits, while the 50 above has run out
		// after the 100 ms sleep.
		KeyedObjectCache<String,String> lasting = new KeyedObjectCache<String,String>("lasting", -1, 0, CacheMode.UNSAFE, false);
		expiring.putCacheObject("k", "v", "alt");
		lasting.putCacheObject("k", "v");
		Thread.sleep(100);
		assertNull(expiring.getCacheObject("k"));
		assertFalse(expiring.contains("alt"));
		assertEquals("v", lasting.getCacheObject("k"));

		// Expired entries still count in getSize until clearExpiredElements removes them.
		assertEquals(1, expiring.getSize());
		expiring.clearExpiredElements();
		assertEquals(0, expiring.getSize());
	}

	@Test
	public void backgroundSweepClearsExpiredEntries() throws Exception {
		IObjectCache<String> cache = ObjectCache.getInstance(String.class, 100, 0, CacheMode.UNSAFE);
		cache.putCacheObject("k", "v");
		// No sweep interval is set here, so the loop polls every 200 ms for up to 35 seconds
		// rather than sleeping a fixed time.
		long deadline = System.currentTimeMillis() + 35000;
		while(cache.getSize()>0 && System.currentTimeMillis()<deadline) {
			Thread.sleep(200);
		}
		assertEquals(0, cache.getSize());
	}

	@Test
	public void aSerializedManagerStillRegistersCaches() throws Exception {
		KeyedObjectCacheManager<String,String> manager = new KeyedObjectCacheManager<String,String>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(manager);
		// Disposing the original before reading the copy shows the copy does not lean on it.
		manager.dispose();
		@SuppressWarnings("unchecked")
		KeyedObjectCacheManager<String,String> copy = (KeyedObjectCacheManager<String,String>)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		KeyedObjectCache<String,String> cache = new KeyedObjectCache<String,String>("registered", 60000, 0, CacheMode.UNSAFE, false);
		copy.putPermanentCache(cache);
		assertSame(cache, copy.getCache("registered"));
	}

	@Test
	public void sizeLimitDropsTheOldestFirst() throws Exception {
		IObjectCache<String> cache = ObjectCache.getInstance(String.class, 60000, 5, CacheMode.FULLY_SAFE);
		for(int i=0; i<12; i++) {
			cache.putCacheObject("k" + i, "v" + i);
			assertTrue(cache.getSize()<=5);
			// Spaces the puts so each has a later time than the one before, leaving one oldest
			// entry to drop.
			Thread.sleep(2);
		}
		// Twelve puts, k0 to k11, against a limit of five leave k7 to k11, so k6 is the last key
		// dropped.
		assertEquals(5, cache.getSize());
		assertFalse(cache.contains("k6"));
		assertTrue(cache.contains("k7"));
	}

	@Test
	public void lowMemoryPurgesJustOverHalfOnlyWhenAllowed() throws Exception {
		KeyedObjectCache<String,String> purging = new KeyedObjectCache<String,String>("purging", 60000, 0, CacheMode.UNSAFE, true);
		KeyedObjectCache<String,String> keeping = new KeyedObjectCache<String,String>("keeping", 60000, 0, CacheMode.UNSAFE, false);
		for(int i=0; i<41; i++) {
			purging.putCacheObject("k" + i, "v" + i);
			keeping.putCacheObject("k" + i, "v" + i);
		}
		purging.lowMemory();
		keeping.lowMemory();
		// Of 41 entries 21 are purged, just over half, leaving 20; the cache built with false
		// keeps all 41.
		assertEquals(20, purging.getSize());
		assertEquals(41, keeping.getSize());
	}
}
