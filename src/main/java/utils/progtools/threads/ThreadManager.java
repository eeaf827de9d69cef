package utils.progtools.threads;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of daemon threads that runs jobs now, after a delay or repeatedly. Idle threads
 * end after the keep-alive time, so a quiet pool holds none.
 */
public class ThreadManager {

	private final String name;
	private final ScheduledThreadPoolExecutor executor;
	private final AtomicInteger threadCount = new AtomicInteger();
	private volatile ThreadGroup group;

	public ThreadManager(String name, int maxThreads) {
		this(name, maxThreads, 60, TimeUnit.SECONDS);
	}

	public ThreadManager(String name, int maxThreads, long keepAlive, TimeUnit unit) {
		this.name = name;
		ThreadFactory factory = r -> {
			Thread t = new Thread(group, r, name + "-" + threadCount.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		executor = new ScheduledThreadPoolExecutor(Math.max(1, maxThreads), factory);
		executor.setKeepAliveTime(Math.max(1, keepAlive), unit);
		executor.allowCoreThreadTimeOut(true);
		executor.setRemoveOnCancelPolicy(true);
	}

	/** New threads are made in this group; returns this pool */
	public ThreadManager inThreadGroup(ThreadGroup group) {
		this.group = group;
		return this;
	}

	/** A failure of r is printed and also reaches the future's get */
	public Future<?> runImmediately(Runnable r) {
		return executor.submit(guard(r, true));
	}

	public ScheduledFuture<?> runAfterSecondsDelay(Runnable r, long seconds) {
		return executor.schedule(guard(r, true), seconds, TimeUnit.SECONDS);
	}

	public ScheduledFuture<?> runRepeatedly(Runnable r, long period, TimeUnit unit) {
		return runRepeatedly(r, period, period, unit);
	}

	/** Runs r every period after initialDelay, until the returned future is cancelled */
	public ScheduledFuture<?> runRepeatedly(Runnable r, long initialDelay, long period, TimeUnit unit) {
		return executor.scheduleWithFixedDelay(guard(r, false), initialDelay, Math.max(1, period), unit);
	}

	public void shutdownNow() {
		System.out.println("[ThreadManager] Shutting down " + name);
		executor.shutdownNow();
	}

	/** Prints a failure; unless rethrown, it does not stop a repeating job */
	private Runnable guard(final Runnable r, final boolean rethrow) {
		return () -> {
			try {
				r.run();
			} catch (RuntimeException | Error t) {
				System.out.println("[ThreadManager] " + name + " job failed: " + t);
				t.printStackTrace();
				if (rethrow) throw t;
			}
		};
	}
}
