/*
 * Contract for a named cache keyed by K. Values go in with an optional alternative key or group id
 * and come out as objects or serialized bytes. The cache can be cleared per thread, per group or
 * entirely, and it reports hit, miss and per-entry counts.
 */
package com.lorvemex.objectCache;

import java.util.Iterator;

public interface IKeyedObjectCache<K,T> {

	String getCacheName();

	byte[] getCacheObjectBytes(K key) throws CacheException;

	T getCacheObject(K key) throws CacheException;

	void putCacheObject(K key,T obj) throws CacheException;

	void putCacheObject(K key,T obj,K alternativeKey) throws CacheException;

	void putGroupCacheObject(K key, T obj, String groupId) throws CacheException;

	T removeCacheObject(K key) throws CacheException;

	void clearCacheForThread() throws CacheException;

	void clearCacheForGroup(String groupId) throws CacheException;

	void clearCache() throws CacheException;

	boolean contains(K key) throws CacheException;

	int getSize() throws CacheException;

	Iterator<K> getKeys() throws CacheException;

	long getCacheHits();

	long getCacheMisses();

	/**
	 * Each row holds a class name, a key string and a hit count.
	 */
	Object[][] getStats();

	void dispose();


}
