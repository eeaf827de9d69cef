/*
 * Supplies a millisecond clock that hides sudden system clock jumps. A daemon thread, started on
 * the first currentTimeMillis call, samples the system clock every FREQ ms. When a sample moves
 * backwards or more than ten seconds forward, the jump is folded into drift, as if only the
 * assumed wait had passed. All state is static and changed under LOCK, and callers get system time
 * minus drift.
 */
package dortanix.jwutils;

public class JWConstantClock extends Thread {

    private static final Object LOCK = new Object();
    private static JWConstantClock INSTANCE;

    private static long unchangingT = System.currentTimeMillis();
    private static long driftingT = System.currentTimeMillis();
    private static long drift = 0;

    //the frequency to check for clock changes
    private static final long FREQ = 100;
    private static final long FREQdiv2 = FREQ / 2;

    private static void startup() {
        // Double-checked under LOCK so only one clock thread is ever started.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new JWConstantClock();
                    INSTANCE.start();
                }
            }
        }
    }

    private JWConstantClock() {
        super("JWConstantClock");
        this.setDaemon(true);
    }

    //gets the next time
    public static long currentTimeMillis() {
        startup();
        // A caller between ticks assumes half a period has passed since the last sample.
        return checkAndUpdateTime(FREQdiv2);
    }

    private static long checkAndUpdateTime(long assumedWait) {
        synchronized (LOCK) {
            long T = System.currentTimeMillis();
            //allow for a 10 sec drift
            long dt = T - driftingT;
            // Example: a 60000 ms forward jump sampled by the thread moves unchangingT on by 100,
            // so drift grows by 59900 and the returned time advances only 100 ms.
            if (dt > 10 * 1000 || T < driftingT) { //something in the past or greater than 10 s forward?
                System.out.println("*******************************************");
                System.out.println("* System Clock Changed - " + (T - driftingT) + "ms");
                System.out.println("*");
                System.out
                        .println("* WARNING: It appears that your server is losing time. ");
                System.out
                        .println("* Time loss > 10000ms will cause session instability and dropped connections.");
                System.out.println("*******************************************");
                unchangingT = unchangingT + assumedWait;
                drift = T - unchangingT;
                driftingT = T;
            }
            else {
                driftingT = T;
                // On a normal step the reference follows the system clock and drift stays
                // unchanged.
                unchangingT = driftingT - drift;
            }
            return T - drift;
        }

    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(FREQ);
            }
            catch (Exception e) {
                // ignored
            }
            checkAndUpdateTime(FREQ);
        }
    }
}
