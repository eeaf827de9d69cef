package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Carries the boolean answer to a permissions request.
 */
public class CommandDoPermissionsResponse extends TypedSerialisableMessage {
	/**
	 * Used when rebuilding the message; result stays false until loadFromMessage sets it.
	 */
	public CommandDoPermissionsResponse() {}
	
	public CommandDoPermissionsResponse(int messageType, boolean result){
		super(messageType);
		this.result = result;
	}
	
	public boolean result;
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.result);
		
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.result = m.getNextBoolean();
	}
}
