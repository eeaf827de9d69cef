/*
 * Boolean request whose constructor hands the type and the on flag to the parent.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

public class CommandStatusScreenSharing extends CommandBooleanRequest
{
	public CommandStatusScreenSharing(int type, boolean on)
	{
		super(type, on);
	}

	public CommandStatusScreenSharing() { }
}
