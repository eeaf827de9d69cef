/*
 * Answers a children query with a success flag, the parent key name and two string arrays. Each
 * array goes out as a count followed by that many strings, so the reader sizes the array from the
 * count and then fills it in order.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRegGetChildrenResponse extends TypedSerialisableMessage
{
	public boolean success;
	public String parentKeyName;
	public String[] keys, values;



	public CommandRegGetChildrenResponse()
	{

	}

	public CommandRegGetChildrenResponse(int type, String parentKeyName)
	{
		super(type);
		this.parentKeyName = parentKeyName;
	}

	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(success);
		m.append(parentKeyName);
		// A null array is sent as count 0, so it comes back as an empty array rather than null,
		// for example keys null then reads as keys of length 0.
		if (keys == null)
		{
			m.append(0);
		}
		else
		{
			m.append(keys.length);
			for (String key : keys)
			{
				m.append(key);
			}
		}
		if (values == null)
		{
			m.append(0);
		}
		else
		{
			m.append(values.length);
			for (String value : values)
			{
				m.append(value);
			}
		}
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		success = m.getNextBoolean();
		parentKeyName = m.getNextString();
		int keyLength = m.getNextInt();
		keys = new String[keyLength];
		for (int i = 0; i < keyLength; i++)
		{
			keys[i] = m.getNextString();
		}
		int valueLength = m.getNextInt();
		values = new String[valueLength];
		for (int i = 0; i < valueLength; i++)
		{
			values[i] = m.getNextString();
		}
	}
}
