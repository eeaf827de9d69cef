/*
 * Terminal input message carrying bytes for one terminal. Only the data array is serialised;
 * dataString is a second text source that getData turns into UTF-8 bytes when data is null.
 */
package com.syrorio.sdesktop.server.controller.requests.terminal;

import java.nio.charset.StandardCharsets;

import valriza.message.Message;

import dortanix.proguard.KeepMethod;

public class TerminalCommand extends AbstractTerminalMessage {

	public byte[] data;
	/**
	 * Neither toMessage writes this nor loadFromMessage fills it, so it never survives a round
	 * trip.
	 */
	public String dataString;
	@KeepMethod
	public TerminalCommand(){}

	@KeepMethod
	public TerminalCommand(int type, int terminalNumber, byte[] data) {
		super(type, terminalNumber);
		this.data = data;
	}

	public Message toMessage() {
		Message message = super.toMessage();
		
		message.append(data);
		
		return message;
	}
	
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		
		data = m.getNextByteArray();
	}
	
	public String toString() {
		if (data!=null) {
			return "(TerminalCommand-"+terminalNumber+") "+data.length+" bytes";	
		} else {
			if (dataString!=null) {
				return "(TerminalCommand-"+terminalNumber+") "+dataString.length()+" characters";				
			} else {
				return "(TerminalCommand-"+terminalNumber+") (no data)";
			}
		}

		
	}
	
	public byte[] getData() {

		// data takes precedence when both are set; null is returned only when neither is set.
		if (data!=null) return data;
		if (dataString!=null) return dataString.getBytes(StandardCharsets.UTF_8);
		return null;
	}
}
