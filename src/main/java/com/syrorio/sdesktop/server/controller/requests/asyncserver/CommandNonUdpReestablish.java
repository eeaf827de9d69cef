/*
 * Carries an id and a type number as a typed message, appending both after the base fields and
 * reading them back in the same order.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandNonUdpReestablish extends TypedSerialisableMessage
{
	public long id;
	public int thisType;


	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(id);
		m.append(thisType);
		return m;
	}


	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		id = m.getNextLong();
		thisType = m.getNextInt();
	}
}
