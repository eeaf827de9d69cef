package com.syrorio.shelp.util.security;

import bcutil.BCUtil;

import java.math.BigInteger;

import utils.encryption.rsa.RSAKeyGen;

/**
 * This machine's keys.
 */
public class SecurityUtil {
	public static final int SYMMETRIC_KEY_BYTES = 32;

	private static final Object LOCK = new Object();
	private static RSAKeyGen keys = null;

	/**
	 * @return Fresh random bytes for a symmetric key.
	 */
	public static byte[] generateSymmetricKey() {
		byte[] key = new byte[SYMMETRIC_KEY_BYTES];
		BCUtil.getSecureRandom().nextBytes(key);
		return key;
	}

	/**
	 * Makes this run's RSA key pair on first use, which takes a while, and waits for it.
	 * @return The public key {n, e}.
	 */
	public static BigInteger[] getMyPublicKeySync() {
		synchronized (LOCK) {
			if (keys == null) {
				long t = System.currentTimeMillis();
				keys = new RSAKeyGen();
				System.out.println("[SecurityUtil] Generated key pair in " + (System.currentTimeMillis() - t) + "ms");
			}
			return keys.getPublicKey();
		}
	}
}
