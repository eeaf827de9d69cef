package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import java.util.ArrayList;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * The PIDs are written one after another with no count in front.
 */
public class CommandTerminateMulti extends TypedSerialisableMessage {


	public ArrayList<String> pids = new ArrayList<String>();

	
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		for(String pid : pids) {
			m.append(pid);
		}
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// Every remaining string is read as a PID, so nothing can be appended after the list.
		while(m.hasNext()) {
			pids.add(m.getNextString());
		}	
	}
}
