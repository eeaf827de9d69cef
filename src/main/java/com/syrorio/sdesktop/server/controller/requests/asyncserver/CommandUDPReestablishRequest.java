package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Layout: direct, allowPortScan, maxMeasuredRate, in this fixed order.
 */
public class CommandUDPReestablishRequest extends TypedSerialisableMessage {

	public boolean direct;
	public boolean allowPortScan;
	public int maxMeasuredRate;
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(direct);
		m.append(this.allowPortScan);
		m.append(this.maxMeasuredRate);
		return m;
	}
	
	/**
	 * Reads the fields in the same order toMessage writes them; reordering either side breaks
	 * decoding.
	 */
	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		direct = m.getNextBoolean();
		allowPortScan = m.getNextBoolean();
		maxMeasuredRate = m.getNextInt();
	}
}
