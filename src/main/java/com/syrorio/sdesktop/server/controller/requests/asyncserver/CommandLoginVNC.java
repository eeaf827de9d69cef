package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Sends username then password as strings in that order.
 */
public class CommandLoginVNC extends TypedSerialisableMessage {
	public String username;
	public String password;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.username);
		message.append(this.password);
		return message;
	}
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.username = m.getNextString();
		this.password = m.getNextString();
	}
}
