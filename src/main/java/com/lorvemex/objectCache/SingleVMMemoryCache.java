package com.lorvemex.objectCache;

import java.io.Serializable;
import java.rmi.dgc.VMID;
import java.util.Iterator;

/**
 * This class provides an implementation of an IKeyedObjectCache based on an in memory cache object.<br>
 * <br>
 * It allows users to create instances of the cache for use in caching slow to retrieve objects for speed.<br>
 * <br>
 * It may also be queried for data on the cache and its contained objects.<br>
 *
 * @param <K> The key class type.
 * @param <T> The object type.
 */
public class SingleVMMemoryCache<K, T> implements IKeyedObjectCache<K, T>, Serializable
{
	/**
	 * Fixed version number, so serialized forms stay compatible only while the serialized fields
	 * keep their current shape.
	 */
	private static final long serialVersionUID = 1L;

	// Manager of caches within this VM.
	private static KeyedObjectCacheManager caches	= new KeyedObjectCacheManager<>();
    
    
    // Reference to the cache managed by this.
    private KeyedObjectCache<K, T> cache = null;
    
    
    /**
     * Cache accessor.
     * 
     * @param cacheName The unique name of the cache.
     * @return IKeyedObjectCache the cache (or null if not found).
     */
    public static IKeyedObjectCache<?, ?> getCache(String cacheName)
    {
    	// Returns null for an unknown name or for a temporary cache that has already been
    	// collected.
    	return caches.getCache(cacheName);
    }
	
	

	/**
	 * CONSTRUCTOR.
	 * 
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 */
	public SingleVMMemoryCache(long cacheTimeout, CacheMode mode)
	{
		// A max size of 0 is passed through unchanged; how 0 is treated is up to KeyedObjectCache.
		this(null, cacheTimeout, 0, mode, true, true);
	}
	
	
    /**
	 * CONSTRUCTOR.
	 * 
     * @param cacheTimeout Time in milliseconds before the cache object expires.
     * @param maxSize Maximum number of cache objects.
     * @param mode Type of thread safety applied to the cache.
     */
    public SingleVMMemoryCache(long cacheTimeout, int maxSize, CacheMode mode)
    {
        this(null, cacheTimeout, maxSize, mode, true, true);
    }

    /**
     * Construct the cache object and initialise the fields.
     *
     * @param cacheTimeout Time in milliseconds before the cache object expires.
     * @param maxSize Maximum number of cache objects.
     * @param mode Type of thread safety applied to the cache.
     * @param purgeOnLowMemory If true, cacheTimeout will reduced when memory is low.
     */
    public SingleVMMemoryCache(long cacheTimeout, int maxSize, CacheMode mode, boolean purgeOnLowMemory)
    {
        this(null, cacheTimeout, maxSize, mode, purgeOnLowMemory, true);
    }
    
	/**
	 * CONSTRUCTOR.
	 * 
	 * @param cacheName		The optional name of the cache to create.
	 * @param cacheTimeout	The maximum time a cache object can exist before being tagged as expired.
	 * @param maxSize		The maximum number of cached objects held in the object cache.
	 * @param mode			The cache mode (full safe/synchronized etc).
	 */
	public SingleVMMemoryCache(String cacheName, long cacheTimeout, int maxSize, CacheMode mode)
	{
		// Named caches created through this constructor default to permanent, held by a hard
		// reference.
		this(cacheName, cacheTimeout, maxSize, mode, true, false);
	}
    
	
    /**
	 * CONSTRUCTOR.
	 * 
     * @param cacheName Name to register the cache under.
     * @param cacheTimeout Time in milliseconds before the cache object expires.
     * @param maxSize Maximum number of cache objects.
     * @param mode Type of thread safety applied to the cache.
     * @param purgeOnLowMemory If true, cacheTimeout will reduced when memory is low.
     */
    public SingleVMMemoryCache(String cacheName, long cacheTimeout, int maxSize, CacheMode mode, boolean purgeOnLowMemory)
    {
        // Named caches created through this constructor are also permanent.
        createCache(cacheName, cacheTimeout, maxSize, mode, purgeOnLowMemory, false);
    }
    
    /**
	 * CONSTRUCTOR.
	 * 
     * @param cacheName Name to register the cache under.
     * @param cacheTimeout Time in milliseconds before the cache object expires.
     * @param maxSize Maximum number of cache objects.
     * @param mode Type of thread safety applied to the cache.
     * @param purgeOnLowMemory If true, cacheTimeout will reduced when memory is low.
     * @param temporary If true, the cache will be a temporary cache (ie. garbage collected when there are no 
	 * 						references to it. If false, the cache will remain in existence and can only be disposed of 
	 * 						explicitly).
     */
    public SingleVMMemoryCache(String cacheName, long cacheTimeout, int maxSize, CacheMode mode, boolean purgeOnLowMemory, boolean temporary)
    {
        createCache(cacheName, cacheTimeout, maxSize, mode, purgeOnLowMemory, temporary);
    }
	
	
    /**
     * Return the name of the cache.
     *
     * @return String containing the cache identifier.
     */
    public String getCacheName()
	{
    	// All the delegating methods below throw NullPointerException once dispose has cleared the
    	// cache field.
    	return this.cache.getCacheName();
	}

	
    /**
     * Return the number of cache hits.
     *
     * @return long containing the cache hits.
     */
    public long getCacheHits()
    {
        return this.cache.getCacheHits();
    }

    
    /**
     * Return the number of cache misses.
     *
     * @return long containing the cache misses.
     */
    @Override
	public long getCacheMisses()
    {
        return this.cache.getCacheMisses();
    }

    
    /**
     * Clear the cache of all objects.
     * 
     * @throws CacheException If an error occurs.
     */
	public void clearCache() throws CacheException 
	{
		this.cache.clearCache();
	}
	
	
    /**
     * Clear the cache of all objects, attempting to use the thread id to find cached objects governed by that thread.<br>
     * <br>
     * If the subsequent implementation does not use the thread id as the cache key then no objects will be cleared from the cache.<br>
     * <br>
     * @throws CacheException If an error occurs.
     */
	public void clearCacheForThread() throws CacheException
	{
		this.cache.clearCacheForThread();
	}
	
	
    /**
     * Clear the cache of all objects associated with the specified group id.
     * 
     * @param groupId The group id being cleared.
     * @throws CacheException If an error occurs.
     */
	@Override
	public void clearCacheForGroup(String groupId) throws CacheException
	{
		this.cache.clearCacheForGroup(groupId);
	}
	
	
    /**
     * Locate the presence of an object within the cache.
     * 
     * @param key The key of the stored object.
     * @return boolean True if the object is present.
     * @throws CacheException If an error occurs.
     */
    @Override
	public boolean contains(K key) throws CacheException
    {
    	return this.cache.contains(key);
    }
    

	/**
     * Retrieve a cached object as an array of bytes.
     *
     * @param key The key of the stored object.
     * @return byte[] The objects stored associated with the given key.
     * @throws CacheException If an error occurs.
	 */
	@Override
	public byte[] getCacheObjectBytes(K key) throws CacheException
	{
		return this.cache.getCacheObjectBytes(key);
	}

	
	/**
     * Retrieve a cached object using the key passed as the index to the cache.
     * 
     * @param key The key of the stored object.
     * @return Object The object stored associated with the given key.
     * @throws CacheException If an error occurs.
	 */
	@Override
	public T getCacheObject(K key) throws CacheException
	{
		return this.cache.getCacheObject(key);
	}
	
	
    /**
     * Add a cache element. This will place a cache element into the cache using the key as the element key.<br>
     * <br>
     * @param key The key for the stored object.
     * @param obj Object to be stored.
     * @throws CacheException If an error occurs.
     */
    @Override
	public void putCacheObject(K key, T obj) throws CacheException
    {
    	this.cache.putCacheObject(key, obj);
    }

    
    /**
     * Add a cache element. This will place a cache element into the cache using the key as the element key.<br>
     * <br>
     * @param key The key for the stored object.
     * @param alternativeKey An alternative key used by the cache to locate the object.
     * @param obj Object to be stored.
     * @throws CacheException If an error occurs.
     */
    @Override
	public void putCacheObject(K key, T obj, K alternativeKey) throws CacheException
    {
    	this.cache.putCacheObject(key, obj, alternativeKey);
    }
    
	
    /**
     * Add a group cache element. This will place a cache element into the cache using the key as the element key.<br>
     * <br>
     * @param key The key for the stored object.
     * @param obj Object to be stored.
     * @param groupKey The key of the group into which the object is being placed.
     * @throws CacheException If an error occurs.
     */
    @Override
	public void putGroupCacheObject(K key, T obj, String groupKey) throws CacheException
    {
    	this.cache.putGroupCacheObject(key, obj, groupKey);
    }

	
    /**
     * Force removal of a cached object, irrespective of its expiration time.
     *
     * @param key The key of the cached object to be removed.
     * @return Object The object that has been flushed from the cache.
     * @throws CacheException If an error occurs.
     */
	@Override
	public T removeCacheObject(K key) throws CacheException
	{
		return this.cache.removeCacheObject(key);
	}

    
	/**
     * Return the total number of objects stored in the cache.
     *
     * @return int The number of objects in the cache.
     * @throws CacheException If an error occurs.
     */
	@Override
	public int getSize() throws CacheException
	{
		return this.cache.getSize();
	}

    
	/**
	 * Return an iterator of keys for all the object stored in this cache.<br>
	 * <br>
	 * The mechanics of this are different depending on the cache type and what its objects are keyed on.
	 *
	 * @return Iterator &lt;K&gt; An iterator containing the keys for all objects in the cache.
     * @throws CacheException If an error occurs.
	 */
	@Override
	public Iterator<K> getKeys() throws CacheException
	{
		return this.cache.getKeys();
	}

	/**
     * Return a collection of cache statistics.<br>
     * <br>
     * The return data structure is as follows:<br>
     * <br>
     * Object[] elements = new Object[numberofstatentries][2]<br>
     * <br>
     * elements[stat] = Array of attribute, value pairs of objects.<br>
     * elements[stat][0] = String value of the statistics name.<br>
     * elements[stat][1] = Object value of the statistics value.<br>
     * <br>
     *
     * @return Object[][] An array of arrays each containing the appropriate object.
	 */
	@Override
	public Object[][] getStats()
	{
		return this.cache.getStats();
	}
	
	
	/**
	 * Creates a cache managed by this object.
	 * 
	 * @param cacheName Name to register the cache under (or null for a generated name).
     * @param cacheTimeout Time in milliseconds before the cache object expires.
     * @param maxSize Maximum number of cache objects.
     * @param mode Type of thread safety applied to the cache.
     * @param purgeOnLowMemory If true, cacheTimeout will reduced when memory is low.
     * @param temporary If true, the cache will be a temporary cache (ie. garbage collected when there are no 
	 * 						references to it. If false, the cache will remain in existence and can only be disposed of 
	 * 						explicitly).
	 */
	private void createCache(String cacheName, long cacheTimeout, int maxSize, CacheMode mode, boolean purgeOnLowMemory, boolean temporary)
	{
		// If name supplied, try to find an existing cache.
		if(cacheName != null)
		{
			// The lookup and the registration run under one lock, so two threads racing on one new
			// name share a single cache.
			synchronized(caches)
			{
				// When a cache with this name already exists it is shared, and the timeout, size, mode
				// and temporary arguments are all ignored.
				this.cache = caches.getCache(cacheName);
			
				// If no cache found with that name, create a new cache.
				if(this.cache == null)
				{
					this.cache = new KeyedObjectCache<K,T>(cacheName, cacheTimeout, maxSize, mode, purgeOnLowMemory);
				
					if(temporary)
					{
						// Use weak reference to allow garbage collection.
						caches.putTemporaryCache(this.cache);
					}
					else
					{
						// Use hard reference to prevent garbage collection.
						caches.putPermanentCache(this.cache);
					}
				}
			}
		}
		else
		{
			// Generate a unique cache name.
			cacheName = (new VMID()).toString();
			
			// Generate a new cache.
			this.cache = new KeyedObjectCache<K,T>(cacheName, cacheTimeout, maxSize, mode, purgeOnLowMemory);
			
			// Use weak reference to allow garbage collection.
			caches.putTemporaryCache(this.cache);
		}
	}
	
	
    /**
     * Disposes of the cache releasing all internal resources.<br>
     * <br>
     * The cache is removed from the global cache manager.
     */
    public void dispose()
    {
		// Makes a second call to dispose do nothing.
		if(this.cache != null)
		{
			// Remove the cache reference from the global cache manager (so it can be reclaimed by the garbage collector if appropriate).
			caches.removeCache(this.cache.getCacheName());

			// Dispose of the cache and its internal resources.
			this.cache.dispose();
        
			// Release local references.
			this.cache = null;
		}
    }
}
