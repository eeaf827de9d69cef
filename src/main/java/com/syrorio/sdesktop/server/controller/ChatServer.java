package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;

import java.io.IOException;

import valriza.message.Message;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * The session's chat channel: a technician's message goes to the controller, which shows it in the
 * customer's chat window and passes it to every connected technician; broadcastMessage sends a
 * chat message out on this channel.
 */
public class ChatServer<T> extends AbstractServer<T>
{
	private final String host;

	public ChatServer(SDesktopServerInstance<T> i, SDesktopServerController controller, AbstractTransactionReader<T> in, AbstractTransactionWriter<T> out, String host)
	{
		super("ChatServer", in, out, controller, i);
		this.host = host;
		start();
	}

	@Override
	protected void handleMessage(AbstractTypedSerialisableMessage request)
	{
		if (request instanceof SessionChatMessage)
		{
			SessionChatMessage message = (SessionChatMessage) request;
			if (message.hostname == null) message.hostname = host;
			controller.broadcastMessage(message);
		}
		else
			log("[WARNING] Unrecognised chat message " + request.getClass().getSimpleName() + " (type:" + request.getType() + ")");
	}

	/**
	 * Sends a chat message, given in its Message form, to the technician.
	 */
	public void broadcastMessage(Message m) throws IOException
	{
		AbstractTypedSerialisableMessage typed = ServerRequestHandler.deserialise(m);
		if (typed == null) throw new IOException("Unknown chat message type " + m.getType());
		synchronized (this)
		{
			mout.write(typed);
			mout.flush();
		}
	}
}
