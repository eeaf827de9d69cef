/*
 * Carries one int mode as the only field after the base fields, written and read back as an int.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandSetCaptureMethod extends TypedSerialisableMessage
{
	public int mode;


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(mode);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		mode = m.getNextInt();
	}
}
