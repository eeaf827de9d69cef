package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

/**
 * Adds a title and message after the inherited on flag, in that order.
 */
public class CommandBlankScreen extends CommandBooleanRequest {
	public String title;
	public String message;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		// Title goes before message; loadFromMessage reads them back in the same order.
		message.append(title);
		message.append(this.message);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.title = m.getNextString();
		this.message = m.getNextString();
	}
}
