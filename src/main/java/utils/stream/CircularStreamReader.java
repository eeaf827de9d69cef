/*
 * The constructor starts a daemon thread that keeps reading the input stream in chunks of up to 50
 * KB. It appends each chunk to a fixed-size circular byte buffer and, if a ByteFeed was given,
 * passes the chunk to it as well. popAll drains whatever is buffered at that moment. Both sides
 * lock on bufferStream, so a drain never sees half of a chunk. die sets a flag and closes the
 * input stream.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;

import valriza.progtools.buffers.CircularByteBuffer;
import valriza.progtools.buffers.CircularByteBufferOutputStream;

public class CircularStreamReader extends Thread
{
	private final CircularByteBufferOutputStream bufferStream;
	private final CircularByteBuffer buffer;
	private final InputStream in;
	private boolean die = false;
	private final ByteFeed feed;

	public CircularStreamReader(InputStream in, int sizeInBytes)
	{
		this(in, sizeInBytes, null);
	}

	public CircularStreamReader(InputStream in, int sizeInBytes, ByteFeed feed)
	{
		super("CircularStreamReader");
		this.feed = feed;
		this.in = in;
		buffer = new CircularByteBuffer(sizeInBytes, false, false);
		bufferStream = new CircularByteBufferOutputStream(buffer);
		setDaemon(true);
		start();
	}

	public byte[] popAll()
	{
		synchronized (bufferStream)
		{
			byte[] result;
			int size = buffer.size();
			if (size == 0)
			{
				return new byte[0];
			}
			result = new byte[size];
			try
			{
				buffer.pop(result);
			}
			catch (IOException ignored)
			{
			}
			return result;
		}
	}

	public void run()
	{
		try
		{
			int n = 0;
			byte[] buf = new byte[1024 * 50];
			// The loop ends at end of stream (-1), once die is set, or on the first IOException,
			// which is ignored.
			while (!die && n != -1)
			{
				n = in.read(buf, 0, buf.length);
				if (n > 0)
				{
					synchronized (bufferStream)
					{
						bufferStream.write(buf, 0, n);
						if (feed != null)
						{
							feed.feed(buf, 0, n);
						}
					}
				}
			}
		}
		catch (IOException ignored)
		{
		}
	}

	public void die()
	{
		die = true;
		try
		{
			in.close();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public interface ByteFeed
	{
		void feed(byte[] data, int offset, int length);
	}
}
