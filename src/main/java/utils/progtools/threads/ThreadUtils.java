package utils.progtools.threads;

import utils.progtools.SafeSystem;

public class ThreadUtils {

	/** Sleeps, ending early (with the interrupt flag kept) when interrupted */
	public static void safeSleep(long ms) {
		if (ms <= 0) return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}

	public static Thread runInThread(String name, boolean daemon, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(daemon);
		t.start();
		return t;
	}

	/** Runs r on the calling thread once it has slept for ms */
	public static void delayCurrentThreadAndThenRun(long ms, Runnable r) {
		safeSleep(ms);
		r.run();
	}

	/** Exits the JVM after ms, from a thread of its own so the caller carries on meanwhile */
	public static void printMessageThenExit(final long ms) {
		System.out.println("[ThreadUtils] Exiting in " + ms + "ms");
		runInThread("ExitThread", false, () -> {
			safeSleep(ms);
			SafeSystem.exit(0);
		});
	}
}
