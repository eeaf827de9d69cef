/*
 * Customer id response under its own class; the constructor passes both values up.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

public class CommandStatusDidWake extends CustomerIDResponse
{
	public CommandStatusDidWake() { }

	public CommandStatusDidWake(int type, String customerID)
	{
		super(type, customerID);
	}
}
