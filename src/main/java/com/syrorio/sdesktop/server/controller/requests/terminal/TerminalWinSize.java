/*
 * Terminal resize message. The wire order is cols then rows, matching the constructor's argument
 * order rather than the field order, and loadFromMessage reads them in that order.
 */
package com.syrorio.sdesktop.server.controller.requests.terminal;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

public class TerminalWinSize extends AbstractTerminalMessage {

	public int rows;
	public int cols;

	@KeepMethod
	public TerminalWinSize() {

	}

	@KeepMethod
	public TerminalWinSize(int type, int terminalNumber, int cols, int rows) {
		super(type, terminalNumber);
		this.cols = cols;
		this.rows = rows;
	}

	public Message toMessage() {
		Message message = super.toMessage();
		
		// Swapping these two appends would transpose the size on the receiving side.
		message.append(cols);
		message.append(rows);
		
		return message;
	}
	
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		
		cols = m.getNextInt();
		rows = m.getNextInt();
	}
	
	public String toString() {
		return "(TerminalWinSize-"+terminalNumber+") " + cols + "," + rows;
	}

}
