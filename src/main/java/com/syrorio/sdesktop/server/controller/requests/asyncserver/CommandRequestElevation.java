/*
 * Carries a username and password as two string fields after the base fields, username first, so
 * any change to the order on one side must be matched on the other.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRequestElevation extends TypedSerialisableMessage
{
	public String username, password;


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(username);
		m.append(password);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		username = m.getNextString();
		password = m.getNextString();
	}
}
