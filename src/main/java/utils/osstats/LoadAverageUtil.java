/*
 * Keeps a fixed window of time buckets, each holding a running total and count. It reports the
 * mean over the newest 1, 5 and 15 buckets, which with the default 60-second buckets gives 1-, 5-
 * and 15-minute averages. addSample drops buckets that left the window, tops the list back up to
 * maxBuckets contiguous buckets, and then adds the value to the bucket its timestamp falls in.
 * Every access goes through LOCK, so sampling and reading may happen on different threads.
 */
package utils.osstats;

import java.util.Iterator;

import valriza.progtools.collections.FixedSizeLinkedList;

import utils.progtools.collections.ListReverser;

/**
 * This class contains code to calculate a 1 minute, 5 minute, and 15 minute averages.
 */
public class LoadAverageUtil
{
	/**
	 * Ordered oldest first: peek is the oldest bucket and peekLast the newest, as addNewBuckets
	 * appends each bucket one bucketSizeMS after the last.
	 */
	private FixedSizeLinkedList<AverageBucket> buckets;
	private long bucketSizeMS;
	private int maxBuckets;
	
	private final Object LOCK = new Object();
	
	public LoadAverageUtil()
	{
		this(60000, 15);
	}
	
	/**
	 * Create an average util
	 * @param bucketSizeMS
	 * @param maxBuckets
	 */
	public LoadAverageUtil(int bucketSizeMS, int maxBuckets)
	{
		this.bucketSizeMS = bucketSizeMS;
		this.maxBuckets = maxBuckets;
		
		buckets = new FixedSizeLinkedList<AverageBucket>(maxBuckets);
	}
	
	
	/**
	 *
	 * @param time in MS since epoc
	 * @param value to add
	 */
	public void addSample(long time, double value)
	{
		synchronized(LOCK)
		{
			// Samples older than the oldest bucket's start are dropped because no bucket can hold
			// them.
			if	(buckets.size() > 0 && time < buckets.peek().startTime)
			{
				System.out.println("[LoadAverageUtil] Discarding ("+time+":"+value+") as it is before (start:"+buckets.peek().startTime+")");
				return;
			}
			
			removeOldBuckets(time);
			addNewBuckets(time);
			
			long startTime = buckets.peek().startTime;
			// With 60000 ms buckets starting at 120000, time 1000000 gives (880000 / 60000) =
			// index 14, the newest of 15.
			int bucketIndex = (int) ((time - startTime) / bucketSizeMS);
			
			buckets.get(bucketIndex).add(time, value);
		}
	}
	
	
	/**
	 * The cast truncates, so 42.9 becomes 42, and -1 for empty stays -1.
	 */
	public byte getAverage1Byte()
	{
		return (byte) getAverage1();
	}
	
	public byte getAverage5Byte()
	{
		return (byte) getAverage5();
	}

	public byte getAverage15Byte()
	{
		return (byte) getAverage15();
	}
	
	public double getAverage1()
	{
		synchronized (LOCK)
		{
			if (buckets.isEmpty())
				return -1;
			
			return getAverageN(1);
		}
	}

	public double getAverage5()
	{
		synchronized (LOCK)
		{
			if (buckets.isEmpty())
				return -1;
			
			return getAverageN(5);
		}
	}

	public double getAverage15()
	{
		synchronized (LOCK)
		{
			if (buckets.isEmpty())
				return -1;
			
			return getAverageN(15);
		}
	}
	
	
	private double getAverageN(int N)
	{
		synchronized (LOCK)
		{
			if (buckets.isEmpty())
				return -1;
			
			double total = 0;
			int count = 0;
			// Walks from the newest bucket backward and stops after N buckets or when the list
			// runs out.
			for (Iterator<AverageBucket> it = new ListReverser<AverageBucket>(buckets.getList()).iterator(); it.hasNext() && N > 0; N--)
			{
				AverageBucket bucket = it.next();
				if	(bucket.count > 0)
				{
					total += bucket.getAverage();
					count++;
				}
			}
			
			// This is an unweighted mean of bucket means: bucket averages 2 (one sample) and 4
			// (three samples) give 3. If all N buckets are empty, the result is 0/0, which is NaN.
			return total / count;
		}
	}
	
	
	@Override
	public String toString()
	{
		synchronized (LOCK)
		{
			return "" + getAverage1() + " " + getAverage5() + " " + getAverage15();
		}
	}
	
	
	private void addNewBuckets(long time)
	{
		synchronized (LOCK)
		{
			long bucketTime = time - (time % bucketSizeMS);
			while(buckets.size() < maxBuckets)
			{
				if	(buckets.size() == 0)
				{
					AverageBucket bucket = new AverageBucket();
					// The first bucket is placed so the newest one holds the sample. For example,
					// time 1000000 aligns to 960000, and the first bucket starts at 960000 - 14 *
					// 60000 = 120000.
					bucket.startTime = bucketTime - (bucketSizeMS * (maxBuckets-1));
					buckets.put(bucket);
				}
				else
				{
					AverageBucket bucket = buckets.peekLast();
					AverageBucket newBucket = new AverageBucket();
					newBucket.startTime = bucket.startTime + bucketSizeMS;
					buckets.put(newBucket);
				}
			}
		}
	}
	
	private void removeOldBuckets(long time)
	{
		synchronized (LOCK)
		{
			
			// Drops buckets that began maxBuckets * bucketSizeMS or more before the sample. If all
			// are dropped, addNewBuckets rebuilds the window aligned to the new time.
			while(buckets.size() > 0 && time - buckets.peek().startTime >= maxBuckets * bucketSizeMS)
			{
				buckets.pop();
			}
		}
	}

	
	private class AverageBucket
	{
		double total;
		int count;
		long startTime;
		
		public boolean timeInBucket(long time)
		{
			return startTime <= time && time < startTime + bucketSizeMS;
		}
		
		public void add(long time, double value)
		{
			// Guards the index computed in addSample; a sample outside this bucket's range is an
			// error.
			if(timeInBucket(time) == false)
				throw new RuntimeException();
			total += value;
			count++;
		}
		
		@Override
		public String toString()
		{
			double avg = 0;
			if(count > 0)
				avg = total / count;
			return "start: "+startTime + " avg:" + avg + " total:" + total + " count:" + count;
		}
		
		public double getAverage()
		{
			if(count == 0)
				return 0;
			return total/count;
		}
	}
}
