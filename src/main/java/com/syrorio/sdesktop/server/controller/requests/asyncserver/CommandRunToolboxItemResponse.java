/*
 * Carries a toolbox result whose own message becomes the whole outgoing message, with only its
 * type overwritten by this response's type.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.shelp.common.toolbox.ToolBoxResult;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRunToolboxItemResponse extends TypedSerialisableMessage
{
	ToolBoxResult result;


	public CommandRunToolboxItemResponse() { }

	public CommandRunToolboxItemResponse(int type, ToolBoxResult result)
	{
		super(type);

		this.result = result;
	}



	@Override
	public valriza.message.Message toMessage()
	{
		// No base fields are written here, and setType stamps this response's type onto the
		// result's message.
		valriza.message.Message m = result.toMessage();
		m.setType(this.getType());
		return m;
	}


	@Override
	public void loadFromMessage(valriza.message.Message m)
	{
		super.loadFromMessage(m);
		result = ToolBoxResult.fromMessage(m);
	}
}
