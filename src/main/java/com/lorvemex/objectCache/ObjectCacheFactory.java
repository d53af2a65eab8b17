package com.lorvemex.objectCache;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This class is the object factory capable of extracting cache parameters from a
 * resource reference and returning a cache handle to the appropriate cache.
 *
 */
public class ObjectCacheFactory implements ObjectFactory
{
	/**
	 * This method creates and returns an object using the location or reference
     * information specified.
	 * 
	 * @param obj			The Reference holding the cache parameters.
	 * @param name			The name is not used.
	 * @param nameCtx		The nameCtx is not used
	 * @param environment	The environment is not used
     * @return The cache created.
     * @throws NamingException If a numeric parameter value is invalid.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws NamingException
	{
		// Defaults used when the Reference omits a parameter: 60 seconds, 1000 entries,
		// FULLY_SAFE.
		String cacheName		= "ObjectCache";
		int cacheSeconds 		= 60;
		int maxSize				= 1000;
		CacheMode cacheMode		= CacheMode.FULLY_SAFE;
		
		// Throws ClassCastException if the object handed in is not a javax.naming.Reference.
		final Reference ref = (Reference)obj;

        for ( Enumeration addrs = ref.getAll(); addrs.hasMoreElements(); ) 
        {
            final RefAddr addr = (RefAddr) addrs.nextElement();
            final String param = addr.getType();
            // Assumes every address holds string content; any other content type fails the cast.
            String value = (String) addr.getContent();

            if (param.equals("cacheName") )
            {
            	cacheName = value;
            }
            else if  (param.equals("cacheSeconds"))
            {
                try 
                {
                    cacheSeconds= Integer.parseInt (value);
                }
                catch (NumberFormatException e) 
                {
                    throw new NamingException( "Invalid 'cacheSeconds' value " + value) ;
                }
            }
            else if  (param.equals("maxSize"))
            {
                try 
                {
                	maxSize= Integer.parseInt (value);
                }
                catch (NumberFormatException e) 
                {
                    throw new NamingException( "Invalid 'maxSize' value " + value) ;
                }
            }
            else if (param.equals("cacheMode") )
            { 
                // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
                // rather than NamingException for a bad value. Unknown parameters are ignored.
                cacheMode = Enum.valueOf(CacheMode.class, value); 
            }
        }
		
		// Seconds are converted to milliseconds, so 60 becomes 60000; the product is taken in long.
		return new SingleVMStringKeyMemoryCache<Object>(cacheName, cacheSeconds * 1000L, maxSize, cacheMode);
	}
}
