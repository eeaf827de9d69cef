package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * Applies the tool settings (background, Aero, screen blanking, ...) a session asks for before
 * its servers start; they are the same switches AsyncServer applies during the session.
 */
public class ToolServer
{
	private final boolean sdemoConnection;
	private SDesktopServerInstance<?> instance;

	public ToolServer(boolean sdemoConnection)
	{
		this.sdemoConnection = sdemoConnection;
	}

	public void setServerInstance(SDesktopServerInstance<?> instance)
	{
		this.instance = instance;
	}

	/**
	 * A simple demo session changes nothing on the machine.
	 */
	public void processToolMessage(Message toolMessage, boolean fromTechnician)
	{
		if (sdemoConnection)
		{
			System.out.println("[ToolServer] Demo session, ignoring tool " + toolMessage.getType());
			return;
		}
		AbstractTypedSerialisableMessage tool = ServerRequestHandler.deserialise(toolMessage);
		if (tool == null) return;
		System.out.println("[ToolServer] Applying " + tool.getClass().getSimpleName() + (fromTechnician ? " from technician" : "") + (instance != null ? " for " + instance : ""));
		if (!AsyncServer.applySetting(tool))
			System.out.println("[ToolServer] [WARNING] Not a tool setting: " + tool.getClass().getSimpleName());
	}
}
