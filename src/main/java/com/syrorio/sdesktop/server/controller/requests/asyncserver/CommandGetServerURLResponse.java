package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries the server URL string in reply to the URL request.
 */
public class CommandGetServerURLResponse extends TypedSerialisableMessage {
	public String serverURL;

	public CommandGetServerURLResponse() {
	}

	public CommandGetServerURLResponse(int messageType, String serverURL) {
		super(messageType);
		this.serverURL = serverURL;
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.serverURL);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.serverURL = m.getNextString();
	}

}
