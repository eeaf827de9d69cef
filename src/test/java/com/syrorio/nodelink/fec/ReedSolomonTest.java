package com.syrorio.nodelink.fec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class ReedSolomonTest {

	@Test
	void rebuildsUpToParityCountAndRefusesMore() {
		int data = 5, parity = 3, len = 64;
		Random rnd = new Random(7);
		byte[][] orig = new byte[data + parity][len];
		for (int i = 0; i < data; i++) rnd.nextBytes(orig[i]);
		ReedSolomon.createClone(ReedSolomon.create(data, parity)).encodeParity(orig, 0, len);

		// every set of up to 'parity' lost shards comes back
		for (int mask = 1; mask < (1 << (data + parity)); mask++) {
			if (Integer.bitCount(mask) > parity) continue;
			byte[][] shards = new byte[data + parity][];
			boolean[] present = new boolean[data + parity];
			for (int i = 0; i < shards.length; i++) {
				present[i] = (mask & (1 << i)) == 0;
				shards[i] = present[i] ? orig[i].clone() : new byte[len];
			}
			ReedSolomon.create(data, parity).decodeMissing(shards, present, 0, len);
			for (int i = 0; i < shards.length; i++) assertArrayEquals(orig[i], shards[i], "mask " + mask + " shard " + i);
		}

		boolean[] present = new boolean[data + parity];
		for (int i = 0; i < data - 1; i++) present[i] = true;
		byte[][] shards = new byte[data + parity][len];
		assertThrows(IllegalArgumentException.class, () -> ReedSolomon.create(data, parity).decodeMissing(shards, present, 0, len));
	}
}
