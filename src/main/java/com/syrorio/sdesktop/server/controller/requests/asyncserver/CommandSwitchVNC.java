package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Wire layout is type, then doIt, then hostname and port only when doIt is true.
 */
public class CommandSwitchVNC extends TypedSerialisableMessage {

	
	/**
	 * If only the type is present <tt>doIt</tt> == <tt>false</tt>, 
	 * otherwise hostname and port present
	 */
	public boolean doIt;
	public String hostname;
	public String port;
	
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(doIt);
		if(doIt) {
			m.append(hostname);
			m.append(port);
		}
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		// A message holding only the type reads back as doIt false, so an empty body switches off.
		if(m.hasNext()) {
			doIt = m.getNextBoolean();		
			// Hostname and port are read together, so a sender must append both or neither.
			if(m.hasNext()) {
				hostname = m.getNextString();
				port= m.getNextString();
			}
		} else {
			doIt = false;
		}
	}

}
