/*
 * A request message that carries one password string, stored after the base fields of
 * TypedSerialisableMessage.
 */
package com.syrorio.sdesktop.server.controller.requests;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class MachinePasswordRequest extends TypedSerialisableMessage {
    public MachinePasswordRequest() {
        super();
    }
	
	public String password;
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// This read must follow the same order as toMessage: base fields first, then the password.
		password = m.getNextString();
	}
	
	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(password);
		return message;
	}
	
	
}
