/*
 * Builds caches through NamingManager from References naming ObjectCacheFactory, and checks the
 * parameters read from their address values, the defaults used when they are absent and the errors
 * for non-numeric ones.
 */
package com.lorvemex.objectCache;

import static org.junit.Assert.*;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.junit.Test;

public class ObjectCacheFactoryTest {

	/**
	 * Reads the arguments as name, value pairs, each becoming a StringRefAddr; an odd count runs
	 * past the array end.
	 */
	@SuppressWarnings("unchecked")
	private static IObjectCache<Object> lookup(String... addresses) throws Exception {
		Reference ref = new Reference(IObjectCache.class.getName(), ObjectCacheFactory.class.getName(), null);
		for(int i=0; i<addresses.length; i+=2) {
			ref.add(new StringRefAddr(addresses[i], addresses[i + 1]));
		}
		return((IObjectCache<Object>) NamingManager.getObjectInstance(ref, null, null, null));
	}

	@Test
	public void buildsTheCacheTheReferenceDescribes() throws Exception {
		// UNSAFE mode is asked for, so the very StringBuilder put in comes back.
		IObjectCache<Object> cache = lookup("cacheName", "jndi", "cacheSeconds", "2200000", "maxSize", "10", "cacheMode", "UNSAFE");
		StringBuilder value = new StringBuilder("v");
		cache.putCacheObject("k", value);
		assertEquals("jndi", cache.getCacheName());
		assertSame(value, cache.getCacheObject("k"));
	}

	@Test
	public void appliesDefaultsForMissingParameters() throws Exception {
		// With no addresses the cache is named ObjectCache and its default mode hands back a
		// different object than the one stored.
		IObjectCache<Object> cache = lookup();
		StringBuilder value = new StringBuilder("v");
		cache.putCacheObject("k", value);
		assertEquals("ObjectCache", cache.getCacheName());
		assertNotSame(value, cache.getCacheObject("k"));
	}

	/**
	 * Each failure is a NamingException whose message names the bad parameter.
	 */
	@Test
	public void refusesParametersThatAreNotNumbers() throws Exception {
		try {
			lookup("cacheName", "badSeconds", "cacheSeconds", "soon");
			fail();
		}
		catch(NamingException e) {
			assertTrue(e.getMessage().contains("cacheSeconds"));
		}
		try {
			lookup("cacheName", "badSize", "maxSize", "many");
			fail();
		}
		catch(NamingException e) {
			assertTrue(e.getMessage().contains("maxSize"));
		}
	}
}
