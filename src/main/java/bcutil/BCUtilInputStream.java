package bcutil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the frames a {@link BCUtilOutputStream} writes and serves their plaintext. */
public class BCUtilInputStream extends InputStream
{
	private final DataInputStream in;
	private final BCUtil bcu;
	private byte[] frame = new byte[0];
	private int pos = 0;

	public BCUtilInputStream(InputStream in, BCUtil bcu)
	{
		this.in = new DataInputStream(in);
		this.bcu = bcu;
	}

	/** Returns false at the end of the stream. */
	private boolean fill() throws IOException
	{
		while (pos >= frame.length)
		{
			try
			{
				frame = bcu.unwrap(in);
			}
			catch (EOFException x)
			{
				return false;
			}
			pos = 0;
		}
		return true;
	}

	@Override
	public synchronized int read() throws IOException
	{
		if (!fill()) return -1;
		return frame[pos++] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0) return 0;
		if (!fill()) return -1;
		int n = Math.min(len, frame.length - pos);
		System.arraycopy(frame, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public synchronized int available() throws IOException
	{
		return frame.length - pos;
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
