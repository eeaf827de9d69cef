/*
 * Keeps the last hash seen for each chunk in a grid indexed by chunk row and column, and reports
 * whether a new hash differs, storing it when it does. Pixel coordinates are divided by chunkSize,
 * and rows and columns grow on demand.
 */
package com.syrorio.sdesktop.server.controller.grab;

import java.util.Arrays;

public class ChunkHashSet {
	private long[][] hashes = new long[50][50];

	public boolean hashChanged(int x, int y, int chunkSize, long adlertest) {
		x /= chunkSize;
		y /= chunkSize;

		if (hashes.length <= y) {
			int oldsize = hashes.length;
			// Only reached when y is at least the current length, so y*1.5 always exceeds y; added
			// rows take the width of row 0.
			hashes = Arrays.copyOf(hashes, (int) (y * 1.5)); // 50% overestimate for future gains.
			int len = hashes[0].length;
			for (int j = oldsize; j < hashes.length; j++) {
				hashes[j] = new long[len];
			}
		}

		long[] localArray = hashes[y];
		if (localArray.length <= x) {
			// Grows only this row, so rows can differ in length.
			localArray = Arrays.copyOf(localArray, (int) (x * 1.5));
			hashes[y] = localArray;
		}

		if (localArray[x] != adlertest) {
			localArray[x] = adlertest;
			return true;
		}
		return false;
	}
}
