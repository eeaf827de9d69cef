package com.syrorio.shelp.customer;

/**
 * Told when the customer accepts the disclaimer.
 */
public interface DisclaimerListener {
	public void disclaimerAccepted();
}
