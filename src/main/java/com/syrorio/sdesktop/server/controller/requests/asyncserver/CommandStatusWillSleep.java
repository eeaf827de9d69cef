package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Carries a customer ID in the same layout as CustomerIDResponse, with no added fields.
 */
public class CommandStatusWillSleep extends CustomerIDResponse {

	public CommandStatusWillSleep(int type, String customerID) {
		super(type, customerID);
	}
	
	public CommandStatusWillSleep() {
		super();
	}
}
