/*
 * Watches the Swing event thread for stalls. One DeadlockDetector thread posts timestampUpdater to
 * the event queue every 10 s. If the timestamp it sets is over 15 s old after a sleep, the
 * detector runs the configured action. STACKDUMP_ACTION is a ready action that prints a grouped
 * dump of all thread stacks.
 */
package utils.progtools;

import javax.swing.SwingUtilities;

public class UIDeadlockDetector {
	private static DeadlockDetector INSTANCE = null;
	private static final Object LOCK = new Object();
	public static final Runnable STACKDUMP_ACTION = ()->{
		System.out.println("[UIDeadlockDetector] Deadlock / delay detected in the UI thread.");
		StackDumper.dumpCondensedCompleteThreadStacks();
	};
	
	private static long timestamp;
	
	public static void start(Runnable deadlockAction) {
		synchronized (LOCK) {
			// Only the first call starts a detector; later calls, even with a different action,
			// have no effect.
			if (INSTANCE == null) {
				INSTANCE = new DeadlockDetector(deadlockAction);
				INSTANCE.start();
			}
		}
	}
	
	final static Runnable timestampUpdater = new Runnable() {
		@Override public void run() {
			timestamp = System.currentTimeMillis();
		}
	};
	static class DeadlockDetector extends Thread {
		
		long deadlockTime = 0L;
		private final Runnable deadlockAction;
		public DeadlockDetector(Runnable deadlockAction) {
			super("DeadlockDetector");
			this.deadlockAction = deadlockAction;
			timestamp = System.currentTimeMillis();
		}

		@Override public void run() {
			while (true) {
				SwingUtilities.invokeLater(timestampUpdater);
				try {
					Thread.sleep(10000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (System.currentTimeMillis() - timestamp > 15000) {
					// Fires once per stall: while the event thread stays stuck the timestamp does
					// not change, so later checks find deadlockTime already equal to it.
					if (deadlockTime != timestamp) {
						deadlockTime=timestamp;
						deadlockAction.run();
					}
				}
			}
		}
	}
	
	
}
