package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Sends one PID string after the type field, naming the console to act on.
 */
public class CommandWMICConsole extends TypedSerialisableMessage {

	/** PID of console to interact with */
	public String pid;

	@Override
	public Message toMessage() {
		Message m= super.toMessage();
		m.append(pid);
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		pid = m.getNextString();
	}
	
}
