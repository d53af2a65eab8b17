/*
 * Selects per-call copies, per-thread copies, or the shared instance on reads.
 */
package com.lorvemex.objectCache;

public enum CacheMode {
	
	FULLY_SAFE,
	THREAD_SAFE,
	UNSAFE
}
