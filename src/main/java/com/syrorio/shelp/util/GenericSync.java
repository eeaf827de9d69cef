package com.syrorio.shelp.util;

/**
 * A point both ends of a connection must reach before either goes on.
 */
public interface GenericSync {
	/**
	 * Blocks until the remote end has reached the same point.
	 */
	public void syncWithRemoteNow() throws Exception;
}
