/*
 * Carries one string of simulation data as the only field after the base fields.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandSimulation extends TypedSerialisableMessage
{
	public String simulationData;


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		m.append(simulationData);
		return m;
	}


	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		simulationData = m.getNextString();
	}
}
