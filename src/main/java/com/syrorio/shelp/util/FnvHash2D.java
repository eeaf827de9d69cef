package com.syrorio.shelp.util;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

/**
 * 64-bit FNV-1a hash of a rectangle of pixels, with its size, so equal chunks of a screen grab
 * can be matched.
 */
public class FnvHash2D {
	private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
	private static final long PRIME = 0x100000001b3L;

	private long hash;

	private void add(int v) {
		for (int i = 0; i < 4; i++) {
			hash ^= (v >>> (i * 8)) & 0xFF;
			hash *= PRIME;
		}
	}

	public long hashCached(NonNativeLogicalArray chunk) {
		hash = OFFSET_BASIS;
		int w = chunk.getWidth();
		int h = chunk.getHeight();
		add(w);
		add(h);
		int[] src = chunk.source;
		for (int y = 0; y < h; y++) {
			int off = chunk.getYOffset(y);
			for (int x = 0; x < w; x++) {
				add(src[off + x]);
			}
		}
		return hash;
	}
}
