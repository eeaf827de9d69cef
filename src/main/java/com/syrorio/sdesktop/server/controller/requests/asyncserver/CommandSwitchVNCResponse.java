package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Adds one int after the type field, and both sides must read and write it in that order.
 */
public class CommandSwitchVNCResponse extends TypedSerialisableMessage {

	public int securityType;
	
	public CommandSwitchVNCResponse() {}
	
	public CommandSwitchVNCResponse(int type, int securityType) {
		super(type);
		this.securityType = securityType;
		
	}
	
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(securityType);
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// Read order mirrors toMessage; adding a field means changing both methods in the same
		// order.
		securityType = m.getNextInt();
	}

}
