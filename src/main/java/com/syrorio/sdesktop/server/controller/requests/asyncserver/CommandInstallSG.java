package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Sends config bytes followed by the shortcut flag.
 */
public class CommandInstallSG extends TypedSerialisableMessage {
	public byte[] config;
	public boolean installShortcuts;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.config);
		message.append(this.installShortcuts);
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.config = m.getNextByteArray();
		this.installShortcuts = m.getNextBoolean();
	}
}
