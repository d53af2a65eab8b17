/*
 * Stores values under keys, each wrapped in a CacheElement reached through a SoftReference, so the
 * garbage collector may reclaim entries under memory pressure. An optional alternative key maps to
 * the same reference object as the primary key, so either key reaches the element. getElement,
 * putObject and the clear, remove and purge methods lock on the elementReferences map, which also
 * guards alternativeKeyReferences. Entries leave through expiry checks, explicit removal, group or
 * full clears, oldest-first purges when the size limit is hit, and lowMemory. Serializing keeps
 * only the settings and counters; both maps are transient and come back empty.
 */
package com.lorvemex.objectCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyedObjectCache<K,T> implements IKeyedObjectCache<K,T>,Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sixty seconds in milliseconds; the constructor's cacheTimeout argument replaces it.
	 */
	private static final long DEFAULT_CACHE_TIMEOUT=60 * 1000;

	private CacheMode mode = CacheMode.FULLY_SAFE;
	private String cacheName = null;
	private long cacheTimeout = DEFAULT_CACHE_TIMEOUT;
	/**
	 * When false, lowMemory does nothing.
	 */
	private boolean purgeOnLowMemory = true;
	/**
	 * Zero turns off the size limit that putObject checks.
	 */
	private int maxSize = 0;
	/**
	 * Changed only by getCacheObject and getCacheObjectBytes; contains and removeCacheObject leave
	 * both counters alone.
	 */
	private long cacheHits = 0;
	private long cacheMisses = 0;
	/**
	 * Primary key to soft reference. Its monitor is the lock for both maps, and createCache
	 * rebuilds it empty after deserialization.
	 */
	private transient Map<K,Reference<CacheElement<K,T>>> elementReferences = new HashMap<K,Reference<CacheElement<K,T>>>();
	/**
	 * Maps an alternative key to the very Reference stored under the primary key, so both keys
	 * lose the element together when the collector reclaims it.
	 */
	private transient Map<K,Reference<CacheElement<K,T>>> alternativeKeyReferences = new HashMap<K,Reference<CacheElement<K,T>>>();

	/**
	 * Static, so it switches console tracing for every cache instance at once.
	 */
	private static boolean debug = false;

	/**
	 * cacheTimeout becomes every element's expiry delay, with -1 meaning no expiry; maxSize 0
	 * means no size limit.
	 */
	public KeyedObjectCache(String cacheName,long cacheTimeout,int maxSize,CacheMode mode,boolean purgeOnLowMemory) {
		this.cacheName = cacheName;
		this.cacheTimeout = cacheTimeout;
		this.maxSize = maxSize;
		this.mode = mode;
		this.purgeOnLowMemory = purgeOnLowMemory;
		createCache();
	}

	@Override
	public String getCacheName() {
		return(cacheName);
	}

	@Override
	public long getCacheHits() {
		return(cacheHits);
	}

	@Override
	public long getCacheMisses() {
		return(cacheMisses);
	}

	@Override
	public void clearCache() throws CacheException {
		synchronized (elementReferences) {
			elementReferences.clear();
			alternativeKeyReferences.clear();
		}
	}

	/**
	 * Drops the calling thread's THREAD_SAFE copy from each live element, so that thread's next
	 * read deserializes afresh. It also removes primary entries whose element was reclaimed; their
	 * alternative-key entries stay until getElement meets them.
	 */
	@Override
	public void clearCacheForThread() throws CacheException {
		synchronized (elementReferences) {
			final Iterator<Reference<CacheElement<K,T>>> iter = elementReferences.values().iterator();

			while(iter.hasNext()) {
				Reference<CacheElement<K,T>> reference = iter.next();
				CacheElement<?, ?> element = reference.get();

				if(element!=null) {
					element.removeThreadCopy();
				}
				else {
					iter.remove();
					if(debug) System.out.println("\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3 KeyedObjectCache - Removing Dereferenced item from cache:" + this.cacheName + " \u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3");
				}
			}
		}
	}

	/**
	 * Removes each live element whose group id equals groupId, along with its alternative-key
	 * entry, and prunes reclaimed entries. A null groupId matches nothing, because elements
	 * without a group are skipped and equals(null) is false.
	 */
	@Override
	public void clearCacheForGroup(String groupId) throws CacheException {
		synchronized (elementReferences) {
			final Iterator<Reference<CacheElement<K,T>>> iter = elementReferences.values().iterator();

			while(iter.hasNext()) {
				Reference<CacheElement<K,T>> reference = iter.next();
				CacheElement<?, ?> element = reference.get();

				if(element!=null) {
					if(element.getGroupId()!=null) {
						if(element.getGroupId().equals(groupId)) {
							iter.remove();
							// Elements without an alternative key pass null here, which finds
							// nothing because putObject never stores a null alternative key.
							alternativeKeyReferences.remove(element.getAlternativeKey());
						}
					}
				}
				else {
					iter.remove();
					if(debug) System.out.println("\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3 KeyedObjectCache - Removing Dereferenced item from cache:" + this.cacheName + " \u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3");
				}
			}
		}
	}

	/**
	 * True only for a live, unexpired element found under the primary or the alternative key.
	 */
	@Override
	public boolean contains(K key) throws CacheException {
		CacheElement<K, T> element= getElement(key);
		return(element!=null);
	}

	@Override
	public byte[] getCacheObjectBytes(K key) throws CacheException {
		CacheElement<K, T> element= getElement(key);
		if(element!=null) {
			cacheHits++;
			return(element.getCachedObjectBytes());
		}
		cacheMisses++;
		return(null);
	}

	@Override
	public T getCacheObject(K key) throws CacheException {
		CacheElement<K, T> element= getElement(key);

		if(element!=null) {
			cacheHits++;
			if(debug) System.out.println("\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3 KeyedObjectCache - Cache Hit:" + this.cacheName + " " + key + " \u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3");
			return(element.getCachedObject(mode));
		}
		cacheMisses++;
		return(null);
	}

	@Override
	public void putCacheObject(K key, T obj) throws CacheException {
		putObject(key, obj, null, null);
	}

	@Override
	public void putCacheObject(K key, T obj, K alternativeKey) throws CacheException {
		putObject(key, obj, alternativeKey, null);
	}

	@Override
	public void putGroupCacheObject(K key, T obj, String groupId) throws CacheException {
		putObject(key, obj, null, groupId);
	}

	@Override
	public T removeCacheObject(K key) throws CacheException {
		synchronized(elementReferences) {
			CacheElement<K,T> element = null;

			Reference<CacheElement<K,T>> reference = elementReferences.remove(key);

			if(reference==null) {
				reference = alternativeKeyReferences.remove(key);
				if(reference!=null) {
					element = reference.get();
					if(element!=null) {
						// Only while the primary key still holds this element, not a newer one.
						elementReferences.remove(element.getKey(), reference);
					}
				}
			}
			else {
				element = reference.get();
				if(element!=null && element.getAlternativeKey()!=null) {
					alternativeKeyReferences.remove(element.getAlternativeKey());
				}
			}

			if(element!=null && !testTimeout(element.getEntryTimeMillis(),System.currentTimeMillis(),element.getExpiryDelayMillis())) {
				return(element.getCachedObject(mode));
			}
			return(null);
		}
	}

	@Override
	public int getSize() throws CacheException {
		return(elementReferences.size());
	}

	@Override
	public Iterator<K> getKeys() throws CacheException {
		// A copy taken under the lock, so later puts and removes cannot break the iteration.
		synchronized(elementReferences) {
			return(new ArrayList<K>(elementReferences.keySet()).iterator());
		}
	}

	@Override
	public void dispose() {

		elementReferences = null;
		alternativeKeyReferences = null;
	}

	@Override
	public Object[][] getStats() {
		List<Object[]> stats = new ArrayList<Object[]>();

		synchronized(elementReferences) {
			Set<Map.Entry<K, Reference<CacheElement<K,T>>>> entrySet = elementReferences.entrySet();
			for(Map.Entry<K, Reference<CacheElement<K,T>>> entry:entrySet) {
				Reference<CacheElement<K,T>> reference = entry.getValue();
				if(reference!=null) {
					CacheElement<K,T> element = reference.get();
					if(element!=null) {
						stats.add(new Object[]{element.getClassName(),entry.getKey().toString(),Long.valueOf(element.getHitCount())});
					}
					else {
						stats.add(new Object[]{"Dereferenced",entry.getKey().toString(),Integer.valueOf(0)});
					}
				}
				else {
					stats.add(new Object[]{"Item Missing",entry.getKey().toString(),Integer.valueOf(0)});
				}
			}
		}

		return(stats.toArray(new Object[0][]));
	}

	/**
	 * Sweeps the primary map, removing expired elements together with their alternative keys, and
	 * removing entries whose element was reclaimed; putObject calls it once the size limit is
	 * reached.
	 */
	public void clearExpiredElements() {
		synchronized(elementReferences) {
			final Iterator<Reference<CacheElement<K,T>>> iter = elementReferences.values().iterator();
			while(iter.hasNext()) {
				CacheElement<K,T> element = iter.next().get();

				if(element!=null) {
					if(testTimeout(element.getEntryTimeMillis(),System.currentTimeMillis(),element.getExpiryDelayMillis())) {
						if(element.getAlternativeKey()!=null) {
							alternativeKeyReferences.remove(element.getAlternativeKey());
						}
						iter.remove();
						if(debug) System.out.println("\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3 KeyedObjectCache - Removing Expired item:" + cacheName + " " + element.getKey() + " \u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3");
					}

				}
				else {
					iter.remove();
					if(debug) System.out.println("\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3 KeyedObjectCache - Removing Dereferenced item from cache:" + cacheName + " \u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3");
				}
			}
		}
	}

	public void lowMemory() {
		if(purgeOnLowMemory) {
			// Just over half, oldest first: with 9 entries, 9/2 + 1 = 5 are removed, and reclaimed
			// entries swept on the way count toward those 5.
			int purgeCount = elementReferences.size()/2 + 1;
			purgeOldestItems(purgeCount);
		}
	}

	/**
	 * Resolves the key against primary keys first, then alternative keys, and prunes the entry it
	 * found if its element was reclaimed. An expired element yields null but stays in the maps
	 * until a sweep, purge or removal.
	 */
	public CacheElement<K,T> getElement(K key) throws CacheException {
		synchronized(elementReferences) {
			Reference<CacheElement<K,T>> reference = elementReferences.get(key);

			if(reference==null) {
				reference = alternativeKeyReferences.get(key);
				if(reference!=null && reference.get()==null) {
					alternativeKeyReferences.remove(key);
					reference=null;
				}
			}
			else if(reference!=null && reference.get()==null) {
				elementReferences.remove(key);
				reference=null;
			}

			if(reference!=null) {
				CacheElement<K,T> element = reference.get();
				if(element!=null && !testTimeout(element.getEntryTimeMillis(),System.currentTimeMillis(),element.getExpiryDelayMillis())) {
					return(element);
				}
			}
			return(null);
		}
	}

	/**
	 * Replaces any element already under key. The size check runs before the null check, so a null
	 * obj can still set off a purge before the NullPointerException.
	 */
	private void putObject(K key, T obj, K alternativeKey, String groupId) throws CacheException {

		synchronized(elementReferences) {

			// Trims once size has reached maxSize, so the put cannot take the map past maxSize.
			if((maxSize!=0)&&(elementReferences.size()>=maxSize)) {
				clearExpiredElements();
				if(elementReferences.size()>=maxSize) {
					// Example: with maxSize 100 and 100 entries left after the expiry sweep,
					// 100/10 + 1 = 11 of the oldest entries are purged.
					int purgeCount = elementReferences.size()/10 + 1;
					purgeOldestItems(purgeCount);
				}
			}

			if(obj==null) {
				throw(new NullPointerException("Cannot cache a null object."));
			}

			try {
				// Every element gets the cache-wide timeout; the entry time recorded by the
				// constructor drives both expiry and oldest-first purging.
				CacheElement<K,T> element = new CacheElement<K,T>(key,obj,getExpiryDelay(),alternativeKey,groupId);
				Reference<CacheElement<K,T>> reference = new SoftReference<CacheElement<K,T>>(element);
				elementReferences.put(key, reference);

				if(alternativeKey!=null) {
					alternativeKeyReferences.put(alternativeKey, reference);
				}
			}
			catch(Throwable t) {
				throw(new CacheException("Failed to cache object.",t));
			}
		}
	}

	private long getExpiryDelay() {
		return cacheTimeout;
	}

	/**
	 * Removes up to purgeCount entries. Reclaimed entries found during the scan count first, then
	 * live elements in ascending entry time. Example: purgeCount 5 with 2 reclaimed entries
	 * removes those 2 and the 3 oldest live elements.
	 */
	private void purgeOldestItems(int purgeCount) {
		int purged = 0;

		synchronized(elementReferences) {

			List<CacheElement<K,T>> sortedElements = new ArrayList<CacheElement<K,T>>();

			Iterator<Reference<CacheElement<K,T>>> iter = elementReferences.values().iterator();
			while(iter.hasNext()) {
				CacheElement<K,T> element = iter.next().get();
				if(element!=null) {
					sortedElements.add(element);
				}
				else {
					iter.remove();
					if(debug) System.out.println("\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3 KeyedObjectCache - Removing Dereferenced item from cache:" + cacheName + " \u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3\u00a3");
					purged++;
				}
			}

			// Oldest first; elements stored in the same millisecond are all kept in the list.
			sortedElements.sort((a,b) -> Long.compare(a.getEntryTimeMillis(),b.getEntryTimeMillis()));

			for(CacheElement<K, T> element:sortedElements)  {
				if(purged>=purgeCount) {
					break;
				}
				else {
					if(element.getAlternativeKey()!=null) {
						alternativeKeyReferences.remove(element.getAlternativeKey());
					}
					// Removal is by primary key; the alternative key was unlinked just above.
					elementReferences.remove(element.getKey());
					purged++;
				}
			}
		}
	}

	/**
	 * Reports expiry, and a delay of -1 never expires. Example: stored at 100000 with delay 60000,
	 * an element expires once the time passes 160000. A time below 40000 is taken as a clock set
	 * backwards and also counts as expired.
	 */
	private boolean testTimeout(long startTimeMillis, long testTimeMillis, long delayMillis) {

		if(delayMillis==-1) {
			return(false);
		}

		if(testTimeMillis>startTimeMillis + delayMillis) {
			return(true);
		}

		if(testTimeMillis < (startTimeMillis - delayMillis)) {
			System.out.println("KeyedObjectCache.testTimeout():Clock seems to have been set backwards. Forcing timeout");
			return(true);
		}

		return(false);
	}

	/**
	 * Default reading restores the settings and counters, then createCache supplies empty maps for
	 * the transient fields.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  {
		in.defaultReadObject();
		createCache();

		// The cached elements are not restored; the stack trace only flags that deserialization happened.
		try {
			throw new Exception("KeyedObjectCache - Warning de-serializing cache. Please try and remove. This is not desirable.");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes only the non-transient fields: name, mode, timeout, size limit, purge flag and
		// the hit and miss counters.
		out.defaultWriteObject();

		// The cached elements are not written; the stack trace only flags that serialization happened.
		try {
			throw new Exception("KeyedObjectCache - Warning serializing cache. Please try and remove. This is not desirable");
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}


	/**
	 * Used by the constructor and readObject. Replacing elementReferences also replaces the object
	 * the methods synchronize on.
	 */
	private void createCache() {
		elementReferences = new HashMap<K,Reference<CacheElement<K,T>>>();
		alternativeKeyReferences = new HashMap<K,Reference<CacheElement<K,T>>>();
	}
}
