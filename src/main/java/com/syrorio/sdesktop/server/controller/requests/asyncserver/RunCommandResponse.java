package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Reports only success or failure, and success stays false until setSuccess is called.
 */
public class RunCommandResponse extends TypedSerialisableMessage {

	
	public boolean success;
	
	public RunCommandResponse() {
		
	}
	
	
	public RunCommandResponse(int type) {
		super(type);
	}

	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.success);
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.success = m.getNextBoolean();
	}
	
	public void setSuccess(boolean b) {
		this.success = b;
	}
	
	

}
