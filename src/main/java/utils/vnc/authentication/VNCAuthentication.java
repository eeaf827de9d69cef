/*
 * Answers a password challenge by reading a 16-byte challenge, encrypting it with DES in ECB mode
 * under a key made from the password, and writing the 16-byte result back. The key is the
 * password's first eight characters as ISO-8859-1 bytes, padded with zeros to eight bytes, with
 * each byte's bit order reversed.
 */
package utils.vnc.authentication;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import utils.stream.StreamUtils;
import utils.vnc.exceptions.FailedSecurityException;

public class VNCAuthentication
{

    public static void authenticate(InputStream in, OutputStream out, String password) throws FailedSecurityException
    {
        try
        {
            if (password.length() > 8)
                password = password.substring(0, 8);

            //read 16 byte challenge
            byte[] challenge = StreamUtils.readBytes(in, 16);

            //make up our des encryption key
            byte[] keyAsBytesPadded = new byte[8];
            byte[] keyBytes = password.getBytes(StandardCharsets.ISO_8859_1);

            for (int i = 0; i < keyAsBytesPadded.length; i++)
                if (i < keyBytes.length)
                    keyAsBytesPadded[i] = keyBytes[i];
                else
                    keyAsBytesPadded[i] = 0;

            //reverse the bits
            for (int i = 0; i < keyAsBytesPadded.length; i++)
                keyAsBytesPadded[i] = reverseBits(keyAsBytesPadded[i]);

            //generate a key from that password
            DESKeySpec keySpec = new DESKeySpec(keyAsBytesPadded);
            SecretKey generatedSecret = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            //do the encryption
            Cipher ecipher = Cipher.getInstance("DES/ECB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, generatedSecret);
            // With no padding, the 16-byte challenge is exactly two 8-byte blocks, and ECB
            // encrypts each block on its own.
            byte[] encryptedData = ecipher.doFinal(challenge);

            //write result
            out.write(encryptedData);
            out.flush();
        }
        catch (Exception ex)
        {
            System.out.println("VNC Authentication Failed.");
            // Any failure, including a null password failing at length(), reaches the caller as
            // FailedSecurityException.
            throw new FailedSecurityException(ex);
        }
    }

    /**
     * Mirrors the bit order of one byte, so 0x01 becomes 0x80 and 0x61 becomes 0x86. The 0xFF mask
     * keeps a negative byte's sign bits out of the shifts.
     */
    public static byte reverseBits(byte b)
    {
        int input = b & 0xFF;
        int output = 0;

        for (int i = 0; i < 8; i++)
        {
            output <<= 1;
            if ((input & 1) != 0)
                output |= 1;
            input >>= 1;
        }
        return (byte) output;
    }
}
