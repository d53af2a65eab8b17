package com.lorvemex.objectCache;

/**
 * This class client factory class for object caches.
 *
 */
public abstract class ObjectCache
{
	/**
	 * Return a single VM object cache implementation.
	 * 
	 * @param <T>			The type of the object stored in this cache.
	 * @param clazz			The class of the object stored in this cache.
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 * @return 				The IObjectCache implementation.
	 */
	public static <T>IObjectCache<T> getInstance(Class<T> clazz, long cacheTimeout, int maxSize, CacheMode mode)
	{
		// clazz only fixes the generic type; the cache takes a generated name, is held weakly, and
		// purgeOnLowMemory is false.
		return new SingleVMStringKeyMemoryCache<T>(cacheTimeout, maxSize, mode);
	}
	
	
	/**
	 * Return a single VM object cache implementation.
	 * 
	 * @param <T>			The type of the object stored in this cache.
	 * @param clazz			The class of the object stored in this cache.
	 * @param cacheName		The optional name of this cache.
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 * @return 				The IObjectCache implementation.
	 */
	public static <T>IObjectCache<T> getInstance(Class<T> clazz, String cacheName, long cacheTimeout, int maxSize, CacheMode mode)
	{
		// A named cache is held permanently by default, and a cache that already exists under this
		// name is reused with its original settings.
		return new SingleVMStringKeyMemoryCache<T>(cacheName, cacheTimeout, maxSize, mode);
	}
	
	
	/**
	 * Return a single VM object cache implementation.
	 * 
	 * @param <T>			The type of the object stored in this cache.
	 * @param clazz			The class of the object stored in this cache.
	 * @param cacheName		The optional name of this cache.
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 * @param purgeOnLowMemory If true, cacheTimeout will reduced when memory is low.
	 * @param temporary		If true, the cache will be a temporary cache (ie. garbage collected when there are no 
	 * 						references to it. If false, the cache will remain in existence and can only be disposed of 
	 * 						explicitly).
	 * @return 				The IObjectCache implementation.
	 */
	public static <T>IObjectCache<T> getInstance(Class<T> clazz, String cacheName, long cacheTimeout, int maxSize, CacheMode mode, boolean purgeOnLowMemory, boolean temporary)
	{
		// Only this overload lets the caller choose both low-memory purging and weak (temporary)
		// registration.
		return new SingleVMStringKeyMemoryCache<T>(cacheName, cacheTimeout, maxSize, mode, purgeOnLowMemory, temporary);
	}
}
