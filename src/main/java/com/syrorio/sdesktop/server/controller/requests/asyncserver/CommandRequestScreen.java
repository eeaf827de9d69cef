/*
 * Carries one int, requestedScreen, as the only field after the base fields, written and read as
 * an int.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRequestScreen extends TypedSerialisableMessage
{
	public int requestedScreen;


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(requestedScreen);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		requestedScreen = m.getNextInt();
	}
}
