package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Stats bytes are optional, so an empty request and a filled reply share this class.
 */
public class CommandGetSessionStats extends TypedSerialisableMessage {
	public byte[] data;

	public CommandGetSessionStats() {
	}

	public CommandGetSessionStats(int messageType, byte[] data) {
		super(messageType);
		this.data = data;
	}
	
	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		if (this.data != null) {
			message.append(this.data);
		}
		return message;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// Without trailing data, data stays null rather than becoming an empty array.
		if (m.hasNext()) {
			this.data = m.getNextByteArray();
		}
	}
}
