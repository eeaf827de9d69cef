package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Returns the command that was run together with its output, cmd first and then output.
 */
public class CommandConsoleResponse extends TypedSerialisableMessage {
	public String cmd;
	public String output;

	public CommandConsoleResponse(int messageType, String cmd, String output) {
		super(messageType);
		this.cmd = cmd;
		this.output = output;
	}
	
	public CommandConsoleResponse() {
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		// Order matters: the reader takes cmd then output.
		message.append(this.cmd);
		message.append(this.output);
		return message;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.cmd = m.getNextString();
		this.output = m.getNextString();
	}
}
