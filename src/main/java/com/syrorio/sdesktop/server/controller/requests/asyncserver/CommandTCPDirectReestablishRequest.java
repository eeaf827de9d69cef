package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Hosts travel as a nested Message, so the receiver parses it separately.
 */
public class CommandTCPDirectReestablishRequest extends TypedSerialisableMessage {

	public Message hosts;
	public int remotePort;
	
	public CommandTCPDirectReestablishRequest() {}
	
	public CommandTCPDirectReestablishRequest(int type, Message hosts, int remotePort) {
		super(type);
		this.hosts = hosts;
		this.remotePort = remotePort;
	}

	/**
	 * The port follows the nested hosts message; both methods keep this order.
	 */
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(hosts);
		m.append(remotePort);
		return m;
	}
	
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		hosts = m.getNextMessage();
		remotePort = m.getNextInt();
	}
}
