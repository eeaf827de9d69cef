package com.syrorio.sdesktop.server.controller;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import valriza.message.Message;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * One session channel as a server sees it: what the technician sends is read by the server, what
 * the server writes is collected for the test.
 */
class SessionChannel implements AbstractTransactionReader<Message>, AbstractTransactionWriter<Message>
{
	private static final Message CLOSED = new Message(0);
	private final LinkedBlockingQueue<Message> toServer = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<Message> fromServer = new LinkedBlockingQueue<>();

	/** The technician sends a request. */
	void send(AbstractSerialisableMessage m)
	{
		toServer.add(m.toMessage());
	}

	/** The next message the server wrote, or null after timeoutMs. */
	Message next(long timeoutMs) throws InterruptedException
	{
		return fromServer.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public Message read() throws IOException
	{
		try
		{
			Message m = toServer.take();
			if (m == CLOSED) throw new EOFException();
			return m;
		}
		catch (InterruptedException x)
		{
			throw new IOException(x);
		}
	}

	@Override
	public long getLastReadLength()
	{
		return 0;
	}

	@Override
	public void close()
	{
		toServer.add(CLOSED);
	}

	@Override
	public void write(AbstractSerialisableMessage out)
	{
		fromServer.add(out.toMessage());
	}

	@Override
	public void write(Message m)
	{
		fromServer.add(m);
	}

	@Override
	public void flush()
	{
	}
}
