package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * The ID is a long on the wire.
 */
public class RasIDMessage extends TypedSerialisableMessage {


	public long id;
	
	public RasIDMessage() {}

	public RasIDMessage(int type, long id) {
		super(type);
		this.id = id;
	}

	@Override
	public Message toMessage() {
		final Message m = super.toMessage();
		m.append(this.id);
		return m;
	}

	@Override
	public void loadFromMessage(final Message m) {
		super.loadFromMessage(m);
		this.id = m.getNextLong();
	}

}
