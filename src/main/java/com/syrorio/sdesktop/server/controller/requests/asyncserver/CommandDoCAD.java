package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * success is only written when set, so a request leaves it out and a reply includes it.
 */
public class CommandDoCAD extends TypedSerialisableMessage {
	public Boolean success;

	public CommandDoCAD(int messageType) {
		super(messageType);
	}

	public CommandDoCAD() {
	}

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		if (this.success != null) {
			message.append(this.success);
		}
		return message;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// The flag is read when the message carries it, as a reply does.
		if (m.hasNext()) {
			this.success = m.getNextBoolean();
		}
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
