/*
 * Collects services through addService and writes each one as its own nested message after the
 * base fields, in insertion order and with no count in front.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import com.syrorio.shelp.common.types.diagnostics.Service;

import java.util.ArrayList;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandServicesResponse extends TypedSerialisableMessage
{
	/**
	 * Starts empty, so a response with no services writes only the base fields.
	 */
	ArrayList<Service> services = new ArrayList<Service>();


	public CommandServicesResponse() { }

	public CommandServicesResponse(int type)
	{
		super(type);
	}


	public void addService(Service service)
	{
		services.add(service);
	}


	@Override
	public Message toMessage()
	{
		Message m = super.toMessage();
		for (Service service : services)
		{
			m.append(service.toMessage());
		}
		return m;
	}
}
