/*
 * Terminal message with no payload of its own. It serialises only the type and terminal number
 * from the base class, so its overrides simply delegate to super.
 */
package com.syrorio.sdesktop.server.controller.requests.terminal;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

public class KillTerminal extends AbstractTerminalMessage {

	@KeepMethod
	public KillTerminal(){}

	@KeepMethod
	public KillTerminal(int type, int terminalNumber, byte[] data) {
		super(type, terminalNumber);
	}

	public Message toMessage() {
		return super.toMessage();
	}
	
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
	}
	
	public String toString() {
		return "(KillTerminal)";
	}
	
	

}
