/*
 * Keeps one shared instance that runs a background list thread over weakly held NodeLink entries,
 * and records, under a single static lock, the time each conversation was last seen, keyed by the
 * conversation's string form. Callers get the instance through get(), add links with
 * registerNodeLink, and mark or clear conversations with seen and resetSeen. disableGloballyFor
 * stores an absolute end time computed from TimingClock plus the given milliseconds.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadManager;

public class QuietManager extends IterableWeakReferenceListThread<NodeLink> {
	private static final ThreadManager threadPool = new ThreadManager("QuietManager", 1, 10, TimeUnit.SECONDS);
	private static final Object LOCK = new Object();
	private static QuietManager INSTANCE;
	private static long disabledUntil = 0;
	public static void disableGloballyFor(long time) {
		System.out.println("[QuietManager] Disabling for " + time + "ms");
		// Stored as an absolute time, so for example a call with 5000 at clock time 1000 stores
		// 6000.
		disabledUntil = TimingClock.currentTimeMillis()+time;
	}
	
	/**
	 * Keyed by the conversation's toString result, so two conversations with equal strings share
	 * one entry.
	 */
	private static final HashMap<String,Long> SEEN = new HashMap<String, Long>();
	private static final HashMap<String,Long> CLEARED = new HashMap<String, Long>();
	
	public void seen(NodeLinkConversation key) {
		synchronized(LOCK) {
			SEEN.put(key.toString(), TimingClock.currentTimeMillis());
		}
	}
	
	public void resetSeen(NodeLinkConversation key) {
		synchronized(LOCK) {
			SEEN.remove(key.toString());
		}
	}
	
	/**
	 * The instance is created at most once, inside the lock, and later calls return the same
	 * object.
	 */
	public static QuietManager get() {
		synchronized(LOCK) {
			if (INSTANCE == null) {
				INSTANCE = new QuietManager();
			}
		}
		return INSTANCE;
	}
	
	private QuietManager() {
		super("QuietManager", 500, 120000, threadPool);
	}
	/**
	 * The list holds links only weakly, so registering a link does not keep it alive.
	 */
	public void registerNodeLink(NodeLink nodelink) {
		addToList(nodelink);
	}
	@Override
	protected void process(NodeLink nodelink) {
	}
	long lastDebug = 0;
}
