/*
 * Keeps a recent tail of everything printed to standard output and error in memory.
 * injectIntoStdout swaps System.out and System.err for streams backed by a MultiPrinter, which
 * timestamps each line and sends it both to the original console and to a new FixedByteBuffer held
 * in INSTANCE. Writes go into the current block. When that block passes minSizeBytes it becomes
 * the stored block and the older one is emptied for reuse, so getContents and writeContentsTo
 * return the last one or two blocks, oldest first.
 */
package utils.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import valriza.progtools.CheapTimingProvider;
import valriza.stream.OpenByteArrayOutputStream;

public class FixedByteBuffer
		extends
			OutputStream
{

	public static PrintStream origOut;
	public static PrintStream origErr;

	public static FixedByteBuffer INSTANCE = null;

	public static boolean includeThreadGroup = false;

	private static String stackTrigger = null;

	MultiPrinter mp;

	public static void setStacktraceTrigger(String trigger)
	{
		stackTrigger = trigger;
	}

	public static boolean isInjected()
	{
		return INSTANCE != null;
	}

	public static boolean isProvidingPrintoutTiming()
	{
		return isInjected();
	}

	/**
	 * Does nothing before injection; any exception from the MultiPrinter is printed rather than
	 * thrown.
	 */
	public static void setCheapTimingProvider(CheapTimingProvider provider)
	{
		try
		{
			if (INSTANCE == null)
			{
				return;
			}
			if (INSTANCE.mp == null)
			{
				return;
			}
			INSTANCE.mp.setCheapTimingProvider(provider);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	public static void injectIntoStdout()
	{

		// The original streams are captured only on the first injection, so a later call still
		// prints to the real console and not to the MultiPrinter an earlier call installed.
		if (INSTANCE == null)
		{
			origOut = System.out;
			origErr = System.err;
		}

		origOut.println("[StdoutHandling] FixedByteBuffer injection request");
		PrintStream consoleOut = origOut;

		INSTANCE = new FixedByteBuffer();
		PrintStream bufferedOut = new PrintStream(INSTANCE);
		MultiPrinter mp = new MultiPrinter();
		mp.setShowDiffs(true);
		mp.includeThreadGroup(includeThreadGroup);
		INSTANCE.mp = mp;
		mp.addDateStream(consoleOut);
		mp.addDateStream(bufferedOut);
		System.setOut(new PrintStream(mp));
		System.setErr(new PrintStream(mp));
		origOut.println("[LogTracking] Log tracking set up");
	}

	final Object LOCK = new Object();

	int minSizeBytes;

	public FixedByteBuffer()
	{
		minSizeBytes = 200000;
	}

	OpenByteArrayOutputStream stored = new OpenByteArrayOutputStream();
	OpenByteArrayOutputStream cur = new OpenByteArrayOutputStream();

	/**
	 * Locked, so this never runs at the same time as a write or a swap.
	 */
	public String getContents()
	{
		synchronized (LOCK)
		{
			return new String(stored.getByteArray(), 0, stored.size(), Charset.defaultCharset())
					+ new String(cur.getByteArray(), 0, cur.size(), Charset.defaultCharset());
		}
	}

	public void writeContentsTo(OutputStream out) throws IOException
	{
		synchronized (LOCK)
		{
			out.write(stored.getByteArray(), 0, stored.size());
			out.write(cur.getByteArray(), 0, cur.size());
		}
	}

	@Override
	public void write(int b)
	{
		synchronized (LOCK)
		{
			cur.write(b);
			switchIfNecessary();
		}
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		synchronized (LOCK)
		{
			cur.write(b);
			switchIfNecessary();
		}
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		synchronized (LOCK)
		{
			cur.write(b, off, len);
			switchIfNecessary();
		}
	}

	private void switchIfNecessary()
	{
		// A swap happens only after a write leaves cur above 200,000 bytes; the previous stored
		// block's contents are discarded then.
		if (cur.size() > minSizeBytes)
		{
			OpenByteArrayOutputStream tmp = stored;
			// A stored block over 250,000 bytes (1.25 × 200,000), which one large write can
			// produce, is replaced with a new stream rather than reset and reused as the next
			// current block.
			if (tmp.size() > minSizeBytes * 1.25)
			{
				tmp = new OpenByteArrayOutputStream();
			}
			else
			{
				tmp.reset();
			}
			stored = cur;
			cur = tmp;
		}
	}

}
