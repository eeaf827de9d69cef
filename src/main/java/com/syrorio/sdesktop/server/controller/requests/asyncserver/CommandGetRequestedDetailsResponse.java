package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries the requested details as one XML string.
 */
public class CommandGetRequestedDetailsResponse extends TypedSerialisableMessage {
	public String xml;

	public CommandGetRequestedDetailsResponse() {
	}

	public CommandGetRequestedDetailsResponse(int messageType, String xml) {
		super(messageType);
		this.xml = xml;
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.xml);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.xml = m.getNextString();
	}
}
