/*
 * Builds a NodeLink between two nodes as an Attempt: an optional authorization check runs first,
 * then the link is built, an optional validator may reject it, and the link's stats type is set.
 * The abort flag is checked before and after the build, so a link built after another attempt has
 * won is stopped instead of counted as a success. The flags read by ConcurrentAttempt are plain
 * fields set by attemptNow and abortAttempt.
 */
package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

public class NodelinkAttempt implements Attempt {
	public static boolean VERBOSE=true;
	
	private final AttemptAuthorization authorization;
	
	/**
	 * The name is asked for each time getName or toString runs, so a provider may give different
	 * names over time.
	 */
	public static interface NodelinkAttemptNameProvider {
		public String getName();
	}
	
	public static class NodelinkAttemptStaticNameProvider implements NodelinkAttemptNameProvider {
		private final String name;
		public NodelinkAttemptStaticNameProvider(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}

	final NodelinkAttemptNameProvider name;
	final Node me;
	final Node them;
	boolean success = false;
	boolean finished = false;
	boolean abort;
	final long delay;
	
	NodeLink nl;
	int statsType = -1;
	AttemptValidation validator;
	
	public NodelinkAttempt(String name, Node me, Node them, int statsType, AttemptValidation validator) {
		this(new NodelinkAttemptStaticNameProvider(name), me, them, statsType, validator, 0);
	}
	
	public NodelinkAttempt(String name, Node me, Node them, int statsType, AttemptValidation validator, long delay) {
		this(new NodelinkAttemptStaticNameProvider(name), me, them, statsType, validator, delay);
	}
	
	public NodelinkAttempt(NodelinkAttemptNameProvider name, Node me, Node them, int statsType, AttemptValidation validator, long delay) {
		this(name, me, them, statsType, validator, delay, null);
	}
	
	public NodelinkAttempt(NodelinkAttemptNameProvider name, Node me, Node them, int statsType, AttemptValidation validator, long delay, AttemptAuthorization authorization) {
		this.name = name;
		this.me = me;
		this.them = them;
		this.statsType = statsType;
		this.delay = delay;
		this.validator = validator;
		this.authorization = authorization;
	}
	
	/**
	 * Gives a fresh, unstarted attempt with the same name provider, nodes, stats type, validator
	 * and delay; the authorization is not carried over.
	 */
	public NodelinkAttempt cloneNew() {
		return new NodelinkAttempt(name, me, them, statsType, validator, delay);
	}
	
	public long getDelay() {
		return delay;
	}
	
	public String getName() {
		return name.getName();
	}
	
	public String toString() {
		return name.getName();
	}
	
	public NodeLink getNodeLink() {
		return nl;
	}
	
	/**
	 * If no link has been built yet, the stop call fails and is ignored, and only the flag remains
	 * for attemptNow to see.
	 */
	public void abortAttempt() {
		abort = true;
		try {
			nl.stop("attempt aborted (other finished first)");
		} catch (Throwable t) {}
	}
	
	/**
	 * A denied or already-aborted attempt sets finished without success, so its layer can end
	 * without waiting for the ten-minute timeout.
	 */
	public void attemptNow() throws Throwable {
		try {
			if (authorization != null) {
				if (!authorization.attemptIsAuthorized()) {
					finished = true;
					return;
				}
			}
			if (abort) {
				finished = true;
				return;
			}
			// The link is kept in nl before validation so the failure path and abortAttempt can
			// stop it.
			nl = new NodeLink(me, them);
			if (validator != null) {
				// A validator rejects the link by throwing, which leads to the immediate stop
				// below.
				this.validator.validate(name.getName(), nl);
			}
			nl.getStats().type = statsType;
			// Checked again because another attempt may have won while the link was being built;
			// the link is then stopped and success stays false.
			if (abort) {
				nl.stop("attempt aborted (other finished first)");
			} else {
				success = true;
			}
		} catch (Throwable t) {
			// Stops the link at once, marks the attempt finished so its layer can end, and
			// rethrows for AttemptThread to log.
			try {
				nl.stopImmediate("Connection Failed");
			} catch (Throwable t2) {}
			finished = true;
			throw t;
		}
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean wasSuccessful() {
		return success;
	}

	public boolean isAborted() {
		return abort;
	}
}
