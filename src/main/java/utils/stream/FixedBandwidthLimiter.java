/*
 * Paces writes to a fixed KB/s rate. Callers report each write's duration and size, and once more
 * than a twentieth of a second's worth of bytes has built up, the method sleeps off any time still
 * owed. A rate of 0 turns limiting off.
 */
package utils.stream;

public class FixedBandwidthLimiter
{

	int kbsec = 0;

	public void setKBsec(int kbsec)
	{
		this.kbsec = kbsec;
	}

	long cumulativeTime = 0;
	long cumulativeBytes = 0;

	final int SEC_FACTOR = 20;

	public void didWrite(long nanos, long bytes)
	{

		if (kbsec == 0)
		{
			cumulativeTime = 0;
			cumulativeBytes = 0;
			return;
		}

		cumulativeTime += nanos;
		cumulativeBytes += bytes;

		long millis = cumulativeTime / 1000000;

		int bpersec = kbsec * 1024;

		if (cumulativeBytes > (bpersec / SEC_FACTOR))
		{

			// Example: at 100 KB/s, bpersec is 102400 and the threshold is 5120 bytes. 10240 bytes
			// give 50 × 2 = 100 ms expected, so if 30 ms has been spent it sleeps 70 ms.
			double expectedMillis = (1000.0 / SEC_FACTOR) * (((double) cumulativeBytes / (bpersec / SEC_FACTOR)));
			long sleepFor = (long) expectedMillis - millis;
			if (sleepFor > 0)
			{
				try
				{
					Thread.sleep(sleepFor);
				}
				catch (Exception x)
				{
					// ignored
				}
			}

			cumulativeTime = 0;
			cumulativeBytes = 0;

		}

	}

}
