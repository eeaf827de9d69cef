package bcutil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers what is written and sends it as one {@link BCUtil#wrap} frame on each flush, or when the
 * buffer fills.
 */
public class BCUtilOutputStream extends OutputStream
{
	static final int MAX_FRAME = 65536;

	private final DataOutputStream out;
	private final BCUtil bcu;
	private final byte[] buf = new byte[MAX_FRAME];
	private int count = 0;

	public BCUtilOutputStream(OutputStream out, BCUtil bcu)
	{
		this.out = new DataOutputStream(out);
		this.bcu = bcu;
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		if (count == buf.length) sendFrame();
		buf[count++] = (byte) b;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (count == buf.length) sendFrame();
			int n = Math.min(len, buf.length - count);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	private void sendFrame() throws IOException
	{
		if (count == 0) return;
		bcu.wrap(buf, count, out);
		count = 0;
	}

	@Override
	public synchronized void flush() throws IOException
	{
		sendFrame();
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
