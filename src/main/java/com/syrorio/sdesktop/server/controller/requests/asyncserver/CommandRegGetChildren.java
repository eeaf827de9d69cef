/*
 * Asks for the children of one parent key by sending just its name as a single string field after
 * the base fields.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRegGetChildren extends TypedSerialisableMessage
{
	public String parentKeyName;

	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(parentKeyName);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		parentKeyName = m.getNextString();
	}
}
