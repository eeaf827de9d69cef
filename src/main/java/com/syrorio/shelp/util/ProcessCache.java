package com.syrorio.shelp.util;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

import utils.progtools.MemoryCache;

/**
 * Sizes the customer's record of the screen chunks the technician has cached, so both ends drop
 * the same chunks.
 */
public class ProcessCache {
	/** What the technician's end keeps for chunks, at most. */
	public static final long TECHNICIAN_CACHE_BYTES = 64L * 1024 * 1024;

	/**
	 * @return A cache of chunk hash to chunk ID that holds what the technician's cache holds.
	 */
	public static MemoryCache<Long, Long> getEquivalentCacheCustomerSide() {
		return new MemoryCache<Long, Long>(TECHNICIAN_CACHE_BYTES);
	}

	/**
	 * @return The bytes the technician's end takes to keep the chunk (4 per pixel).
	 */
	public static long getStoredChunkSize(NonNativeLogicalArray chunk) {
		return 4L * chunk.getWidth() * chunk.getHeight();
	}
}
