package com.lorvemex.objectCache;

import java.io.Serializable;

/**
 * Fixes the key type to String, so these caches satisfy the IObjectCache interface.
 */
public class SingleVMStringKeyMemoryCache<T>
extends SingleVMMemoryCache<String, T>
implements IObjectCache<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * CONSTRUCTOR.
	 * 
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 */
	public SingleVMStringKeyMemoryCache(long cacheTimeout, int maxSize, CacheMode mode)
	{
		// Unnamed and temporary, with low-memory purging turned off, unlike the base
		// three-argument constructor, which turns it on.
		super(cacheTimeout, maxSize, mode, false);
	}

	
	/**
	 * CONSTRUCTOR.
	 * 
	 * @param cacheName		The optional name of this cache.
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 */
	public SingleVMStringKeyMemoryCache(String cacheName, long cacheTimeout, int maxSize, CacheMode mode)
	{
		// Named caches built this way are permanent and purge on low memory.
		super(cacheName, cacheTimeout, maxSize, mode);
	}
	
	
	/**
	 * CONSTRUCTOR.
	 * 
	 * @param cacheName		The optional name of this cache.
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 * @param purgeOnLowMemory If true, cacheTimeout will reduced when memory is low.
     * @param temporary If true, the cache will be a temporary cache (ie. garbage collected when there are no 
	 * 						references to it. If false, the cache will remain in existence and can only be disposed of 
	 * 						explicitly).
	 */
	public SingleVMStringKeyMemoryCache(String cacheName, long cacheTimeout, int maxSize, CacheMode mode, boolean purgeOnLowMemory, boolean temporary)
	{
		super(cacheName, cacheTimeout, maxSize, mode, purgeOnLowMemory, temporary);
	}
}
