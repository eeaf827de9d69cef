/*
 * Returns a process result in a typed message, with ProcessResultMessage converting the result to
 * and from a nested message, which is the only field after the base fields.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.sdesktop.util.ProcessResultMessage;

import valriza.message.Message;

import dortanix.logging.ProcessResult;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRequestElevationResponse extends TypedSerialisableMessage
{
	public ProcessResult result;


	public CommandRequestElevationResponse() { }

	public CommandRequestElevationResponse(int type, ProcessResult result)
	{
		super(type);
		this.result = result;
	}


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(ProcessResultMessage.toMessage(this.result));
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		// Reads the nested message appended by toMessage and converts it back.
		this.result = ProcessResultMessage.fromMessage(m.getNextMessage());
	}
}
