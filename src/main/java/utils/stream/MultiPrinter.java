/*
 * Copies every write to two lists of PrintStreams. Through streams get the bytes unchanged. Date
 * streams get them with a prefix at each line start: a timestamp, optionally the thread group, and
 * optionally the milliseconds since the previous prefix. Each write builds its prefixed copy in
 * oot, sends it to every date stream and clears oot, and a trailing newline makes the next write
 * begin with a prefix. After the stepping text appears in a write, writePrefix blocks until
 * endStepping. All writing is serialised on LOCK.
 */
package utils.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valriza.progtools.CheapTimingProvider;
import valriza.stream.OpenByteArrayOutputStream;

public class MultiPrinter
		extends
			OutputStream
		implements
			CheapTimingProvider
{

	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss.SSS:");

	private final Object LOCK = new Object();

	private boolean showDiffs = false;

	private OpenByteArrayOutputStream oot = new OpenByteArrayOutputStream();

	private long previous = getMillis();

	private boolean prefixOnFirst = true;

	private String STEP_AFTER = "";
	private Object STEP;
	private boolean amStepping = false;

	private final ArrayList<PrintStream> streams = new ArrayList<PrintStream>();
	private final ArrayList<PrintStream> dateStreams = new ArrayList<PrintStream>();

	private CheapTimingProvider provider;

	private boolean includeThreadGroup = false;

	private long simulatedTimeOffset = 0;

	public MultiPrinter()
	{}

	public void setShowDiffs(boolean b)
	{
		showDiffs = b;
	}

	public void includeThreadGroup(boolean b)
	{
		includeThreadGroup = b;
	}

	public void setCheapTimingProvider(CheapTimingProvider provider)
	{
		this.provider = provider;
	}

	public void addDateStream(PrintStream pp)
	{
		synchronized (LOCK)
		{
			// A stream already in either list is ignored, so it cannot get both plain and prefixed
			// copies or doubled output.
			if (!dateStreams.contains(pp) && !streams.contains(pp))
			{
				dateStreams.add(pp);
			}
		}
	}

	public void addThroughStream(PrintStream pp)
	{
		synchronized (LOCK)
		{
			if (!dateStreams.contains(pp) && !streams.contains(pp))
			{
				streams.add(pp);
			}
		}
	}

	private byte[] getDateBytes()
	{
		return getCheapTime().getBytes();
	}

	final byte[] one = new byte[1];

	@Override
	public void write(int b)
			throws IOException
	{
		synchronized (LOCK)
		{
			// The shared one-byte array is filled under LOCK, and write(byte[], int, int) takes
			// the same lock again, which Java monitors allow.
			one[0] = (byte) b;
			write(one, 0, 1);
		}
	}

	@Override
	public void write(byte[] b)
			throws IOException
	{
		// This calls OutputStream's own implementation, which hands each byte to write(int), so
		// every byte makes its own pass through the prefix and stepping logic.
		super.write(b, 0, b.length);
	}

	public long getMillis()
	{
		// Only differences between calls are used, for the showDiffs delta; the result always lies
		// between 80,000,000 and 89,999,999.
		return System.currentTimeMillis() % 10000000 + 80000000;
	}

	/**
	 * Returns the new STEP object. Writes are not held yet, because amStepping stays false until a
	 * written range contains stepAfterText.
	 */
	public Object useStepping(String stepAfterText)
	{
		amStepping = false;
		STEP_AFTER = stepAfterText;
		STEP = new Object();
		return STEP;
	}

	/**
	 * Wakes every writer waiting in writePrefix and clears STEP so later prefixes no longer block;
	 * STEP must be non-null, so call useStepping first.
	 */
	public void endStepping()
	{
		synchronized (STEP)
		{
			STEP.notifyAll();
			STEP = null;
		}
	}

	private void writePrefix(OutputStream oot)
			throws IOException
	{

		if (STEP != null)
		{

			try
			{
				if (amStepping)
				{
					synchronized (STEP)
					{
						// Event-queue threads wait at most 500 ms per prefix, so a GUI thread is
						// slowed rather than held until endStepping.
						if (Thread.currentThread().getName().contains("AWT-EventQueue"))
						{
							STEP.wait(500);
						}
						else
						{
							STEP.wait();
						}
					}
				}
			}
			catch (Exception x)
			{}

		}

		synchronized (LOCK)
		{

			// add date and space
			oot.write(getDateBytes());
			oot.write(' ');

			if (includeThreadGroup)
			{
				oot.write('/');
				oot.write(Thread.currentThread().getThreadGroup().getName().getBytes());
				oot.write('/');
				oot.write(' ');
			}

			if (showDiffs)
			{
				long now = getMillis();
				oot.write("(+".getBytes());
				long delta = now - previous;
				String s = delta + "";
				// Pads the delta to five characters, so 42 prints as "(+   42) ".
				for (int x = 0; x < (5 - s.length()); x++)
				{
					oot.write(' ');
				}
				oot.write(s.getBytes());
				oot.write(')');
				oot.write(' ');
				previous = now;
			}
		}
	}

	@Override
	public void write(byte[] b, int off, int len)
			throws IOException
	{

		synchronized (LOCK)
		{

			boolean flushAll = false;

			// A prefix owed by an earlier write that ended on a newline is written now, so a
			// line's timestamp is taken when its first byte arrives.
			if (prefixOnFirst)
			{
				writePrefix(oot);
				prefixOnFirst = false;
			}

			if (STEP != null)
			{

				if (!amStepping)
				{
					// Decodes only the bytes from off to off + len, so the match comes from the
					// written range.
					String test = new String(b, off, len, StandardCharsets.UTF_8);
					if (test.contains(STEP_AFTER))
					{
						amStepping = true;
					}
				}
			}

			for (int i = off; i < off + len; i++)
			{
				oot.write(b, i, 1);
				if (b[i] == '\n')
				{
					// end of the line, just flush it
					flushAll = true;
					// A newline at the very end defers the next prefix to the next write, and one
					// mid-range gets the following prefix at once. Example: "a\nb\n" yields
					// prefix, a, newline, prefix, b, newline, with the third prefix deferred.
					if (i == off + len - 1)
					{
						prefixOnFirst = true;
					}
					else
					{
						writePrefix(oot);
					}
				}
			}

			// write in string-specific things
			for (final PrintStream pp : streams)
			{
				// Through streams receive only the raw range, with no prefixes.
				pp.write(b, off, len);
				if (flushAll)
				{
					pp.flush();
				}
			}

			// write the accumulated prefixed output that the previous bit is
			// in
			for (final PrintStream pp : dateStreams)
			{
				pp.write(oot.getByteArray(), 0, oot.size());
				if (flushAll)
				{
					pp.flush();
				}
			}

			// reset the stream
			if (len > 1000000)
			{
				// After a write of over 1,000,000 bytes, oot is replaced with a new stream rather
				// than reset and reused.
				oot = new OpenByteArrayOutputStream();
			}
			else
			{
				oot.reset();
			}

		}

	}

	@Override
	public String getCheapTime()
	{
		// If the provider throws, or none is set, the time is formatted locally with sdf after
		// simulatedTimeOffset is subtracted.
		if (provider != null)
		{
			try
			{
				return provider.getCheapTime();
			}
			catch (Exception x)
			{
				return sdf.format(new Date(System.currentTimeMillis() - simulatedTimeOffset));
			}
		}
		else
		{
			return sdf.format(new Date(System.currentTimeMillis() - simulatedTimeOffset));
		}
	}

}
