/*
 * Carries one fast flag, which on read is taken only when a field remains, so a message without it
 * leaves fast false.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandSendStats extends TypedSerialisableMessage
{
	public boolean fast;


	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(fast);
		return m;
	}


	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		if (m.hasNext())
		{
			fast = m.getNextBoolean();
		}
	}
}
