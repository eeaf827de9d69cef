package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.google.gson.JsonElement;

import java.io.IOException;

import valriza.message.Message;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

/**
 * Base of the session servers: a thread that reads its channel, turns each message (a Message or
 * a JsonElement) into its typed request and hands it to handleMessage until the server dies or
 * the channel breaks. The server is then cleaned up, and a broken channel tells the instance it
 * died; a ServerDisabledException ends the server quietly and leaves the session running.
 */
public abstract class AbstractServer<T> extends Thread
{
	protected AbstractTransactionReader<T> min;
	protected AbstractTransactionWriter<T> mout;
	protected SDesktopServerController controller;
	protected SDesktopServerInstance<T> instance;

	/**
	 * The raw message being handled, for logs.
	 */
	protected T lastMessage;

	private volatile boolean dead = false;

	public AbstractServer(String name)
	{
		super(name);
		setDaemon(true);
	}

	public AbstractServer(String name, AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout, SDesktopServerController controller, SDesktopServerInstance<T> instance)
	{
		this(name);
		init(min, mout, controller, instance);
	}

	protected void init(AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout, SDesktopServerController controller, SDesktopServerInstance<T> instance)
	{
		this.min = min;
		this.mout = mout;
		this.controller = controller;
		this.instance = instance;
	}

	@Override
	public void run()
	{
		boolean broken = false;
		try
		{
			runServer();
		}
		catch (ServerDisabledException x)
		{
			log("Disabled");
			return;
		}
		catch (Throwable t)
		{
			broken = !dead;
			if (broken) CentralDebugging.logServerTerminationException(t, getName(), lastMessage);
		}

		dead = true;
		// The instance hears of it first: a server's cleanup may take the instance down (InputServer
		// restores the settings and drops the controller), after which the controller is never told.
		if (broken && instance != null)
		{
			try
			{
				instance.died();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		try
		{
			cleanup();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Reads, deserialises and handles messages until the server dies; an unknown message type is
	 * logged and skipped.
	 */
	protected void runServer() throws Exception
	{
		while (!isDead())
		{
			lastMessage = min.read();
			if (lastMessage == null) throw new IOException("End of stream");
			AbstractTypedSerialisableMessage request = deserialise(lastMessage);
			if (request == null)
			{
				log("[WARNING] Unable to read message " + lastMessage);
				continue;
			}
			handleMessage(request);
		}
	}

	protected AbstractTypedSerialisableMessage deserialise(T m)
	{
		if (m instanceof Message) return ServerRequestHandler.deserialise((Message) m);
		if (m instanceof JsonElement) return ServerRequestHandler.deserialise((JsonElement) m);
		if (m instanceof AbstractTypedSerialisableMessage) return (AbstractTypedSerialisableMessage) m;
		return null;
	}

	protected abstract void handleMessage(AbstractTypedSerialisableMessage request) throws IOException;

	/**
	 * Runs once when the server ends (not after a ServerDisabledException).
	 */
	protected void cleanup()
	{
	}

	/**
	 * Puts back whatever this server changed on the machine; lastConnectionAlive is true when no
	 * other connection remains.
	 */
	public void restoreSettings(boolean lastConnectionAlive)
	{
	}

	public void die()
	{
		dead = true;
		interrupt();
	}

	public boolean isDead()
	{
		return dead;
	}

	protected void log(String msg)
	{
		System.out.println("[" + getName() + "] " + msg);
	}
}
