package utils.vnc.authentication;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import utils.vnc.exceptions.FailedSecurityException;

/**
 * Security type 30: a Diffie-Hellman exchange whose shared secret, hashed with MD5, is the
 * AES-128 key for the user name and password.
 */
public class ARDAuthentication
{
    public static void authenticate(InputStream in, OutputStream out, String username, String password) throws FailedSecurityException
    {
        try
        {
            // server sends generator, key length, prime modulus and its public key
            DataInputStream din = new DataInputStream(in);
            BigInteger generator = BigInteger.valueOf(din.readUnsignedShort());
            int keyLength = din.readUnsignedShort();
            byte[] primeBytes = new byte[keyLength];
            din.readFully(primeBytes);
            byte[] serverKeyBytes = new byte[keyLength];
            din.readFully(serverKeyBytes);
            BigInteger prime = new BigInteger(1, primeBytes);
            BigInteger serverKey = new BigInteger(1, serverKeyBytes);

            SecureRandom random = new SecureRandom();
            BigInteger privateKey = new BigInteger(keyLength * 8, random).mod(prime);
            BigInteger publicKey = generator.modPow(privateKey, prime);
            byte[] secret = toFixedLength(serverKey.modPow(privateKey, prime), keyLength);
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(secret);

            // 64 bytes each for user name and password, NUL terminated, the rest random
            byte[] credentials = new byte[128];
            random.nextBytes(credentials);
            putTerminated(credentials, 0, username);
            putTerminated(credentials, 64, password);

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            out.write(cipher.doFinal(credentials));
            out.write(toFixedLength(publicKey, keyLength));
            out.flush();
        }
        catch (Exception ex)
        {
            System.out.println("[ARDAuthentication] Authentication failed: " + ex);
            throw new FailedSecurityException(ex);
        }
    }

    private static void putTerminated(byte[] target, int offset, String text)
    {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, 63);
        System.arraycopy(bytes, 0, target, offset, length);
        target[offset + length] = 0;
    }

    /**
     * Big-endian, unsigned, left-padded with zeros to exactly length bytes.
     */
    private static byte[] toFixedLength(BigInteger value, int length)
    {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, result, length - copy, copy);
        return result;
    }
}
