package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Returns the diagnosis as one string; the same class serves for both request and reply.
 */
public class CommandGetConnectionDiagnosisResponse extends TypedSerialisableMessage {
	public String result;

	public CommandGetConnectionDiagnosisResponse() {
	}

	/**
	 * Used to build the reply; result is set afterwards before sending.
	 */
	public CommandGetConnectionDiagnosisResponse(int messageType) {
		super(messageType);
	}
	
	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.result);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.result = m.getNextString();
	}
}
