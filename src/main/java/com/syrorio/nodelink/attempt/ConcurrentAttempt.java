/*
 * Runs attempts in ordered layers: every attempt in a layer starts at once on its own thread, and
 * the first to report success wins while the others are aborted. If a layer ends without a
 * success, either because all its attempts finished or because ten minutes passed, the listener is
 * told the layer index and the next layer starts. attemptNow blocks the caller;
 * attemptNowNonBlocking runs it on a thread whose result is read through attemptsFinished and
 * getSuccessfulAttempt.
 */
package com.syrorio.nodelink.attempt;

import java.util.ArrayList;
import java.util.Date;

import utils.progtools.clock.NanoTime;

public class ConcurrentAttempt {
	/**
	 * Each element is one layer; layers run in list order.
	 */
	final ArrayList<Attempt[]> list = new ArrayList<Attempt[]>();
	ConcurrentAttemptListener listener;
	
	public ConcurrentAttempt() {}
	
	public ConcurrentAttempt(ConcurrentAttemptListener listener) {
		this.listener = listener;
	}
	
	public void newAttemptLayer() {
		list.add(new Attempt[0]);
	}
	
	/**
	 * Creates the first layer if none exists, then replaces the last layer with a copy one slot
	 * longer, so a layer of two becomes a new array of three ending with the given attempt.
	 */
	public void appendAttemptToCurrentLayer(Attempt attempt) {
		if (list.isEmpty()) {
			newAttemptLayer();
		}
		final Attempt[] layer = list.get(list.size()-1);
		final Attempt[] nlayer = new Attempt[layer.length+1];
		System.arraycopy(layer, 0, nlayer, 0, layer.length);
		nlayer[layer.length] = attempt;
		list.set(list.size()-1, nlayer);
	}
	
	class AttemptsThread extends Thread {
		volatile Attempt attempt;
		volatile boolean finished = false;
		public void run() {
			attempt = attemptNow();
			finished = true;
		}
	}
	
	AttemptsThread attempts;
	public void attemptNowNonBlocking() {
		attempts = new AttemptsThread();
		attempts.start();
	}
	
	/**
	 * Valid only after attemptNowNonBlocking; before that the field is null.
	 */
	public boolean attemptsFinished() {
		return attempts.finished;
	}
	
	/**
	 * Null while the run is going, and also after it when every layer failed.
	 */
	public Attempt getSuccessfulAttempt() {
		return attempts.attempt;
	}
	
	public Attempt attemptNow() {
		for (int i=0;i<list.size();i++) {
			// A fresh notifier per layer means only this layer's threads wake this loop.
			final Object NOTIFIER = new Object();
			final Attempt[] attempts = list.get(i);
			for (Attempt attempt : attempts) {
				new AttemptThread(attempt, NOTIFIER).start();
			}
			final long start = NanoTime.getTimestamp();
			
			while(true) {
				int finishCount=0;
				for (int idx=0;idx<attempts.length;idx++) {
					final Attempt att = attempts[idx];
					// Attempts are scanned in array order, so if two have succeeded by the same
					// pass, the lower index wins.
					if (att.isFinished()) {
						finishCount++;
						if(att.wasSuccessful()) {
							for (int k=0;k<attempts.length;k++) {
								if (idx != k) {
									attempts[k].abortAttempt();
								}
							}
							return att;
						}
					}
				}
				boolean die=false;
				// 10*60*1000 is 600000 ms, ten minutes from the layer's start.
				if (NanoTime.getMSSince(start) > 10*60*1000) {
					System.out.println("[ConcurrentAttempt] Timing out connection attempts...");
					die = true;
					for (Attempt attempt : attempts) {
						if (!attempt.isFinished()) {
							attempt.abortAttempt();
						}
					}
				}
				// The layer ends once every attempt reports finished; an attempt that never sets
				// its flag keeps the loop running until the timeout.
				if (die || finishCount >= attempts.length) {
					break;
				}
				try {
					synchronized(NOTIFIER) {
						// Waits up to 50 ms, or less if a thread notifies, then scans again.
						NOTIFIER.wait(50);
					}
				} catch (Exception x) {
				}
			}
			if (listener != null) {
				// The index is zero-based, so the first layer reports 0.
				listener.layerFailed(i);
			}
		}
		// Reached when every layer failed, and at once when no layer was added.
		return null;
	}
	
	/**
	 * Sleeps the attempt's delay, skips the work if it was aborted meanwhile, logs any throwable,
	 * and in finally wakes the waiting loop so it scans without waiting out the 50 ms.
	 */
	static class AttemptThread extends Thread {
		final Attempt attempt;
		final Object notifier;
		public AttemptThread(Attempt attempt, Object notifier) {
			this.attempt = attempt;
			this.notifier = notifier;
		}
		public void run() {
			try {
				if (attempt.getDelay() != 0) {
					try {
						Thread.sleep(attempt.getDelay());
					} catch (Exception x) {}
				}
				long started = System.currentTimeMillis();
				try {
					if (!attempt.isAborted()) {
						System.out.println("[ConcAttempt] Trying " + attempt + " (delayed: " + attempt.getDelay() + ")");
					
						attempt.attemptNow();
					}
				} catch (Throwable t) {
					long ended = System.currentTimeMillis();
					long triedFor = ended-started;
					System.out.println("[ConcAttempt] Attempt " + attempt + " quit (finished=" + attempt.isFinished() + ",success=" + attempt.wasSuccessful() + ",started=" + new Date(started) + ",duration=" + triedFor + "ms): " + t);
				}
			} finally {
				synchronized(notifier) {
					notifier.notifyAll();
				}
			}
		}
	}
}
