package utils.encryption;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode with a fresh random IV per message, sent in front of the cipher text.
 */
public class Blowfish {
    private static final int IV_LENGTH = 8;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public Blowfish(byte[] key) {
        this.key = new SecretKeySpec(key, "Blowfish");
    }

    /**
     * With checksum, a CRC32 of the plain text travels inside the cipher text and is checked by
     * decryptSecure.
     */
    public byte[] encryptSecure(byte[] data, int off, int len, boolean checksum) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] plain = Arrays.copyOfRange(data, off, off + len);
            if (checksum) {
                plain = ByteBuffer.allocate(len + 4).put(plain).putInt(crc(plain, len)).array();
            }
            byte[] encrypted = cipher.doFinal(plain);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("[Blowfish] encryption failed", e);
        }
    }

    /**
     * Decrypts everything from off to the end of data; throws IllegalStateException when the data
     * does not decrypt or the checksum does not match.
     */
    public byte[] decryptSecure(byte[] data, int off, boolean checksum) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, off, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, off + IV_LENGTH, data.length - off - IV_LENGTH);
            if (!checksum) {
                return plain;
            }
            int len = plain.length - 4;
            if (len < 0 || ByteBuffer.wrap(plain, len, 4).getInt() != crc(plain, len)) {
                throw new IllegalStateException("[Blowfish] checksum mismatch");
            }
            return Arrays.copyOf(plain, len);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("[Blowfish] decryption failed", e);
        }
    }

    private static int crc(byte[] data, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, len);
        return (int) crc.getValue();
    }
}
