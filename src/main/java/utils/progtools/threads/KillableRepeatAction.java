package utils.progtools.threads;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs action() on a ThreadManager every period from start() until die(), or until it has run
 * maxRuns times. pastDeathAction() runs once, when it dies.
 */
public abstract class KillableRepeatAction {

	private final Object LOCK = new Object();
	private long initialDelay;
	private long period;
	private TimeUnit unit;
	private ThreadManager manager;
	private final int maxRuns;
	private int runs = 0;
	private ScheduledFuture<?> future;
	private volatile boolean dead = false;

	public KillableRepeatAction(long periodMS, ThreadManager manager) {
		this(periodMS, TimeUnit.MILLISECONDS, manager);
	}

	public KillableRepeatAction(long period, TimeUnit unit, ThreadManager manager) {
		this(period, period, unit, manager);
	}

	public KillableRepeatAction(long initialDelay, long period, TimeUnit unit, ThreadManager manager) {
		this(initialDelay, period, unit, -1, manager);
	}

	/** maxRuns of zero or less means no limit */
	public KillableRepeatAction(long initialDelay, long period, TimeUnit unit, int maxRuns, ThreadManager manager) {
		this.initialDelay = initialDelay;
		this.period = period;
		this.unit = unit;
		this.maxRuns = maxRuns;
		this.manager = manager;
	}

	public abstract void action();

	public void start() {
		synchronized (LOCK) {
			if (dead || future != null) return;
			future = manager.runRepeatedly(this::runOnce, initialDelay, period, unit);
		}
	}

	private void runOnce() {
		if (dead) return;
		try {
			action();
		} finally {
			if (maxRuns > 0 && ++runs >= maxRuns) die();
		}
	}

	public void reschedule(long periodMS, ThreadManager manager) {
		reschedule(periodMS, TimeUnit.MILLISECONDS, manager);
	}

	/** The next run comes one new period from now */
	public void reschedule(long period, TimeUnit unit, ThreadManager manager) {
		synchronized (LOCK) {
			if (dead) return;
			if (future != null) future.cancel(false);
			this.initialDelay = period;
			this.period = period;
			this.unit = unit;
			this.manager = manager;
			future = manager.runRepeatedly(this::runOnce, period, period, unit);
		}
	}

	public void die() {
		synchronized (LOCK) {
			if (dead) return;
			dead = true;
			if (future != null) future.cancel(false);
		}
		pastDeathAction();
	}

	public boolean isDead() {
		return dead;
	}

	/** Called once after die() */
	protected void pastDeathAction() {
	}
}
