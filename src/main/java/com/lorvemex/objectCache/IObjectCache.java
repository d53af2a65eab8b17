package com.lorvemex.objectCache;

/**
 * Objects that are cached must be immutable or in a suitable serialized form.
 * Specified objects will be cached as a serialized byte array.
 * 
 * <br/>Cached objects are cached using Soft References. This allows the JVM to
 * free memory by freeing items from the cache. The cache uses a combination of
 * retained retrieved objects and serialized bytes. When objects are first cached,
 * they are retained as a java object. If an object is retrieved then it is serialized,
 * added to the serialized byte array and the java object is discarded.
 * 
 * <br/>Cached items have an expiry time. If the expiry time for an object is exceeded, the next request
 * for the object returns null.
 *  
 * <br/>Objects can be <i>get</i> from the cache in three different ways, <i>FULLY_SAFE</i>,
 * <i>THREAD_SAFE</i> and <i>UNSAFE</i>. If <i>FULLY_SAFE</i> is used then the 
 * cache returns a serialized object copy on each request. THREAD_SAFE can be used for
 * objects that maintain internal state. With thread safe, each thread gets its own copy.
 * It is up to the calling code to ensure that the object copy is only used from one thread.
 * 
 * <br/>If UNSAFE is used then each call to the cache returns the same object instance. Because of this,
 * it is vital that UNSAFE is only used for immutable objects. Using the mutable objects with this
 * cache and the UNSAFE mode WILL result in undefined behaviour.
 * 
 * <br/>Objects can also be assigned a group id. This is a useful feature if you wish to clear 
 * all objects of a certain type or group from the cache. For instance if you have cached tax and
 * commission objects, If a tariff is changed, it may be necessary to clear objects that reference
 * the old tariff. Due to the way cached objects may be nested within multiple objects, it is useful 
 * if all cached commission objects can be released in one go. This can be done, for example where
 * objects are cached in tariff logic, with clearCacheForGroup("tariff") when 
 * a tariff is modified.
 * 
 * @param <T> the type of the cached objects
 */
public interface IObjectCache<T> extends IKeyedObjectCache<String,T> {
}
