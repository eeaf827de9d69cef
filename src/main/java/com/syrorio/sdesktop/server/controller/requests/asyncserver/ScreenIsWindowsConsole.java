package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Layout: isConsole, then sessionID, then consoleID.
 */
public class ScreenIsWindowsConsole extends TypedSerialisableMessage {

	
	public boolean isConsole;
	public int sessionID;
	public int consoleID;
	
	public ScreenIsWindowsConsole() {}
	
	
	
	public ScreenIsWindowsConsole(int type, boolean isConsole, int sessionID, int consoleID) {
		super(type);
		this.isConsole = isConsole;
		this.sessionID = sessionID;
		this.consoleID = consoleID;
		
	}



	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(this.isConsole);
		m.append(this.sessionID);
		m.append(this.consoleID);

		return m;
	}
	
	/**
	 * The two ints are read positionally, so swapping them would mix up the session and console
	 * IDs.
	 */
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		this.isConsole = m.getNextBoolean();
		this.sessionID = m.getNextInt();
		this.consoleID = m.getNextInt();
	}

}
