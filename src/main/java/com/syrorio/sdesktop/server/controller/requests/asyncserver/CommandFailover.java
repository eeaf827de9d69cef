package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries a URL and customer id, read back in the same order.
 */
public class CommandFailover extends TypedSerialisableMessage {
	public String url;
	public String customerID;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.url);
		message.append(this.customerID);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.url = m.getNextString();
		this.customerID = m.getNextString();
	}
}
