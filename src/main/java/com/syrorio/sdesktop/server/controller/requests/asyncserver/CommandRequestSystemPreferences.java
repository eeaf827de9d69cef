/*
 * Carries one flag, requestAccessibility, as the only field after the base fields, written and
 * read as a boolean.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRequestSystemPreferences extends TypedSerialisableMessage
{
	public boolean requestAccessibility;


	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(requestAccessibility);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		requestAccessibility = m.getNextBoolean();
	}
}
