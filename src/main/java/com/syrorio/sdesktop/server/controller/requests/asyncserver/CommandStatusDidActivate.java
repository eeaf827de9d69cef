/*
 * Customer id response under its own class; the constructor passes both values up.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

public class CommandStatusDidActivate extends CustomerIDResponse
{
	public CommandStatusDidActivate(int type, String customerID)
	{
		super(type, customerID);
	}

	public CommandStatusDidActivate() { }
}
