/*
 * Source of seed bytes; RSAKeyGen requests 2048 bytes from it.
 */
package utils.encryption.entropy;

public interface EntropyGatherer {
    byte[] getBytes(int length);
}
