/*
 * Reports status for one toolbox run: the run id as a long, then the status as a nested message,
 * read back in that order through ToolBoxStatus.fromMessage.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.shelp.common.toolbox.ToolBoxStatus;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRunToolboxItemStatus extends TypedSerialisableMessage
{
	long runID;
	ToolBoxStatus status;


	public CommandRunToolboxItemStatus() { }

	public CommandRunToolboxItemStatus(int type, long runID, ToolBoxStatus status)
	{
		super(type);

		this.runID = runID;
		this.status = status;
	}



	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(runID);
		// The status becomes a nested message so that it stays one field after the run id.
		m.append(status.toMessage());
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		runID = m.getNextLong();
		status = ToolBoxStatus.fromMessage(m.getNextMessage());
	}
}
