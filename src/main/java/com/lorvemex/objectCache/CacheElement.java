/*
 * Holds one cached value with its keys, group, entry time, expiry delay and hit count, and hands
 * the value out according to a CacheMode. The live object is kept until its bytes are first
 * needed. getCachedObjectBytes then serializes it once, stores the bytes and drops the live
 * reference. getCopy deserializes those bytes, so a FULLY_SAFE read, or a thread's first
 * THREAD_SAFE read, forces that serialization. Per-thread copies sit in a map keyed by thread id
 * until removeThreadCopy drops the caller's copy.
 */
package com.lorvemex.objectCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CacheElement<K,T> {

	private K key = null;
	private K alternativeKey = null;
	private long entryTimeMillis = 0;
	private long expiryDelayMillis = 0;
	private int hitCount = 0;
	private T cachedObject = null;
	private byte[] masterBytes = null;
	private Map<Long,T> copies = new HashMap<Long,T>();
	private String className = null;
	private String groupId = null;

	protected CacheElement(K key,T obj,long expiryDelay, K alternativeKey, String groupId) {
		this.key = key;
		this.cachedObject  = obj;
		this.entryTimeMillis = System.currentTimeMillis();
		this.expiryDelayMillis = expiryDelay;
		// Taken now because cachedObject becomes null once the bytes exist, so the type name stays
		// available for stats; a null obj fails here with a NullPointerException.
		this.className = cachedObject.getClass().getName();
		this.alternativeKey = alternativeKey;
		this.groupId = groupId;
	}

	protected K getKey() {
		return key;
	}

	protected K getAlternativeKey() {
		return alternativeKey;
	}

	protected long getEntryTimeMillis() {
		return entryTimeMillis;
	}

	protected long getExpiryDelayMillis() {
		return expiryDelayMillis;

	}

	protected int getHitCount() {
		return hitCount;
	}

	protected byte[] getCachedObjectBytes() throws CacheException  {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if(masterBytes==null) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(baos);
				out.writeObject(cachedObject);
				// The bytes are kept and the live object dropped, so later calls return this same
				// array without serializing again.
				masterBytes = baos.toByteArray();
				cachedObject = null;
			}
			catch(Exception e) {
				throw(new CacheException("Failed to serialize object - " + cachedObject,e));
			}
		}
		return(masterBytes);
	}

	@SuppressWarnings("unchecked")
	protected T getCachedObject(CacheMode mode) throws CacheException   {
		hitCount++;

		if(mode==CacheMode.FULLY_SAFE) {
			return(getCopy());
		}
		else if(mode==CacheMode.UNSAFE) {
			return(cachedObject);
		}
		else {
			// Any mode other than FULLY_SAFE and UNSAFE: each thread, found by its id,
			// deserializes one copy on its first read and reuses that copy afterwards.
			T copy = copies.get(Thread.currentThread().getId());

			if(copy==null) {
				copy = getCopy();
				copies.put(Thread.currentThread().getId(),copy);
			}

			return(copy);
		}
	}

	protected T cachedObject() {
		return(cachedObject);
	}

	protected String getClassName() {
		return(className);
	}

	protected void removeThreadCopy() {
		copies.remove(Thread.currentThread().getId());
	}


	protected String getGroupId() {
		return(this.groupId);
	}

	@SuppressWarnings("unchecked")
	private T getCopy() throws CacheException {
		T copy = null;
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(getCachedObjectBytes());
			ObjectInputStream in = new ObjectInputStreamWithLoader(bais,Thread.currentThread().getContextClassLoader());
			copy = (T) in.readObject();
		}
		catch(Exception e) {
			throw(new CacheException("Failed to take copy using serialisation. Ensure that the object is fully serializable.",e));
		}
		return(copy);

	}

}
