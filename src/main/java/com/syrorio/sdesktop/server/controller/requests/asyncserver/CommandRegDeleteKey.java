/*
 * Holds a key name and an optional success flag, written as flag then key, with the flag left out
 * while it is null.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRegDeleteKey extends TypedSerialisableMessage
{
	public String key;
	public Boolean success;


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		if (success != null)
		{
			m.append(success);
		}
		m.append(key);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		// A length of 2 is read as flag plus key; otherwise success stays null.
		if (m.length() == 2)
		{
			success = m.getNextBoolean();
		}
		key = m.getNextString();
	}
}
