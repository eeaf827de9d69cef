package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Requests a connection diagnosis; the extended flag asks for a fuller result.
 */
public class CommandGetConnectionDiagnosis extends TypedSerialisableMessage {
	public boolean extended;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.extended);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.extended = m.getNextBoolean();
	}
}
