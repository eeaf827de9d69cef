package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

public class UnqueuedSemaphore {
	final Object sem_LOCK = new Object();

	private int current;
	
	public UnqueuedSemaphore( int initial ) {
		this.current = initial-1;
	}
	
	public int getCurrent() { return current; }
	
	public void acquire( int count ) {
		try {
			acquire(count,true);
		} catch (InterruptedException e) {
			//hiding
		}
	}
	
	public boolean acquire( int count, boolean hideInterrupts ) throws InterruptedException {
		boolean hadToWait = false;

		synchronized( sem_LOCK ) {
			InfiniteLoop il = new InfiniteLoop();
			while(count > 0) {
				il.LOOP();

				if( current < 0 ) {
					try {
						hadToWait = true;
						sem_LOCK.wait();
					} catch (InterruptedException x) {
						if( hideInterrupts )
							x.printStackTrace();
						else
							throw x;
					}
				} else if( current < count ) {
					count -= current+1;
					current = -1;
				} else {
					current -= count;
					count = 0;
				}
			}
		}
		return hadToWait;
	}
	
	
	public void release( int count ) {
		synchronized( sem_LOCK ) {
			current += count;
			if( current-count < 0 ) {
				sem_LOCK.notifyAll();
			}
		}
	}
}
