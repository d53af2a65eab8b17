/*
 * Shows the cache in use: an unnamed cache put and read in each CacheMode, then a named cache read
 * by an alternative key, a group entry cleared by group, hit and miss counts with per-entry stats,
 * and last a cache built by ObjectCacheFactory from a JNDI Reference.
 */
import java.util.Arrays;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import com.lorvemex.objectCache.CacheMode;
import com.lorvemex.objectCache.IObjectCache;
import com.lorvemex.objectCache.ObjectCache;
import com.lorvemex.objectCache.ObjectCacheFactory;

/**
 * Example: run after the build with java -cp target/classes example/CacheExample.java
 */
public class CacheExample {

	/**
	 * Needed because NamingManager returns a plain Object that is cast to IObjectCache<Object>.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		for(CacheMode mode:CacheMode.values()) {
			IObjectCache<String> cache = ObjectCache.getInstance(String.class, 60000, 100, mode);
			cache.putCacheObject("greeting", "hello");
			System.out.println(mode + " get: " + cache.getCacheObject("greeting"));
		}

		IObjectCache<String> cache = ObjectCache.getInstance(String.class, "staff", 60000, 100, CacheMode.FULLY_SAFE);
		// The third argument is an alternative key, so the next line finds the entry without its
		// main key.
		cache.putCacheObject("emp-17", "Ann", "ann@example.org");
		System.out.println("by alternative key ann@example.org: " + cache.getCacheObject("ann@example.org"));

		cache.putGroupCacheObject("t1", "tariff 1", "tariff");
		cache.clearCacheForGroup("tariff");
		System.out.println("after clearCacheForGroup(tariff), contains t1: " + cache.contains("t1"));

		// emp-99 was never put, so this read counts as a miss.
		cache.getCacheObject("emp-99");
		System.out.println("hits: " + cache.getCacheHits() + ", misses: " + cache.getCacheMisses());
		for(Object[] row:cache.getStats()) {
			System.out.println("stats row: " + Arrays.toString(row));
		}

		// The reference names ObjectCacheFactory as its factory, so
		// NamingManager.getObjectInstance passes the address values below to it and returns the
		// cache it builds.
		Reference ref = new Reference(IObjectCache.class.getName(), ObjectCacheFactory.class.getName(), null);
		ref.add(new StringRefAddr("cacheName", "jndiCache"));
		ref.add(new StringRefAddr("cacheSeconds", "120"));
		ref.add(new StringRefAddr("maxSize", "500"));
		ref.add(new StringRefAddr("cacheMode", "THREAD_SAFE"));
		IObjectCache<Object> jndiCache = (IObjectCache<Object>) NamingManager.getObjectInstance(ref, null, null, null);
		jndiCache.putCacheObject("k", "from JNDI");
		System.out.println("JNDI cache " + jndiCache.getCacheName() + " get: " + jndiCache.getCacheObject("k"));
	}
}
