/*
 * Declares a single connection try that can be delayed, run, polled for its outcome and aborted.
 */
package com.syrorio.nodelink.attempt;

public interface Attempt {
	abstract void attemptNow() throws Throwable;
	abstract boolean isFinished();
	abstract boolean wasSuccessful();
	abstract long getDelay();
	abstract void abortAttempt();
	abstract boolean isAborted();
}
