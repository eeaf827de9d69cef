/*
 * Carries one int level as the only field after the base fields, written and read back as an int.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandSetCompression extends TypedSerialisableMessage
{
	public int level;

	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(level);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		level = m.getNextInt();
	}
}
