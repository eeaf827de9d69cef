package com.syrorio.shelp.util;

/**
 * Base of a machine setting that a session turns on and off (screen blanking, wallpaper, ...).
 * Each change runs on its own thread and the caller waits for it at most a fixed time, so a hung
 * OS call cannot stall the session.
 */
public abstract class FixedTimeSettingsRunner {
	public static final long DEFAULT_MAX_WAIT = 5000;

	private final String name;
	private final long maxWait;
	private final Object lock = new Object();
	private boolean enabled = false;

	public FixedTimeSettingsRunner(String name) {
		this(name, DEFAULT_MAX_WAIT);
	}

	public FixedTimeSettingsRunner(String name, long maxWait) {
		this.name = name;
		this.maxWait = maxWait;
	}

	protected abstract void enableSetting();

	protected abstract void disableSetting();

	public boolean isEnabled() {
		synchronized (lock) {
			return enabled;
		}
	}

	public void enable() {
		synchronized (lock) {
			if (enabled) return;
			enabled = true;
		}
		run("enable", this::enableSetting);
	}

	public void disable() {
		synchronized (lock) {
			if (!enabled) return;
			enabled = false;
		}
		run("disable", this::disableSetting);
	}

	private void run(String what, Runnable r) {
		Thread t = new Thread(() -> {
			try {
				r.run();
			} catch (Throwable x) {
				System.out.println("[FixedTimeSettingsRunner] " + name + " failed to " + what + ": " + x);
			}
		}, name + "-" + what);
		t.setDaemon(true);
		t.start();
		try {
			t.join(maxWait);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		if (t.isAlive()) {
			System.out.println("[FixedTimeSettingsRunner] " + name + " still running " + what + " after " + maxWait + "ms, continuing");
		}
	}
}
