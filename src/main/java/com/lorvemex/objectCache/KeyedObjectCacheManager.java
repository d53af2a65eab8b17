package com.lorvemex.objectCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is used as a global reference to objects cached within a single VM (Virtual Machine).
 * It provides a means for monitoring cached objects and the caches within which they are stored.
 */
public class KeyedObjectCacheManager<K,T> implements Serializable
{
	/**
	 * Fixed version number, so serialized forms stay compatible only while the serialized fields
	 * keep their current shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sweep interval of 30000 ms, so expired elements and collected caches are cleaned up roughly
	 * every 30 seconds.
	 */
	private static final long DEFAULT_CLEAR_CACHE_DELAY = 30000;		// Delay in milliseconds.
	
	
	// Reference to caches and cache cleaner thread.
	private transient Map<String, Reference<KeyedObjectCache<K, T>>> cacheReferences = new HashMap<String,Reference<KeyedObjectCache<K, T>>>();
	/**
	 * Transient like the reference map, so a deserialized manager has no sweeper thread; readObject
	 * sets up a new, empty map.
	 */
	private transient Thread expiryThread = null;
	
    // Shutdown Hook
    private transient ShutdownExpiryThread shutdownHook;

    // Global status flags.
    private boolean inShutdown = false;
    
    
    /**
     * Static, so switching it affects the debug output of every manager in the VM.
     */
    private static boolean debug = false;
    
	
	/**
	 * Constructs a cache manager.
	 * This will attach a sweeper thread to the manager and using a reference based scheme will allow caches to be collected.
	 */
	public KeyedObjectCacheManager()
	{
        // Attach a sweeper thread to weak reference collection.
        expiryThread = new ExpiryThread("Keyed Object Cache Manager Expired Element Monitor", DEFAULT_CLEAR_CACHE_DELAY);
        // A daemon thread does not keep the VM alive, so an application can exit without calling
        // dispose.
        expiryThread.setDaemon(true);
        // Starting the thread also registers the shutdown hook, because the ExpiryThread
        // constructor adds it.
        expiryThread.start();
	}
	
	
    /**
     * Return the cache associated with the key (if found).
     *
     * @param cacheName String containing the unique name of the cache.
     * @return KeyedObjectCache the KeyedObjectCache associated with the cacheName (or null).
     */
    public KeyedObjectCache<?, ?> getCache(String cacheName)
    {
        // Every read and write of the map locks on the map itself, because HashMap is not thread
        // safe and the sweeper thread runs alongside callers.
        synchronized (cacheReferences)
        {
            Reference<KeyedObjectCache<K, T>> reference = cacheReferences.get(cacheName);
            if(reference != null)
            {
            	// For a weak reference this is null once the cache has been collected; a hard
            	// reference always returns its cache.
            	KeyedObjectCache<?, ?> cache = reference.get();
            	
            	// Stale entries are pruned lazily here as well as by the sweeper, so a lookup can
            	// shrink the map.
            	if(cache == null)
            	{
                    // No longer referenced, so remove from the cache reference hash.
            		cacheReferences.remove(cacheName);
            	}
            	
            	return cache;
            }
            else
            {
            	return null;
            }
        }
    }
	
	
    /**
     * Unregister a named cache.  This method will remove the cache object from the cache manager if it is found.
     *
     * @param cacheName String containing the cache name to remove.
     * @return KeyedObjectCache the Cache (or null).
     */
    public KeyedObjectCache<?, ?> removeCache(String cacheName)
    {
    	if(debug)
    	{
    		System.out.println("@@@@@@@@@@@@@@@@@@ KeyedObjectCacheManager - Removing cache:" + cacheName +" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
    	}
    	
        synchronized (cacheReferences)
        {
            Reference<KeyedObjectCache<K, T>> reference = cacheReferences.get(cacheName);
            if(reference != null)
            {
                // The get-then-remove pair is only consistent because both calls run under the
                // same lock. The result is null if the weak referent has already been collected.
                return cacheReferences.remove(cacheName).get();
            }
            else
            {
            	return null;
            }
        }
    }
    
	
	/**
     * Register a Cache with the Cache Manager to prevent it from being garbage collected.<br>
     * Use this method when only a single cache instance is being created.
     * 
     * @param cache KeyedObjectCache object to register.
     */
    public void putPermanentCache(KeyedObjectCache<K, T> cache)
    {
        if(debug)
        {
        	System.out.println("@@@@@@@@@@@@@@@@@@ KeyedObjectCacheManager - Adding cache:" + cache.getCacheName() +" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        }
        
        synchronized (cacheReferences)
        {	
            // A hard reference keeps the cache reachable until removeCache or dispose, and it
            // replaces any earlier entry with the same name.
            cacheReferences.put(cache.getCacheName(), new HardReference<KeyedObjectCache<K, T>>(cache));
        }
    }
	
	
	/**
     * Register a Cache with the Cache Manager using a weak reference, so it can be garbage collected when no longer referenced.<br>
     * Use this method when there is a chance of multiple cache instances representing the same cache being created.
     * 
     * @param cache KeyedObjectCache object to register.
     */
    public void putTemporaryCache(KeyedObjectCache<K, T> cache)
    {
        if(debug)
        {
        	System.out.println("@@@@@@@@@@@@@@@@@@ KeyedObjectCacheManager - Adding Temporary cache:" + cache.getCacheName() +" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        }
        
        synchronized (cacheReferences)
        {	
            // A weak reference lets the garbage collector reclaim the cache once no caller holds
            // it; the entry is then dropped on the next lookup or sweep.
            cacheReferences.put(cache.getCacheName(), new WeakReference<KeyedObjectCache<K,T>>(cache));
        }
    }
	
	
	/**
	 * Disposes all internal caches and releases references so they can be collected by the garbage collector.
	 * Any threads monitoring the expiry of cached objects cease.
	 */
	public void dispose()
	{
        // Setting the flag first makes the sweeper loop end after the interrupt wakes it from its
        // sleep.
        this.inShutdown	= true;
        
		if(shutdownHook != null)
		{
			// Removing the hook releases the manager for collection, because the registered hook
			// would otherwise keep it reachable.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			
			shutdownHook = null;
		}

        if(expiryThread != null)
        {
        	expiryThread.interrupt();
        	
            expiryThread = null;
        }

        if (cacheReferences != null)
        {
            synchronized (cacheReferences)
            {
                for (Reference<KeyedObjectCache<K, T>> reference:cacheReferences.values())
                {
                	// Weakly held caches may already be collected, so a null referent is skipped.
                	KeyedObjectCache<K, T> cache = reference.get();
            	
                	if(cache != null)
                	{
                        try
                        {
                        	// Each cache's failure is contained so that one bad cache cannot stop the
                        	// rest being disposed.
                        	cache.dispose();
                        }
                        catch(Throwable t)
                        {
                            // Ignore the failure so the remaining caches are still disposed.
                        }
                	}
                }

                // After this the manager cannot be reused, and any later call that locks on
                // cacheReferences fails with a NullPointerException.
                cacheReferences = null;
            }
        }
	}
	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		cacheReferences = new HashMap<String,Reference<KeyedObjectCache<K, T>>>();
	}
	
	

    /**
     * This Thread expires elements in the caches.<br>
     * <br>
     * It performs the following operations:<br>
     * <br>
     * 1) Remove expired Cache objects.<br>
     * 2) Remove any caches for which the reference has been garbage collected.<br>
     * <br>
     */
    private class ExpiryThread extends Thread
    {
    	/**
    	 * Time each sweep waits, set by the constructor.
    	 */
    	private long delay		= DEFAULT_CLEAR_CACHE_DELAY;
    	
        /**
         * Construct an ExpiringThread to expire cached elements in the background.
         *
         * @param name   String containing a name to give to the monitor.
         * @param delay  long containing a trigger interval in milliseconds.
         */

        public ExpiryThread(String name, long delay)
        {
            // Sets the thread name that appears in thread dumps.
            super(name);
            this.delay = delay;

            // Add the shutdown hook (so the thread is cleaned up on VM shutdown).
            Runtime.getRuntime().addShutdownHook(shutdownHook = new ShutdownExpiryThread());
        }


        /**
         * This method is long-lived and runs until shutdown.<br>
         * <br>
         * Check for expiring elements and cleanup references (of garbage collected caches).<br>
         * <br>
         */
        public void run()
        {
            // Loop continuously until we are shut down.
            while(!inShutdown)
            {
                // Checked each pass because dispose sets the map to null while this thread may
                // still be running.
                if (cacheReferences != null)
                {
                	String[] cacheNames;

                    synchronized (cacheReferences)
                    {
                        // Take a snapshot of the current references to caches, so we don't block new cache creation.
                    	Set<String> keySet = cacheReferences.keySet();
                        // Copying the names lets the slow expiry work run without holding the
                        // lock, so registrations are not blocked during a sweep.
                        cacheNames = keySet.toArray(new String[keySet.size()]);
                    }
                    
                    for (String cacheName: cacheNames)
                    {
                    	// getCache takes the lock again for each name and drops stale weak entries
                    	// as it goes.
                    	KeyedObjectCache<?, ?> cache = getCache(cacheName);

                    	if(cache != null)
                    	{
                            try
                            {
                                // Throwable is caught so that an error in one cache cannot end the
                                // sweeper thread.
                                cache.clearExpiredElements();
                            }
                            catch (Throwable t)
                            {
                                // Ignore the error and continue processing the remaining caches.
                            }
                    	}
                    	else
                    	{
                    		// Cache has been garbage collected, so remove it from the manager.
                    		removeCache(cacheName);
                    	}
                    }
                }

                try
                {
                    // An interrupt from dispose or the shutdown hook ends the sleep early, so the
                    // loop condition is checked at once.
                    Thread.sleep(delay);
                }
                catch(InterruptedException e)
                {
                    // Thread interrupted, move on and look for exit code.
                }
            }
        }
    }

    /**
     * Class which listens for the shutdown of the virtual machine.<br>
     * <br>
     * Causes the expiring thread to be stopped.<br>
     * <br>
     */
    private class ShutdownExpiryThread extends Thread
    {
        /**
         * When the VM exits, stop the expiring thread.
         */
        public void run()
        {
        	// Set the in shutdown flag and interrupt the expiry thread.
            inShutdown = true;

            // Checked for null because dispose may already have cleared the thread reference.
            if (expiryThread != null)
            {
                // The interrupt wakes the sweeper from its sleep so it sees inShutdown and exits.
                expiryThread.interrupt();
            }
        }
    }
}
