package utils.message;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.transaction.AbstractTransactionReader;

/**
 * Reads Messages from a stream in MessageUtils' wire format, one per read.
 */
public class MessageReader implements AbstractTransactionReader<Message>
{
	final CountingInputStream in;
	long lastReadLength = 0;

	public MessageReader(InputStream in)
	{
		this.in = new CountingInputStream(in);
	}

	@Override
	public long getLastReadLength()
	{
		return lastReadLength;
	}

	@Override
	public synchronized Message read() throws IOException
	{
		in.count = 0;
		Message m = MessageUtils.readMessage(in);
		lastReadLength = in.count;
		return m;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	static class CountingInputStream extends FilterInputStream
	{
		long count;

		CountingInputStream(InputStream in)
		{
			super(in);
		}

		@Override
		public int read() throws IOException
		{
			int b = super.read();
			if (b >= 0) count++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int n = super.read(b, off, len);
			if (n > 0) count += n;
			return n;
		}
	}
}
