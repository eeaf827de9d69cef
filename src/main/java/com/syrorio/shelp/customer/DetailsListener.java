package com.syrorio.shelp.customer;

import utils.swing.cui.types.ResultPair;

/**
 * Told when the customer has filled in and accepted the details form.
 */
public interface DetailsListener {
	/**
	 * @param results The entered details, without the password.
	 * @param password The queue password entered, or null if the form had none.
	 */
	public void detailsAccepted(ResultPair[] results, String password);
}
