/*
 * Checked exception the cache throws, carrying a message and underlying cause.
 */
package com.lorvemex.objectCache;

public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheException(String message,Throwable t) {
		super(message,t);
	}

}
