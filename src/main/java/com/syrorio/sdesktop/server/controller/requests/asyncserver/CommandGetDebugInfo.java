package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandGetDebugInfo extends TypedSerialisableMessage {
	public String debug;

	public CommandGetDebugInfo() {
	}

	public CommandGetDebugInfo(int messageType, String debug) {
		super(messageType);
		this.debug = debug;
	}

	/**
	 * Debug text is optional, so the same class serves as a request without it and a reply with
	 * it.
	 */
	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		if (this.debug != null) {
			message.append(this.debug);
		}
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// Reads only when data remains, so a message with no payload loads with debug left null.
		if (m.hasNext()) {
			this.debug = m.getNextString();
		}
	}
}
