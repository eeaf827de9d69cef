/*
 * Builds an RSA key pair inside the constructor. Unless told it is pre-seeded, it seeds the given
 * generator with entropy, then uses it to seed two ISAAC generators, one for each thread that
 * searches for a probable prime. From the two primes it derives the modulus, the public and
 * private exponents and the CRT values, which the getters return afterwards.
 */
package utils.encryption.rsa;

import java.math.BigInteger;

import utils.encryption.entropy.EntropyGatherer;
import utils.encryption.entropy.TimedEntropyWrap;
import utils.encryption.random.GenericRandom;
import utils.encryption.random.ISAAC;

public class RSAKeyGen {
    private GenericRandom secure_rand;
    /**
     * Static default for the no-argument constructor; each sized constructor call updates it.
     */
    private static int PQ_BITS = 1400;
    /**
     * Bit length of each prime P and Q, so the default of 1400 gives an n of 2799 or 2800 bits.
     */
    private int pqBits = PQ_BITS;
    BigInteger one = BigInteger.ONE;
    BigInteger zero = BigInteger.ZERO;
    private BigInteger[] privkey;
    private BigInteger[] privkeycrt;
    private BigInteger[] pubkey;

    public RSAKeyGen(int min_n_size, GenericRandom grand, EntropyGatherer ent, boolean preSeeded) {
        PQ_BITS = min_n_size;
        this.pqBits = min_n_size;
        init(grand, ent, preSeeded);
    }

    public RSAKeyGen() {
        init(new ISAAC(), new TimedEntropyWrap(), false);
    }

    /**
     * Each thread owns its ISAAC generator, which must be seeded before start.
     */
    class PrimeThread extends Thread {
        BigInteger PRIME;
        ISAAC rand;

        PrimeThread() {
            this.rand = new ISAAC();
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // Reads the size of the owning instance.
            int size = RSAKeyGen.this.pqBits;
            this.PRIME = BigInteger.probablePrime(size, this.rand);
        }
    }

    private void init(GenericRandom srand, EntropyGatherer ent, boolean preSeeded) {
        this.secure_rand = srand;
        long t = System.currentTimeMillis();
        if (!preSeeded) {
            // 2048 entropy bytes become 512 seed ints; the next 100 outputs are then drawn and
            // discarded.
            this.secure_rand.init(ent.getBytes(2048));
            for (int i = 0; i < 100; i++) {
                this.secure_rand.nextInt();
            }
        }
        t = System.currentTimeMillis() - t;
        t = System.currentTimeMillis();
        PrimeThread p1 = new PrimeThread();
        PrimeThread p2 = new PrimeThread();
        // Each thread's generator gets 1024 bytes, that is 256 seed ints, taken in turn from the
        // main generator.
        p1.rand.init(this.secure_rand.nextBytes(1024));
        p2.rand.init(this.secure_rand.nextBytes(1024));
        p1.start();
        p2.start();
        // Waits for both prime threads; an interruption is restored once they finish.
        boolean interrupted = false;
        // After an interruption the loop joins again until both threads have ended, so P and Q are
        // set before use.
        while (p1.isAlive() || p2.isAlive()) {
            try {
                p1.join();
                p2.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        BigInteger P = p1.PRIME;
        BigInteger Q = p2.PRIME;
        t = System.currentTimeMillis() - t;
        t = System.currentTimeMillis();
        t = System.currentTimeMillis() - t;
        BigInteger n = P.multiply(Q);
        // For P=5, Q=11, m is 40; gcd(20,40)=20, so e moves to 21, whose gcd with 40 is 1.
        BigInteger m = P.subtract(this.one).multiply(Q.subtract(this.one));
        // Public exponent: first value from 20 upwards that is coprime to (P-1)(Q-1)
        BigInteger e;
        for (e = new BigInteger("20"); !e.gcd(m).equals(this.one); e = e.add(this.one)) {
        }
        // The inverse exists because e is coprime to m; in the example, 21·21 = 441 ≡ 1 mod 40, so
        // d=21.
        BigInteger d = e.modInverse(m);
        BigInteger dp = d.remainder(P.subtract(this.one));
        BigInteger dq = d.remainder(Q.subtract(this.one));
        BigInteger c2 = P.modInverse(Q);
        // CRT layout is P, Q, d mod (P-1), d mod (Q-1), P^-1 mod Q, n.
        this.privkeycrt = new BigInteger[]{P, Q, dp, dq, c2, n};
        this.privkey = new BigInteger[]{n, d};
        this.pubkey = new BigInteger[]{n, e};
    }

    /**
     * Returns {n, e}: the array held by this instance, not a copy.
     */
    public BigInteger[] getPublicKey() {
        return this.pubkey;
    }

    public BigInteger[] getPrivateKeyCRT() {
        return this.privkeycrt;
    }
}
