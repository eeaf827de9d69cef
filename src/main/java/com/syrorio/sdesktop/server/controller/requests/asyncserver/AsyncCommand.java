package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.sdesktop.server.controller.requests.AbstractTypedSerialisableMessageFactory;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.google.gson.annotations.JsonAdapter;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Wraps another message with a conversation id so the inner command can be routed back to the
 * right exchange; the inner message is nested whole inside this one.
 */
public class AsyncCommand extends TypedSerialisableMessage {
	public String conv;
	@JsonAdapter(AbstractTypedSerialisableMessageFactory.class)
	public AbstractTypedSerialisableMessage command;
	
	public AsyncCommand(int messageType, String conv, AbstractTypedSerialisableMessage command) {
		super(messageType);
		this.conv = conv;
		this.command = command;
	}
	
	public AsyncCommand() {
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.conv);
		// Throws if command is null, so a command must be set before serialising.
		message.append(this.command.toMessage());
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.conv = m.getNextString();
		// The nested message is rebuilt through the shared request deserialiser, so its type must
		// be known to that handler.
		this.command = ServerRequestHandler.deserialise(m.getNextMessage());
	}
}
