/*
 * Callback that BlockingObjectInputStream calls for each object once a handler is set.
 */
package com.syrorio.nodelink.utils;

public interface BlockingObjectHandler<T> {
	public void processBlockingObject(T o);
}
