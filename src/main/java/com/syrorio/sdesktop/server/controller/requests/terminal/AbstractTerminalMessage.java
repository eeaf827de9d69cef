/*
 * Base for terminal messages. It adds a terminal number, serialised directly after the typed base
 * fields, so subclasses append their own fields after calling super and read them after
 * super.loadFromMessage.
 */
package com.syrorio.sdesktop.server.controller.requests.terminal;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/** Base class for all messages relating to Terminal connections. */

public abstract class AbstractTerminalMessage extends TypedSerialisableMessage {

	public int terminalNumber;
	
	/**
	 * Leaves terminalNumber at 0 until loadFromMessage fills it.
	 */
	public AbstractTerminalMessage() {}
	
	public AbstractTerminalMessage(int type, int terminalNumber) {
		super(type);
		this.terminalNumber = terminalNumber;
	}
	
	public Message toMessage() {
		Message message = super.toMessage();
		
		message.append(terminalNumber);
		
		return message;
	}
	
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		
		terminalNumber = m.getNextInt();
	}

}
