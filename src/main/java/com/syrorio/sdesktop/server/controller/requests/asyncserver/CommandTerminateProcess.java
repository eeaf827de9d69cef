package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries a single PID string after the type field.
 */
public class CommandTerminateProcess extends TypedSerialisableMessage {

	public String pid;
	
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.pid);
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		pid = m.getNextString();
	}

}
