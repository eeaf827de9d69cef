package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries an error text after the type field.
 */
public class CommandTerminateProcessFail extends TypedSerialisableMessage {

	public String error;
	
	public CommandTerminateProcessFail() {}
	
	
	
	public CommandTerminateProcessFail(int type, String error) {
		super(type);
		this.error = error;
	}



	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.error);
		return m;
	}
	
	/**
	 * Expects exactly one string after the type; a shorter message fails on read.
	 */
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		error = m.getNextString();
	}

}
