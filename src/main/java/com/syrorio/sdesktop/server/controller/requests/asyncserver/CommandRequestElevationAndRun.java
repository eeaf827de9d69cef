/*
 * Wraps another typed message to be run with raised rights, together with an optional prompt flag
 * and credentials. The inner command travels as a nested message and is rebuilt through
 * ServerRequestHandler.deserialise, so its own type decides which class comes back.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.sdesktop.server.controller.requests.AbstractTypedSerialisableMessageFactory;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.google.gson.annotations.JsonAdapter;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRequestElevationAndRun extends TypedSerialisableMessage
{
	/**
	 * Tells Gson to handle this abstract-typed field through the given adapter factory.
	 */
	@JsonAdapter(AbstractTypedSerialisableMessageFactory.class)
	public AbstractTypedSerialisableMessage command;
	public Boolean mustPrompt;
	public String username;
	public String password;


	public CommandRequestElevationAndRun() { }

	public CommandRequestElevationAndRun(int type, AbstractTypedSerialisableMessage command)
	{
		super(type);

		this.command = command;
	}


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		if (command != null)
		{
			m.append(command.toMessage());
		}
		// The prompt flag, username and password are written as one block only when mustPrompt is
		// set, and the reader uses hasNext to find out whether that block is there.
		if (this.mustPrompt != null)
		{
			m.append(this.mustPrompt);
			m.append(this.username);
			m.append(this.password);
		}
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		this.command = ServerRequestHandler.deserialise(m.getNextMessage());
		if (m.hasNext())
		{
			this.mustPrompt = m.getNextBoolean();
			this.username = m.getNextString();
			this.password = m.getNextString();
		}
	}


	public boolean hasCredentials()
	{
		return this.mustPrompt != null;
	}
}
