package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Base for commands that switch something on or off; subclasses append their own fields after the
 * flag.
 */
public abstract class CommandBooleanRequest extends TypedSerialisableMessage {
	public CommandBooleanRequest(int messageID, boolean on) {
		super(messageID);
		this.on = on;
	}
	
	public CommandBooleanRequest() {
	}
	
	public boolean on;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		// The flag is written first so subclasses can append after it and read in the same order.
		message.append(this.on);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.on = m.getNextBoolean();
	}
}
