package bcutil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Sends each write as {@link BCUtil#wrap} frames straight away, as the streams beneath (a NodeLink's
 * among them) carry data without a flush; flush only flushes the stream beneath.
 */
public class BCUtilOutputStream extends OutputStream
{
	static final int MAX_FRAME = 65536;

	private final DataOutputStream out;
	private final BCUtil bcu;

	public BCUtilOutputStream(OutputStream out, BCUtil bcu)
	{
		this.out = new DataOutputStream(out);
		this.bcu = bcu;
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		bcu.wrap(new byte[] { (byte) b }, 1, out);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			int n = Math.min(len, MAX_FRAME);
			bcu.wrap(off == 0 ? b : Arrays.copyOfRange(b, off, off + n), n, out);
			off += n;
			len -= n;
		}
	}

	@Override
	public synchronized void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public synchronized void close() throws IOException
	{
		try
		{
			flush();
		}
		finally
		{
			out.close();
		}
	}
}
