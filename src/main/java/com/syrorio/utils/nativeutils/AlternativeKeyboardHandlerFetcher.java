package com.syrorio.utils.nativeutils;

/**
 * Keeps track of a singleton alternative keyboard handler that may be set programmatically.
 */
public class AlternativeKeyboardHandlerFetcher {

	/**
	 * Null until someone calls setMmInstance, so callers of the getter must handle null.
	 */
	private static BasicKeyboardOps mmInstance = null;

	public static void setMmInstance(BasicKeyboardOps mmInstance) {
		AlternativeKeyboardHandlerFetcher.mmInstance = mmInstance;
	}

	public static BasicKeyboardOps getMmInstance() {
		return mmInstance;
	}

}
