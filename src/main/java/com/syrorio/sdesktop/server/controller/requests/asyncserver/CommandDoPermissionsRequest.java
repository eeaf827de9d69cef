package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Asks for permission on behalf of a technician, shown with a title and message.
 */
public class CommandDoPermissionsRequest extends TypedSerialisableMessage {
	public int technicianID;
	public String title;
	public String message;

	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.title);
		message.append(this.message);
		// Written after the strings; the read order in loadFromMessage must match.
		message.append(this.technicianID);
		return message;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.title = m.getNextString();
		this.message = m.getNextString();
		this.technicianID = m.getNextInt();
	}

}
