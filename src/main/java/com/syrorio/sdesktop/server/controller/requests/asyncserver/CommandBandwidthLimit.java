package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries a single int limit after the base fields.
 */
public class CommandBandwidthLimit extends TypedSerialisableMessage {
	public int limit;
	
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		// Readers take the limit as the next int, so nothing may be appended before it.
		m.append(this.limit);
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.limit = m.getNextInt();
	}
}
