package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Replies with the rate as an int after the type field.
 */
public class CommandUDPReestablishResponse extends TypedSerialisableMessage {

	/**
	 * Package-private, so only code in this package can read the rate directly.
	 */
	int maxMeasuredRate;
	
	public CommandUDPReestablishResponse() {
		
	}
	
	
	public CommandUDPReestablishResponse(int type, int maxMeasuredRate) {
		super(type);
		this.maxMeasuredRate = maxMeasuredRate;
	}


	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.maxMeasuredRate);
	
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		maxMeasuredRate = m.getNextInt();
	}
}
