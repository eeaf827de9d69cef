package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries a console command string to run; the output comes back in a separate response message.
 */
public class CommandConsoleRequest extends TypedSerialisableMessage {
	public String cmd;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.cmd);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.cmd = m.getNextString();
	}

}
