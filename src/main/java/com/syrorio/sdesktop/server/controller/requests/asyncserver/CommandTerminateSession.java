package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Instructs remote control server to terminate the complete user-session.
 *
 */
public class CommandTerminateSession extends TypedSerialisableMessage {

	
	
}
