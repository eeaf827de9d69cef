package com.syrorio.nodelink.attempt;

/**
 * Answers whether an attempt may go ahead; NodelinkAttempt ends unsuccessfully on false.
 */
public interface AttemptAuthorization {
	public boolean attemptIsAuthorized();
}
