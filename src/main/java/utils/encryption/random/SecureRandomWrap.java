/*
 * Supplies GenericRandom's raw ints from a SecureRandom; both init overloads are empty, so seeds
 * passed through init or setSeed have no effect.
 */
package utils.encryption.random;

import java.security.SecureRandom;

public class SecureRandomWrap extends GenericRandom {
    SecureRandom sr;

    public SecureRandomWrap() {
        this.sr = new SecureRandom();
    }

    @Override // utils.encryption.random.GenericRandom
    public int nextUniformInt() {
        return this.sr.nextInt();
    }

    @Override // utils.encryption.random.GenericRandom
    public void init(long seed) {
    }

    @Override // utils.encryption.random.GenericRandom
    public void init(int[] seed) {
    }
}
