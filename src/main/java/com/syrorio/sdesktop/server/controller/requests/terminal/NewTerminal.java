/*
 * Request to open a terminal, holding its shell as an integer index. The constructor stores
 * shell.index, the index travels right after the terminal number, and getShell maps it back
 * through Shell.fromIndex.
 */
package com.syrorio.sdesktop.server.controller.requests.terminal;

import com.syrorio.sdesktop.server.controller.terminal.process.Shell;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

public class NewTerminal extends AbstractTerminalMessage {

	private int shell;
	
	@KeepMethod 
	public NewTerminal() {

	}

	@KeepMethod
	public NewTerminal(int type, int terminalNumber, Shell shell) {
		super(type, terminalNumber);
		this.shell = shell.index;
	}

	public Message toMessage() {
		Message message = super.toMessage();
		
		message.append(shell);
		
		return message;
	}
	
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		
		shell = m.getNextInt();
	}
	
	public Shell getShell() {
		return Shell.fromIndex(shell);
	}
	
	public String toString() {
		// Prints the raw index, not the Shell value.
		return "(NewTerminal) "+shell;
	}
	
}
