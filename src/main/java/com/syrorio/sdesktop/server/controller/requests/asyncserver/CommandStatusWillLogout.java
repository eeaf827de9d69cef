package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Sent with a customer ID after the base type field; all encoding comes from CustomerIDResponse.
 */
public class CommandStatusWillLogout extends CustomerIDResponse {

	public CommandStatusWillLogout(int type, String customerID) {
		super(type, customerID);
	}

	public CommandStatusWillLogout() {
		super();
	}
	
}
