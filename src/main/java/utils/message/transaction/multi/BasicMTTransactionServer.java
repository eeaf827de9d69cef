package utils.message.transaction.multi;

import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.message.transaction.MessageTransactionListener;
import utils.transaction.multi.AbstractMTTransactionServer;

/**
 * AbstractMTTransactionServer of Messages over a stream pair.
 * Wire forms: transaction {conv, payload}, single message {payload}, error {conv, error, trace}.
 */
public class BasicMTTransactionServer extends AbstractMTTransactionServer<Message>
{
	static final int TYPE_TRANSACTION = -1524849380;
	static final int TYPE_SINGLE = -1289964772;
	static final int TYPE_ERROR = -1173209;

	public BasicMTTransactionServer(String name, InputStream in, OutputStream out, MessageTransactionListener tl,
			int maxThreads, int maxBuffered, boolean discardWhenFull)
	{
		super(name, new MessageReader(in), new MessageWriter(out), tl, maxThreads, maxBuffered, discardWhenFull);
	}

	@Override
	protected Message createErrorMessage(Integer conv, String errorText, String stack)
	{
		Message m = new Message(TYPE_ERROR);
		m.append(conv);
		m.append(errorText);
		m.append(stack);
		return m;
	}

	@Override
	protected Message createWrapMessage(Integer conv, Message resp)
	{
		Message m = new Message(TYPE_TRANSACTION);
		m.append(conv);
		m.append(resp);
		return m;
	}

	@Override
	public int getType(Message m)
	{
		return m.getType();
	}

	@Override
	public int getConversation(Message m)
	{
		return m.getAsInt(0);
	}

	@Override
	public Message getPayload(Message m)
	{
		if (m.getType() == TYPE_SINGLE) return m.getAsMessage(0);
		return m.getAsMessage(1);
	}
}
