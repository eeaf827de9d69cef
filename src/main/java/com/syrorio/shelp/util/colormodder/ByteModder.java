package com.syrorio.shelp.util.colormodder;

/**
 * Maps each 8-bit colour channel value to the nearest of a number of evenly spread levels, to cut
 * the colours of a screen grab down to the requested depth.
 */
public class ByteModder {
	public final byte[] ref = new byte[256];

	/**
	 * @param levels Levels per channel; 256 or more keeps every value.
	 */
	public ByteModder(int levels) {
		for (int v = 0; v < 256; v++) {
			int out = v;
			if (levels > 1 && levels < 256) {
				int level = v * levels / 256;
				out = level * 255 / (levels - 1);
			} else if (levels <= 1) {
				out = 0;
			}
			ref[v] = (byte) out;
		}
	}
}
