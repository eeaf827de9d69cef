/*
 * Request with no fields beyond the base typed message.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandShowDesktop extends TypedSerialisableMessage {

	public CommandShowDesktop() {
		super();
	}
}
