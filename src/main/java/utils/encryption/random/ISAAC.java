package utils.encryption.random;

/**
 * The ISAAC generator (256 words of state). java.util.Random's constructor seeds it through
 * setSeed before the fields here are set, so the state arrays are made in init and have no
 * initialisers.
 */
public class ISAAC extends GenericRandom {
    private static final int SIZEL = 8;
    private static final int SIZE = 1 << SIZEL;

    private int[] rsl;
    private int[] mem;
    private int count;
    private int a, b, c;

    @Override
    public void init(long seed) {
        init(new int[] { (int) (seed >>> 32), (int) seed });
    }

    /**
     * Seeds longer than the state are folded in with XOR.
     */
    @Override
    public void init(int[] seed) {
        rsl = new int[SIZE];
        mem = new int[SIZE];
        for (int i = 0; i < seed.length; i++) {
            rsl[i % SIZE] ^= seed[i];
        }
        a = b = c = 0;
        int[] s = new int[8];
        java.util.Arrays.fill(s, 0x9e3779b9);
        for (int i = 0; i < 4; i++) {
            mix(s);
        }
        for (int pass = 0; pass < 2; pass++) {
            int[] source = pass == 0 ? rsl : mem;
            for (int i = 0; i < SIZE; i += 8) {
                for (int k = 0; k < 8; k++) {
                    s[k] += source[i + k];
                }
                mix(s);
                System.arraycopy(s, 0, mem, i, 8);
            }
        }
        isaac();
        count = SIZE;
    }

    private static void mix(int[] s) {
        s[0] ^= s[1] << 11;  s[3] += s[0]; s[1] += s[2];
        s[1] ^= s[2] >>> 2;  s[4] += s[1]; s[2] += s[3];
        s[2] ^= s[3] << 8;   s[5] += s[2]; s[3] += s[4];
        s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
        s[4] ^= s[5] << 10;  s[7] += s[4]; s[5] += s[6];
        s[5] ^= s[6] >>> 4;  s[0] += s[5]; s[6] += s[7];
        s[6] ^= s[7] << 8;   s[1] += s[6]; s[7] += s[0];
        s[7] ^= s[0] >>> 9;  s[2] += s[7]; s[0] += s[1];
    }

    private void isaac() {
        b += ++c;
        for (int i = 0; i < SIZE; i++) {
            int x = mem[i];
            switch (i & 3) {
            case 0: a ^= a << 13; break;
            case 1: a ^= a >>> 6; break;
            case 2: a ^= a << 2; break;
            default: a ^= a >>> 16; break;
            }
            a += mem[(i + SIZE / 2) & (SIZE - 1)];
            int y = mem[(x >>> 2) & (SIZE - 1)] + a + b;
            mem[i] = y;
            b = mem[(y >>> (SIZEL + 2)) & (SIZE - 1)] + x;
            rsl[i] = b;
        }
    }

    @Override
    protected int nextUniformInt() {
        if (count == 0) {
            isaac();
            count = SIZE;
        }
        return rsl[--count];
    }
}
