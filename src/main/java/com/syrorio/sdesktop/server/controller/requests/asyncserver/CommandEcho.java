package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries one int that goes back and forth unchanged, so the sender can match replies.
 */
public class CommandEcho extends TypedSerialisableMessage {
	/**
	 * Package-private, unlike the public fields of the other messages.
	 */
	int random;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.random);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.random = m.getNextInt();
	}
}
