package utils.progtools;

import utils.progtools.threads.ThreadUtils;

/**
 * Gathers bursts of requests into one run: the first trigger schedules a run after the delay,
 * and triggers until then only replace the job, so the latest one runs once.
 */
public class BatchingTimedThreadLock {

	private final String name;
	private final long delayMS;
	private Runnable pending;

	public BatchingTimedThreadLock(String name, long delayMS) {
		this.name = name;
		this.delayMS = delayMS;
	}

	public void triggerRun(Runnable r) {
		synchronized (this) {
			boolean scheduled = pending != null;
			pending = r;
			if (scheduled) return;
		}
		ThreadUtils.runInThread("BatchingTimedThreadLock-" + name, true, () -> {
			ThreadUtils.safeSleep(delayMS);
			Runnable job;
			synchronized (this) {
				job = pending;
				pending = null;
			}
			try {
				job.run();
			} catch (Throwable t) {
				System.out.println("[BatchingTimedThreadLock] " + name + " run failed: " + t);
			}
		});
	}
}
