/*
 * Asks for a toolbox item to be run under a run id, with the id going first as a long and the item
 * following as a nested message.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRunToolboxItem extends TypedSerialisableMessage
{
	public long runID;
	public ToolBoxItem toolBoxItem;


	@Override
	public valriza.message.Message toMessage()
	{
		valriza.message.Message m = super.toMessage();
		m.append(runID);
		m.append(toolBoxItem.toMessage());
		return m;
	}


	@Override
	public void loadFromMessage(valriza.message.Message m)
	{
		super.loadFromMessage(m);
		runID = m.getNextLong();
		// A fresh item is created and filled in place from the nested message.
		toolBoxItem = new ToolBoxItem();
		toolBoxItem.fromMessage(m.getNextMessage());
	}
}
