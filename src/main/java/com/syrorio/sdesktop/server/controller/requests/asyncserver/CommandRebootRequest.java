/*
 * Carries two flags for a reboot request, safe mode and force, and toMessage writes safemode
 * before force, so loadFromMessage must read them in that same order.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandRebootRequest extends TypedSerialisableMessage
{
	public boolean safemode, force;


	@Override
	public valriza.message.Message toMessage()
	{
		valriza.message.Message m = super.toMessage();
		m.append(safemode);
		m.append(force);
		return m;
	}


	@Override
	public void loadFromMessage(Message m)
	{
		super.loadFromMessage(m);
		safemode = m.getNextBoolean();
		force = m.getNextBoolean();
	}
}
