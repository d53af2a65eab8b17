/*
 * A SoftReference whose get returns a strong field, so the value stays reachable until release
 * clears that field.
 */
package com.lorvemex.objectCache;

import java.lang.ref.SoftReference;

public class HardReference<T> extends SoftReference<T> {

	private T hardReference;

	public HardReference(T referent) {
		super(referent);
		hardReference = referent;
	}

	@Override
	public T get() {
		return(hardReference);
	}

	public void release() {
		hardReference = null;
	}
}
