package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.ostools.OS;
import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Requests machine info; the OS details are present only in replies.
 */
public class CommandGetMachineInfo extends TypedSerialisableMessage {
	public OS os;

	public CommandGetMachineInfo(int messageType) {
		super(messageType);
	}

	public CommandGetMachineInfo() {
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		if (this.os != null) {
			message.append(this.os.toMessage());
		}
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// With no trailing data os stays null, which matches a request sent without it.
		if (m.hasNext()) {
			this.os = OS.fromMessage(m.getNextMessage());
		}
	}
}
