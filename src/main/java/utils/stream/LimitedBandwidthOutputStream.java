/*
 * Slows an output stream to a chosen share of its speed. It times each write and, once more than
 * 100 ms of write time has built up, sleeps in proportion to that time. close and flush go
 * straight to the wrapped stream. If the provider field is set, it supplies a fresh percentage at
 * each of those points.
 */
package utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LimitedBandwidthOutputStream
		extends
			FilterOutputStream
{
	final OutputStream out;

	double sleepFactor;

	LimitedBandwidthProvider provider;

	public LimitedBandwidthOutputStream(OutputStream out, int pc)
	{
		super(out);
		this.out = out;
		// The constructor clamps the percentage to 20..100; setPercentBW does no clamping of its
		// own.
		if (pc > 100)
		{
			pc = 100;
		}
		if (pc < 20)
		{
			pc = 20;
		}

		setPercentBW(pc);

	}

	public void setPercentBW(int pc)
	{

		double percentBW = pc;
		percentBW = percentBW / 100;

		double sleepFactor = 1 - percentBW;
		// Sleep per unit of write time is (1 − p) / p. At 50% the factor is 1, so 120 ms of
		// writing is followed by 120 ms of sleep; at 20% the factor is 4; at 100% it is 0.
		sleepFactor = sleepFactor / (1 - sleepFactor);

		this.sleepFactor = sleepFactor;
	}

	final long timing = 100;

	long cumulativeTime = 0;

	private void didWrite(long nanos)
	{

		cumulativeTime += nanos;

		long millis = cumulativeTime / 1000000;

		// Sleeps only after more than 100 ms of write time has built up; the built-up time is
		// reset then even at 100% bandwidth, where the sleep factor is 0.
		if (millis > timing)
		{
			cumulativeTime = 0;

			if (provider != null)
			{
				setPercentBW(provider.getPercentBwUsage());
			}

			if (sleepFactor > 0)
			{
				long sleep = (long) (millis * sleepFactor);
				try
				{
					long start = System.nanoTime();
					Thread.sleep(sleep);
					start = System.nanoTime() - start;
				}
				catch (Exception x)
				{}
			}

		}

	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		long t = System.nanoTime();
		out.write(b, off, len);
		t = System.nanoTime() - t;
		didWrite(t);
	}

	@Override
	public void write(int b) throws IOException
	{
		long t = System.nanoTime();
		out.write(b);
		t = System.nanoTime() - t;
		didWrite(t);
	}

}
