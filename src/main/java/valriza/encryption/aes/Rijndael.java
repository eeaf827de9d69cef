package valriza.encryption.aes;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CTRModeCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES in counter mode. Each encrypted block is self-contained: a random 16-byte IV followed by
 * the ciphertext, which is as long as the plaintext.
 */
public class Rijndael {
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private byte[] key;

	/** An AES key of 16, 24 or 32 bytes is used as is; any other length is hashed to 32 bytes */
	public void init(byte[] key) {
		if (key.length == 16 || key.length == 24 || key.length == 32) {
			this.key = key.clone();
		} else {
			this.key = sha256(key);
		}
	}

	/** The key is the SHA-256 of the UTF-8 passphrase */
	public void init(String passphrase) {
		key = sha256(passphrase.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] sha256(byte[] dat) {
		SHA256Digest d = new SHA256Digest();
		d.update(dat, 0, dat.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}

	private CTRModeCipher cipher(byte[] iv) {
		if (key == null) throw new IllegalStateException("Rijndael not initialised");
		CTRModeCipher c = SICBlockCipher.newInstance(AESEngine.newInstance());
		c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		return c;
	}

	public byte[] encryptCTR(byte[] dat, int off, int len) {
		byte[] iv = new byte[IV_LENGTH];
		synchronized (RANDOM) {
			RANDOM.nextBytes(iv);
		}
		byte[] out = new byte[IV_LENGTH + len];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		cipher(iv).processBytes(dat, off, len, out, IV_LENGTH);
		return out;
	}

	/** Decrypts from off to the end of the array, as written by encryptCTR */
	public byte[] decryptCTR(byte[] dat, int off) {
		int len = dat.length - off - IV_LENGTH;
		if (len < 0) throw new IllegalArgumentException("Encrypted block too short");
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(dat, off, iv, 0, IV_LENGTH);
		byte[] out = new byte[len];
		cipher(iv).processBytes(dat, off + IV_LENGTH, len, out, 0);
		return out;
	}
}
