package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Three strings follow the type field in the order name, cmd, result.
 */
public class CommandSysinfoResponse extends TypedSerialisableMessage {

	public String name;
	public String cmd;
	public String result;
	
	public CommandSysinfoResponse() { }
	
	public CommandSysinfoResponse(int type, String name, String cmd, String result) {
		super(type);
		this.name = name;
		this.cmd = cmd;
		this.result = result;
	}
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(name);
		m.append(cmd);
		m.append(result);
		return m;
	}
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		name = m.getNextString();
		cmd = m.getNextString();
		result = m.getNextString();
	}

}
