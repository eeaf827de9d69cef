/*
 * Carries one byte level as the only field after the base fields, read back with getNextByte so it
 * keeps its byte width.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandSetCompressionType extends TypedSerialisableMessage
{
	public byte level;


	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(level);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		level = m.getNextByte();
	}
}
