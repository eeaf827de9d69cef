package utils.swing.utils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import utils.progtools.clock.TimingClock;

/**
 * Can be used to register a Runnable for running on the Swing GUI thread after a certain number of milliseconds.
 * The Runnable should be AWT safe (i.e. not create Swing components or lock the array system or do heavy work)
 */
public class SwingDelayedTimer
{
	/**
	 * Guards jobs and executionThread, and is the monitor the worker waits on for new or earlier
	 * jobs.
	 */
	private static final Object LOCK=new Object();
	/**
	 * Kept sorted by due time, so the head is always the next job to run.
	 */
	private static final LinkedList<TimerConfig> jobs = new LinkedList<>();
	private static ExecutionThread executionThread =null;

	// only on low numbers of timers
	private static class ExecutionThread extends Thread
	{
		private boolean die=false;
		public ExecutionThread() { super("SwingDelayedTimer"); start(); }

		@Override public void run()
		{
			// Nothing sets die, so the loop ends only when the queue empties.
			while (!die) {
				TimerConfig nextTimerToRun=null;
				synchronized (LOCK) {
					while (nextTimerToRun==null) {
						// shut down if idle
						if (jobs.size()==0) {
							// Cleared under LOCK so the next registration starts a fresh thread
							// instead of relying on this one.
							executionThread =null;
							return ;
						}
						long currentTime= TimingClock.currentTimeMillis();
						nextTimerToRun=jobs.getFirst();
						// Jobs whose weakly held Runnable was collected are dropped without
						// running.
						while (nextTimerToRun!=null && nextTimerToRun.thingToRun.get()==null) {
							jobs.removeFirst();
							if (jobs.size()>0) {
								nextTimerToRun=jobs.getFirst();
							} else {
								nextTimerToRun=null;
							}
						}
						if (nextTimerToRun!=null) {
							long timeTillNextJob=nextTimerToRun.timeToRun-currentTime;
							if (timeTillNextJob<=0) {
								// run now
								nextTimerToRun= jobs.removeFirst();
							} else {
								// wait until the next job is due, or a new job is registered
								try { LOCK.wait(timeTillNextJob); } catch (InterruptedException ex) {}
								// After waking, the head is re-read because a registration may
								// have added an earlier job.
								nextTimerToRun=null;
								if (die) return ;
							}
						}
					}
				}
				if (nextTimerToRun!=null) {
					// Re-read outside the lock; the Runnable may have been collected since it was
					// chosen.
					Runnable runner=nextTimerToRun.thingToRun.get();
					if (runner!=null)
						SwingUtilities.invokeLater(runner);
				}
			}
		}
	}
	
	/**
	 * Creating one enqueues it; compareTo orders by absolute due time, so equal times keep
	 * insertion order under the stable sort.
	 */
	private static class TimerConfig implements Comparable<TimerConfig>
	{
		final WeakReference<Runnable> thingToRun;
		/**
		 * The strong reference keeps the Runnable alive when weakReference is false; otherwise
		 * only the caller's reference does.
		 */
		final Runnable runner; // if we want to keep a reference and not auto delete
		final long timeToRun;
		final int initialDelay;

		public TimerConfig(Runnable runner, int delayMS, boolean weakReference)
		{
			this.thingToRun=new WeakReference<>(runner);
			this.timeToRun= TimingClock.currentTimeMillis()+delayMS;
			this.initialDelay=delayMS;
			if (!weakReference)
				this.runner=runner;
			else
				this.runner=null;
			
			synchronized (LOCK) {
				jobs.add(this);
				Collections.sort(jobs);
				if (executionThread ==null)	executionThread=new ExecutionThread();
				// Wakes a worker sleeping on a later job so it can re-check the head.
				LOCK.notify();
			}
		}

		@Override
		public int compareTo(TimerConfig o) {
			return Long.compare(timeToRun, o.timeToRun);
		}
	}

	/**
	 * Registers a job.
	 * @param r the Runnable to run on the GUI thread.
	 * @param delayMS milliseconds to wait before running.
	 * @param weakReference true if we want to allow the system to throw away the instance - useful for anonymous functions.
	 * The caller must retain a strong reference to it otherwise.
	 */
	public static void register(Runnable r,int delayMS, boolean weakReference)
	{
		new TimerConfig(r, delayMS, weakReference);
	}
}
