/*
 * Exercises caches from ObjectCache.getInstance: named caches shared and registered in
 * SingleVMMemoryCache, the kind of copy each CacheMode returns, listing, removing and clearing
 * keys, alternative keys, groups, serialized bytes, hit and miss counts, and class resolution
 * through the thread's context class loader.
 */
package com.lorvemex.objectCache;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class ObjectCacheTest {

	/**
	 * Serializable so FULLY_SAFE can copy it; the public no-argument constructor is what the
	 * reflective newInstance in the class-loader test calls, and the int array is checked to
	 * survive copying.
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public int[] values = {1,2,3};

		public Item() {
		}

		Item(String name) {
			this.name = name;
		}
	}

	@Test
	public void namedCachesAreSharedAndRegisteredUntilDisposed() throws Exception {
		IObjectCache<String> first = ObjectCache.getInstance(String.class, "shared", 60000, 10, CacheMode.FULLY_SAFE);
		// Same name as above, so this returns the shared cache and reads the first one's entry
		// despite its own timeout, size and mode.
		IObjectCache<String> second = ObjectCache.getInstance(String.class, "shared", 1, 1, CacheMode.UNSAFE);
		first.putCacheObject("k", "v");
		assertEquals("v", second.getCacheObject("k"));
		assertEquals("shared", SingleVMMemoryCache.getCache("shared").getCacheName());

		// Disposing a named cache removes it from the SingleVMMemoryCache registry.
		first.dispose();
		assertNull(SingleVMMemoryCache.getCache("shared"));
	}

	@Test
	public void unnamedAndTemporaryCachesGoOnceCollected() throws Exception {
		IObjectCache<String> unnamed = ObjectCache.getInstance(String.class, 60000, 10, CacheMode.FULLY_SAFE);
		// This form, with false then true, makes a named cache leave the registry once
		// unreachable, as the unnamed one does.
		IObjectCache<String> temporary = ObjectCache.getInstance(String.class, "temporary", 60000, 10, CacheMode.FULLY_SAFE, false, true);
		String unnamedName = unnamed.getCacheName();
		assertNotNull(SingleVMMemoryCache.getCache(unnamedName));
		assertNotNull(SingleVMMemoryCache.getCache("temporary"));

		unnamed = null;
		temporary = null;
		// One System.gc call may not collect the caches, so it is retried up to 50 times, 20 ms
		// apart, stopping once both are gone.
		for(int i=0; i<50 && (SingleVMMemoryCache.getCache(unnamedName)!=null || SingleVMMemoryCache.getCache("temporary")!=null); i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(SingleVMMemoryCache.getCache(unnamedName));
		assertNull(SingleVMMemoryCache.getCache("temporary"));
	}

	@Test
	public void eachCacheModeGivesItsKindOfCopy() throws Exception {
		Item item = new Item("ann");
		IObjectCache<Item> fullySafe = ObjectCache.getInstance(Item.class, 60000, 10, CacheMode.FULLY_SAFE);
		fullySafe.putCacheObject("k", item);
		Item copy = fullySafe.getCacheObject("k");
		assertNotSame(item, copy);
		// FULLY_SAFE gives a fresh copy on every read, not only a copy of the original.
		assertNotSame(copy, fullySafe.getCacheObject("k"));
		assertEquals("ann", copy.name);
		assertArrayEquals(new int[] {1,2,3}, copy.values);

		final IObjectCache<Item> threadSafe = ObjectCache.getInstance(Item.class, 60000, 10, CacheMode.THREAD_SAFE);
		threadSafe.putCacheObject("k", item);
		Item mine = threadSafe.getCacheObject("k");
		// THREAD_SAFE keeps one copy per thread: reads here return the same object, another thread
		// gets its own, and clearCacheForThread makes the next read here a new one.
		assertSame(mine, threadSafe.getCacheObject("k"));
		ExecutorService other = Executors.newSingleThreadExecutor();
		Item theirs = other.submit(() -> threadSafe.getCacheObject("k")).get();
		other.shutdown();
		assertNotSame(mine, theirs);
		threadSafe.clearCacheForThread();
		assertNotSame(mine, threadSafe.getCacheObject("k"));

		IObjectCache<Item> unsafe = ObjectCache.getInstance(Item.class, 60000, 10, CacheMode.UNSAFE);
		unsafe.putCacheObject("k", item);
		// UNSAFE stores and returns the very object put in.
		assertSame(item, unsafe.getCacheObject("k"));
	}

	@Test
	public void storesListsRemovesAndClearsByKey() throws Exception {
		IObjectCache<String> cache = ObjectCache.getInstance(String.class, 60000, 10, CacheMode.FULLY_SAFE);
		cache.putCacheObject("a", "1");
		cache.putCacheObject("b", "2");
		assertTrue(cache.contains("a"));
		assertFalse(cache.contains("c"));
		assertEquals(2, cache.getSize());
		Iterator<String> keys = cache.getKeys();
		// The iterator taken before this put still yields a then b without error.
		cache.putCacheObject("c", "3");
		assertEquals("ab", keys.next() + keys.next());

		assertEquals("1", cache.removeCacheObject("a"));
		assertNull(cache.getCacheObject("a"));
		assertNull(cache.removeCacheObject("a"));
		cache.clearCache();
		assertEquals(0, cache.getSize());
	}

	@Test
	public void nullAndUnserializableObjectsAreRefused() throws Exception {
		IObjectCache<Object> cache = ObjectCache.getInstance(Object.class, 60000, 10, CacheMode.FULLY_SAFE);
		try {
			// A null value is refused at once with NullPointerException.
			cache.putCacheObject("k", null);
			fail();
		}
		catch(NullPointerException e) {
		}
		// The put accepts an unserializable value; the failure comes as a CacheException when the
		// read tries to copy it.
		cache.putCacheObject("k", new Object());
		try {
			cache.getCacheObject("k");
			fail();
		}
		catch(CacheException e) {
		}
	}

	@Test
	public void copiesResolveClassesThroughTheContextClassLoader() throws Exception {
		URL classes = Item.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent makes this loader define its own Item class, distinct from the test's, so
		// only resolving through the context loader gives the copy the same class.
		ClassLoader loader = new URLClassLoader(new URL[] {classes}, null);
		Object item = loader.loadClass(Item.class.getName()).getConstructor().newInstance();
		IObjectCache<Object> cache = ObjectCache.getInstance(Object.class, 60000, 10, CacheMode.FULLY_SAFE);

		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			cache.putCacheObject("k", item);
			assertSame(item.getClass(), cache.getCacheObject("k").getClass());
		}
		finally {
			// Restored in finally so later tests run with the usual context loader even if the
			// assertion fails.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void alternativeKeysFindAndRemoveTheEntry() throws Exception {
		IObjectCache<String> cache = ObjectCache.getInstance(String.class, 60000, 10, CacheMode.FULLY_SAFE);
		cache.putCacheObject("emp-17", "ann", "ann@example.org");
		cache.putCacheObject("emp-18", "bob", "bob@example.org");
		assertEquals("ann", cache.getCacheObject("ann@example.org"));
		assertTrue(cache.contains("ann@example.org"));

		// Removing by alternative key drops the entry under its main key too, and removing by main
		// key drops its alternative key.
		assertEquals("ann", cache.removeCacheObject("ann@example.org"));
		assertNull(cache.getCacheObject("emp-17"));
		assertFalse(cache.contains("emp-17"));

		assertEquals("bob", cache.removeCacheObject("emp-18"));
		assertFalse(cache.contains("bob@example.org"));

		cache.putCacheObject("emp-19", "cy", "cy@old.example.org");
		cache.putCacheObject("emp-19", "cyril", "cy@example.org");
		// Putting emp-19 again with a new alternative key unlinks the old one, so removing by it
		// leaves the entry.
		cache.removeCacheObject("cy@old.example.org");
		assertEquals("cyril", cache.getCacheObject("emp-19"));
	}

	@Test
	public void clearingAGroupKeepsTheOthers() throws Exception {
		IObjectCache<String> cache = ObjectCache.getInstance(String.class, 60000, 10, CacheMode.FULLY_SAFE);
		cache.putGroupCacheObject("t1", "tariff 1", "tariff");
		cache.putGroupCacheObject("t2", "tariff 2", "tariff");
		cache.putGroupCacheObject("c1", "commission 1", "commission");
		cache.putCacheObject("plain", "no group");
		// Only t1 and t2 go; the other group and the entry with no group stay.
		cache.clearCacheForGroup("tariff");
		assertFalse(cache.contains("t1"));
		assertFalse(cache.contains("t2"));
		assertTrue(cache.contains("c1"));
		assertTrue(cache.contains("plain"));
	}

	@Test
	public void getCacheObjectBytesGivesTheSerializedForm() throws Exception {
		IObjectCache<Item> cache = ObjectCache.getInstance(Item.class, 60000, 10, CacheMode.FULLY_SAFE);
		cache.putCacheObject("k", new Item("ann"));
		byte[] bytes = cache.getCacheObjectBytes("k");
		// The bytes are plain Java serialization, readable by a standard ObjectInputStream; a
		// missing key gives null.
		Item copy = (Item) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		assertEquals("ann", copy.name);
		assertNull(cache.getCacheObjectBytes("missing"));
	}

	@Test
	public void countsHitsAndMissesAndReportsStats() throws Exception {
		IObjectCache<Item> cache = ObjectCache.getInstance(Item.class, 60000, 10, CacheMode.FULLY_SAFE);
		cache.putCacheObject("k", new Item("ann"));
		cache.getCacheObject("k");
		cache.getCacheObject("k");
		cache.getCacheObject("missing");
		assertEquals(2, cache.getCacheHits());
		assertEquals(1, cache.getCacheMisses());
		// Each row holds the value's class name, the key and its hit count as a Long: two reads of
		// k give 2, and the miss adds no row.
		assertArrayEquals(new Object[][] {{Item.class.getName(), "k", 2L}}, cache.getStats());
	}
}
