/*
 * Base for generators that supply raw 32-bit values through nextUniformInt, from which this class
 * derives ints, longs, bytes, floats and doubles. Byte seeds are packed into ints and passed to
 * the subclass's init. An optional normalise mode, on by default, combines two raw draws for each
 * nextInt. Methods of java.util.Random that call next(bits) read raw draws and skip normalisation.
 */
package utils.encryption.random;

import java.util.Random;

public abstract class GenericRandom extends Random {
    private boolean normalise = true;
    private long norm = 0;

    public abstract void init(long seed);

    public abstract void init(int[] seed);

    public void init(byte[] seed) {
        // Packs seed bytes big-endian, four per int; bytes 01 02 03 04 become 0x01020304, and
        // trailing bytes past a multiple of four are ignored, so 10 bytes yield 2 ints.
        int[] c = new int[seed.length / 4];
        int bi = 0;
        // The top byte needs no mask because shifting left by 24 pushes its sign-extended bits out
        // of the int.
        for (int i = 0; i < c.length; i++) {
            // The lower bytes are masked to 0..255, so none sets the bits of the bytes above it.
            c[i] = seed[bi] << 24;
            bi++;
            c[i] = c[i] | ((seed[bi] & 0xFF) << 16);
            bi++;
            c[i] = c[i] | ((seed[bi] & 0xFF) << 8);
            bi++;
            c[i] = c[i] | (seed[bi] & 0xFF);
            bi++;
        }
        init(c);
    }

    public final void setNormalise(boolean b) {
        this.normalise = b;
    }

    public final boolean getNormalise() {
        return this.normalise;
    }

    protected abstract int nextUniformInt();

    @Override // java.util.Random
    protected int next(int bits) {
        // Keeps the top bits of one raw draw; bits=8 returns the highest 8 bits.
        return nextUniformInt() >>> (32 - bits);
    }

    @Override // java.util.Random
    public final int nextInt() {
        int i = nextUniformInt();
        // Normalising takes a second draw's absolute value, held in a long so Integer.MIN_VALUE
        // becomes 2^31, and moves i that far toward zero, wrapping on the int cast: i=-5, norm=3
        // gives -2; i=5, norm=7 gives -2.
        if (this.normalise) {
            this.norm = nextUniformInt();
            if (this.norm < 0) {
                this.norm = -this.norm;
            }
            if (i < 0) {
                i = (int) (i + this.norm);
            } else {
                i = (int) (i - this.norm);
            }
        }
        return i;
    }

    public final long nextLong() {
        // The first nextInt fills the upper 32 bits.
        long l = nextInt();
        l = l << 32;
        // Mask the second int to its low 32 bits so sign extension does not touch the upper half.
        l = l | (nextInt() & 0xFFFFFFFFL);
        return l;
    }

    public final byte[] nextBytes(int n) {
        byte[] b = new byte[n];
        nextBytes(b);
        return b;
    }

    /**
     * Fills whole four-byte words big-endian, then always draws one more int; leftover bytes come
     * from it, written from the end backwards. For length 6, bytes 0..3 come from one word, b[5]
     * gets the extra int's top byte and b[4] its next byte.
     */
    public final void nextBytes(byte[] b) {
        int len = b.length / 4;
        for (int i = 0; i < len; i++) {
            int n = nextInt();
            b[4 * i] = (byte) ((n >> 24) & 255);
            b[(4 * i) + 1] = (byte) ((n >> 16) & 255);
            b[(4 * i) + 2] = (byte) ((n >> 8) & 255);
            b[(4 * i) + 3] = (byte) (n & 255);
        }
        int last = nextInt();
        int remainder = b.length % 4;
        if (remainder > 0) {
            b[b.length - 1] = (byte) ((last >> 24) & 255);
        }
        if (remainder > 1) {
            b[b.length - 2] = (byte) ((last >> 16) & 255);
        }
        if (remainder > 2) {
            b[b.length - 3] = (byte) ((last >> 8) & 255);
        }
    }

    public final float nextFloat() {
        // Top 24 bits divided by 2^24 give a float in [0, 1).
        return (nextInt() >>> 8) / ((float) (1 << 24));
    }

    public final double nextDouble() {
        // Top 53 bits times 2^-53 give a double in [0, 1).
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    public void setSeed(long seed) {
        init(seed);
    }

    @Override // java.util.Random
    public double nextGaussian() {
        // Random.nextGaussian reaches nextDouble, which goes through nextInt here, so normalising
        // is switched off for the call and the caller's setting restored.
        boolean b = getNormalise();
        setNormalise(false);
        double d = super.nextGaussian();
        setNormalise(b);
        return d;
    }
}
