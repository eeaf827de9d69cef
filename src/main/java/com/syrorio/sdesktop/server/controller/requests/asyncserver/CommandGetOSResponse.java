package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries the OS as a plain string, unlike the structured OS in CommandGetMachineInfo.
 */
public class CommandGetOSResponse extends TypedSerialisableMessage {
	public String os;

	public CommandGetOSResponse() {
	}

	public CommandGetOSResponse(int messageType, String os) {
		super(messageType);
		this.os = os;
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.os);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.os = m.getNextString();
	}
}
