package utils.message;

import java.io.IOException;
import java.io.OutputStream;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * Writes Messages to a stream in MessageUtils' wire format; write flushes after each message.
 */
public class MessageWriter implements AbstractTransactionWriter<Message>, MessageWriterInterface
{
	final OutputStream out;

	public MessageWriter(OutputStream out)
	{
		this.out = out;
	}

	@Override
	public void write(AbstractSerialisableMessage m) throws IOException
	{
		write(m.toMessage());
	}

	@Override
	public synchronized void write(Message m) throws IOException
	{
		MessageUtils.writeMessage(out, m);
		out.flush();
	}

	/**
	 * Writes a message already encoded by MessageUtils.messageToBytes.
	 */
	public synchronized void write(byte[] encodedMessage) throws IOException
	{
		out.write(encodedMessage);
		out.flush();
	}

	@Override
	public synchronized void writeNoFlush(Message m) throws IOException
	{
		MessageUtils.writeMessage(out, m);
	}

	@Override
	public synchronized void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}
}
