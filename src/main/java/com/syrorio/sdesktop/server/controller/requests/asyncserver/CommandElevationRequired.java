package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Wraps a command that needs elevation; only serialising is supported.
 */
public class CommandElevationRequired extends TypedSerialisableMessage {
	AbstractTypedSerialisableMessage command;
	
	public CommandElevationRequired() {
	}
	
	public CommandElevationRequired(int messageType, AbstractTypedSerialisableMessage command) {
		super(messageType);
		this.command = command;
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		// Throws if command is null.
		message.append(this.command.toMessage());
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		// This message can be sent but never rebuilt from a message.
		throw new UnsupportedOperationException();
		
	}
	
}
