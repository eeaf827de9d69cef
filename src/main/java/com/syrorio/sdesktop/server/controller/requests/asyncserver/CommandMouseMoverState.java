package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Reports whether the mouse mover is launching; the constructors are kept from shrinking.
 */
public class CommandMouseMoverState extends TypedSerialisableMessage  {
	public boolean isLaunching;
	
	@KeepMethod
	public CommandMouseMoverState() {}
	
	@KeepMethod
	public CommandMouseMoverState(boolean isLaunching) {
		// Fixed message type for this message; it must match whatever the receiver dispatches on.
		super(-791674878);
		this.isLaunching = isLaunching;
	}
	
	@Override
	public Message toMessage() {
		Message message = super.toMessage();
		message.append(this.isLaunching);
		return message;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.isLaunching = m.getNextBoolean();
	}
}
