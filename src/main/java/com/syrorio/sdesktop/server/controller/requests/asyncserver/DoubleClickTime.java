package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * The time is sent as a long, so readers must use getNextLong, not getNextInt.
 */
public class DoubleClickTime extends TypedSerialisableMessage {


	public long doubleClickTime;


	public DoubleClickTime() {
		super();
	}


	public DoubleClickTime(int type, long doubleClickTime) {
		super(type);
		this.doubleClickTime = doubleClickTime;
	}

	@Override
	public Message toMessage() {
		final Message m = super.toMessage();
		m.append(this.doubleClickTime);
		return m;
	}

	@Override
	public void loadFromMessage(final Message m) {
		super.loadFromMessage(m);
		this.doubleClickTime = m.getNextLong();
	}

}
