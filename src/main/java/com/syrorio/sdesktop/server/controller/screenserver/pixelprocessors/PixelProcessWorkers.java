/*
 * A blocking job queue shared by pixel workers, with every change made under the jobs monitor.
 * addJob queues work and wakes one waiting getJob, which takes jobs in arrival order and counts
 * them in activeJobs until releaseJob is called. waitForAllJobs blocks until nothing is queued or
 * active, and cleanup wakes every waiter.
 */
package com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

import java.util.ArrayList;
import java.util.LinkedList;

import utils.progtools.Ticker;

public class PixelProcessWorkers {
	/**
	 * Jobs taken by getJob but not yet released; changed only under the jobs lock.
	 */
	public int activeJobs = 0;
	private final LinkedList<PixelProcessJob> jobs = new LinkedList<PixelProcessJob>();
	private ArrayList<AbstractPixelProcessWorker> workers = new ArrayList<AbstractPixelProcessWorker>();
	private boolean terminated = false;

	public void addJob(PixelProcessJob job) {
		synchronized (jobs) {
			jobs.add(job);
			jobs.notify();
		}
	}
	
	public void addWorker(AbstractPixelProcessWorker pixelProcessWorker) {
		workers.add(pixelProcessWorker);
	}

	public PixelProcessJob getJob() {
		synchronized (jobs) { //lock this
			while(!terminated && jobs.size() == 0) {
				try {
					jobs.wait();
				} catch (InterruptedException e) {
					
				} //wait for a job to be added
			}
			// After termination, null is returned even if jobs are still queued.
			if (terminated)
				return null;
			//we have one of the jobs for sure
			activeJobs++;
			return jobs.removeFirst();
		}
	}

	public void cleanup() {
		terminated = true;
		for (AbstractPixelProcessWorker w : workers)
			w.cleanup();
		//need to close all consumers once this is called
		synchronized (jobs) {
			jobs.notifyAll();
		}
	}

	public void clearCaches() {
		for (AbstractPixelProcessWorker w : workers)
			w.clearCache();
	}

	public void releaseJob() {
		synchronized (jobs) {
			activeJobs--;
			// notifyAll rather than notify, so any waitForAllJobs caller is woken too.
			jobs.notifyAll();
		}
	}

	public void waitForAllJobs() {
		synchronized (jobs) {
			// Both checks are needed: a job queued but not yet taken leaves activeJobs at 0.
			while(activeJobs > 0 || jobs.size() > 0) {
				try {
					jobs.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void setSimulating(boolean isSimulating, Ticker simulationTicker, NonNativeLogicalArray simulatedScreenData) {
		for (AbstractPixelProcessWorker w : workers)
			w.setSimulating(isSimulating, simulationTicker, simulatedScreenData);
	}
}
