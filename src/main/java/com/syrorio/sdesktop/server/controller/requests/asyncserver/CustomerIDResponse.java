package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Base for replies that add one customer ID string; subclasses inherit the encoding.
 */
public abstract class CustomerIDResponse extends TypedSerialisableMessage {

	public String customerID;

	public CustomerIDResponse() {}

	public CustomerIDResponse(int type, String customerID) {
		super(type);
		this.customerID = customerID;
	}

	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.customerID);
		return m;
	}

	@Override
	public void loadFromMessage(final Message m) {
		super.loadFromMessage(m);
		this.customerID = m.getNextString();
	}

}
