/*
 * Runs submitted Runnables on worker threads that are created only when needed and end after
 * sitting idle. runAsync wraps each job in a TimedJob and appends it to a bounded FIFO queue. It
 * then either wakes an idle Worker or starts a new one while fewer than maxThreads are alive. Each
 * Worker drains the queue, then waits on its own monitor for up to workerTimeout ms before ending.
 * waitForAll polls the outstanding count (queued jobs plus busy workers) and is woken through
 * completionNotifier.
 */
package utils.progtools;

import java.util.Iterator;
import java.util.LinkedList;

import utils.progtools.clock.TimingClock;

public class OnDemandThreadPool {
	public static boolean PRINT_STATS = false;
	
	/**
	 * Idle time in ms a worker waits for a wake or new work before its thread ends.
	 */
	private final long workerTimeout = 20000;
	final private int maxThreads;
	final private Object inside_LOCK = new Object();
	final private LinkedList<Worker> workers = new LinkedList<OnDemandThreadPool.Worker>();
	/**
	 * Live or starting workers, guarded by inside_LOCK; a slot is reserved before its thread
	 * starts, so concurrent submitters cannot push the count past maxThreads.
	 */
	private int inside=0;
	private int maxBuffered;
	final private Object jobs_LOCK = new Object();
	final private LinkedList<TimedJob> jobs = new LinkedList<TimedJob>();
	
	final private Object completionNotifier = new Object();
	
	private String name;
	
	private final int pri;
	
	private boolean dumpOldJobsFirst = false;
	
	private boolean showPoolFullAlerts = true;
	private boolean showPoolThreadingAlerts = true;
	
	public OnDemandThreadPool(String name, int maxThreads, int maxBuffered, int priority) {
		this.name = name;
		this.maxThreads = maxThreads;
		// Values below 1 become 1, except -1, which is kept and means an unbounded queue: 0 gives
		// 1, -5 gives 1, -1 stays -1.
		this.maxBuffered = Math.max(1, maxBuffered);
		if (maxBuffered==-1) this.maxBuffered=-1;
		this.pri = priority;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns once nothing is queued or running, or silently once timeout ms have passed; callers
	 * must check getOutstanding again to tell which happened.
	 */
	public void waitForAll(long timeout) throws InterruptedException {
		long exitAt = TimingClock.currentTimeMillis() + timeout;
		
		while (getOutstanding()>0) {
			long diff = exitAt-TimingClock.currentTimeMillis();
			if (diff<=0) return;
			
			synchronized (completionNotifier) {
				completionNotifier.wait(diff);
			}
		}
	}
	
	/**
	 * The two locks are taken one after the other, so the total is not a single atomic snapshot.
	 */
	public int getOutstanding() {
		int outstanding = 0;
		synchronized (jobs_LOCK) {
			outstanding += jobs.size();
		}
		synchronized (inside_LOCK) {
			for (Worker worker : workers) {
				if (!worker.waiting) outstanding++;
			}
		}
		return outstanding;
	}
	
	public void clearAll() {
		synchronized (jobs_LOCK) {
			jobs.clear();
			// Wakes submitters blocked in runAsync, since the queue now has room.
			jobs_LOCK.notifyAll();
		}
	}
	
	private boolean canAcceptNew = true;
	
	public void setCanAcceptNew(boolean b) {
		canAcceptNew = b;
	}
	
	/**
	 * A busy worker finishes its current job and stops at its next forceQuit check, while an idle
	 * one leaves its wait at once.
	 */
	public void gracefullyTerminate() {
		System.out.println("[OnDemandThreadPool] Graceful termination initiated for "+this.name);
		clearAll();
		setCanAcceptNew(false);
		
		synchronized (inside_LOCK) {
			for (Worker worker : workers) {
				worker.cleanupNow();
			}
		}
	}
	
	private long lastAlertPrint=0;
	private long poolAlertCount=0;
	
	public boolean runAsync(Runnable r) {
		return runAsync(r, false);
	}
	
	/**
	 * With block false, a full queue makes this return false; with block true, the caller waits
	 * until a worker takes a job or clearAll runs. An interrupt restores the interrupt flag and
	 * returns false.
	 */
	public boolean runAsync(Runnable r, boolean block) {
		
		
		
		if (!canAcceptNew) throw new RuntimeException("Can no longer accept requests");
		
		synchronized (jobs_LOCK) {
			while (jobs.size()>=maxBuffered && maxBuffered!=-1) {
				if (dumpOldJobsFirst) {
					jobs.removeFirst();
				}
				else {
					poolAlertCount++;
					
					// Rejections are counted every time but reported at most once per 60 s, with
					// the count since the last report.
					if (System.currentTimeMillis()>(lastAlertPrint+60000L)) {
						lastAlertPrint=System.currentTimeMillis();
						if (showPoolFullAlerts) System.out.println("[Pool Alert] " + OnDemandThreadPool.this.name + " was unable to process " + poolAlertCount + " jobs");
						poolAlertCount=0;
					}
				
					if (!block) return false;
					try {
						jobs_LOCK.wait();
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
			jobs.add(new TimedJob(r));
		}
			
		launchThreadForNext();
		return true;
	}
	private long threadCreates=0;
	private long threadWakes=0;
	private long threadExecutes=0;
	
	/**
	 * Prefers waking an idle worker; otherwise reserves a slot and starts a Worker. With every
	 * slot busy, the job stays queued until a running worker takes it.
	 */
	private void launchThreadForNext() {
		threadExecutes++;
		
		boolean mustLaunch = false;
		
		synchronized (inside_LOCK) {
			for (Worker worker : workers) {
				if (worker.wakeIfWaiting()) {
					threadWakes++;
					return;
				}
			}
			
			if (inside < maxThreads) {
				mustLaunch=true;
				
				inside++;
			}
		}
		
		if (mustLaunch) {
			// Resets the stall clock, so the no-progress warning below measures from this launch.
			lastProcessed = TimingClock.currentTimeMillis();
			try {
				threadCreates++;
				Worker worker = new Worker("ODThreadPool-"+name, pri);
				worker.start();
			}
			catch (Throwable t) {
				t.printStackTrace();
				synchronized (inside_LOCK) {
					// Releases the reserved slot when the thread could not be created or started.
					inside--;
				}
			}
		} 
		else {
			long timeSinceLastProcessed = TimingClock.currentTimeMillis() - lastProcessed;
			
			if (timeSinceLastProcessed > 60000 && System.currentTimeMillis()>(lastProcessingWarning+60000L)) {
				int buffered;
				synchronized(jobs_LOCK) {
					buffered = jobs.size();
				}
				
				if (showPoolThreadingAlerts) System.out.println("[Pool Alert] " + name + " has maxed threads (" + inside + "/" + maxThreads + " thr " + buffered + "/" + maxBuffered + " buf) and has not processed anything for " + (timeSinceLastProcessed/1000)+"s");
				lastProcessingWarning = System.currentTimeMillis();
			}
		}
	}
	private long lastProcessingWarning = 0;
	private long lastProcessed = TimingClock.currentTimeMillis();
	
	
	/**
	 * notify wakes one blocked submitter, because exactly one queue slot was freed.
	 */
	private Runnable getNextJob() {
		synchronized (jobs_LOCK) {
			if (jobs.size()==0) return null;
			Runnable r = jobs.removeFirst();
			jobs_LOCK.notify();
			return r;
		}
	}
	


	
	private long lastPrint=System.currentTimeMillis();
	private final HistogramTracker requests = new HistogramTracker(15,50,180000);
	private final HistogramTracker runs = new HistogramTracker(15,50,180000);
	
	private void doStatsPrint() {
		if (!PRINT_STATS) return;
		if (System.currentTimeMillis() > lastPrint + 60000) {
			lastPrint = System.currentTimeMillis();
			// The histograms are cleared after being read, so each readout covers the data
			// measured since the previous print.
			System.out.print(requests.getReadout("ODTP " + name, true, true));
			System.out.print(runs.getReadout("ODTP " + name, false, true));
			requests.clear();
			runs.clear();
		}
	}
	
	/**
	 * request_T holds the submit time until run, then is replaced by the queue wait in ms that
	 * goes into the requests histogram.
	 */
	private class TimedJob implements Runnable {
		long request_T=System.currentTimeMillis();
		final Runnable r;
		
		TimedJob(Runnable r) {
			this.r=r;
		}

		@Override public void run() {
			request_T = System.currentTimeMillis()-request_T;
			requests.measured(request_T);
			r.run();
		}
	}
	
	private class Worker extends Thread {
		final Object NOTIFY = new Object();
		public Runnable currentJob;
		
		volatile boolean waiting=false;
		boolean woken=false;
		
		/**
		 * Succeeds only for a worker parked in its wait; woken keeps that worker's loop alive even
		 * if another worker takes the job first.
		 */
		boolean wakeIfWaiting() {
			synchronized (NOTIFY) {
				if (waiting) {
					woken=true;
					NOTIFY.notifyAll();
					return true;
				}
				else return false;
			}
		}
		
		Worker(String name, int priority) {
			super(name);
			setPriority(priority);
		}

		boolean forceQuit = false;
		
		@Override
		public void run() {
			long T_run=System.currentTimeMillis();
			
			try {
				synchronized (inside_LOCK) {
					workers.add(this);
				}
				
				doStatsPrint();
				
				// Another worker may already have taken the job that started this thread, leaving
				// r null and the loop skipped unless woken.
				Runnable r=getNextJob();
				lastProcessed = TimingClock.currentTimeMillis();
				currentJob = r;
				
				
				doStatsPrint();
				
				while (r!=null || woken) {
					if (forceQuit) return;
					
					try {
						if (r!=null) {
							currentJob = r;
							try {
								r.run();
							}
							finally {
								lastProcessed = TimingClock.currentTimeMillis();
							}
						}
					}
					catch (Throwable x) { x.printStackTrace(); }
					
					doStatsPrint();
					
					// The queue check and the waiting flag are both set under NOTIFY, the lock
					// wakeIfWaiting takes, so a job queued in between is either found here or
					// wakes this worker.
					synchronized (NOTIFY) {
						 r=getNextJob();
						
						if (r==null) {
							synchronized (completionNotifier) {
								completionNotifier.notifyAll();
							}
							
							woken=false;
							
							waiting=true;
							try {
								NOTIFY.wait(workerTimeout);
							}
							catch (InterruptedException e) { }
							
							if (forceQuit) return;
							
							waiting=false;
						}
					}
					
					if (r==null) r=getNextJob();
				}
			}
			finally {
				currentJob=null;
				lastProcessed = TimingClock.currentTimeMillis();
				
				synchronized (inside_LOCK) {
					// The slot is freed before the pending check, so launchThreadForNext can start
					// a replacement.
					inside--;
					workers.remove(this);
				}
				
				boolean pending;
				synchronized (jobs_LOCK) {
					pending = !jobs.isEmpty();
				}
				// A job queued after this worker's last check may have found no free slot, so start
				// a thread for it now that this slot is released.
				if (pending) launchThreadForNext();
				
				T_run = System.currentTimeMillis() - T_run;
				runs.measured(T_run);
			}
			synchronized (completionNotifier) {
				completionNotifier.notifyAll();
			}
		}
		
		
		/**
		 * A running job is not interrupted; forceQuit takes effect at the next check.
		 */
		public void cleanupNow()  {
			forceQuit=true;
			synchronized (NOTIFY) {
				NOTIFY.notifyAll();
			}
		}
	}
	
	
	/**
	 * Called from a pool job, returns the submitted Runnable without its TimedJob wrapper; from
	 * any other thread, returns null.
	 */
	public static Runnable getMyRunnable() {
		Thread t=Thread.currentThread();
		if (t instanceof Worker) {
			Worker w = (Worker) t;
			final Runnable ret = w.currentJob;
			if (ret instanceof TimedJob) return ((TimedJob)ret).r;
			return ret;
		}
		else return null;
	}
}
