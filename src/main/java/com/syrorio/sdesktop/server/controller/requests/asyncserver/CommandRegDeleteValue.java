/*
 * Holds a key, a value name and an optional success flag, with the flag written first and only
 * when non-null, followed by the key and the value name.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRegDeleteValue extends TypedSerialisableMessage
{
	public String key;
	public String valueName;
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
		m.append(valueName);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		// Three fields mean the flag is present; with two, success stays null.
		if (m.length() == 3)
		{
			success = m.getNextBoolean();
		}
		key = m.getNextString();
		valueName = m.getNextString();
	}
}
