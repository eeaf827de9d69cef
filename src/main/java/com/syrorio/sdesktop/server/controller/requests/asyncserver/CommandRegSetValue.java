/*
 * Holds a key with one value's name, data and type as four strings, plus an optional success flag
 * that is written ahead of them only when it is set.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRegSetValue extends TypedSerialisableMessage
{
	public String key;
	public String valueName, valueValue, valueType;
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
		m.append(valueValue);
		m.append(valueType);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);

		// Five fields mean the flag precedes the four strings; with four, success stays null.
		if (m.length() == 5)
		{
			success = m.getNextBoolean();
		}

		key = m.getNextString();
		valueName = m.getNextString();
		valueValue = m.getNextString();
		valueType = m.getNextString();
	}
}
