package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.IOException;
import java.util.LinkedList;

import utils.progtools.clock.TimingClock;

/**
 * Queue of objects with blocking reads; once a handler is set, added objects go straight to it
 * instead of the buffer.
 */
public class BlockingObjectInputStream<T> {
	LinkedList<T> objBuf = new LinkedList<T>();
	final Object add_LOCK = new Object();
	final Object read_LOCK = new Object();
	final Object objs_LOCK = new Object();
	
	final Object objs_Notifier = new Object();
	
	IOException fatalerror = null;
	
	Thread owner = null;
	
	long lastUsed = TimingClock.currentTimeMillis();
	
	BlockingObjectHandler<T> handler = null;
	
	public void setBlockingObjectHandler(BlockingObjectHandler<T> handler) {
		
		// Holding add_LOCK stops add() from running during the handover, so buffered objects reach
		// the handler before any new ones.
		synchronized(add_LOCK) {
			// hand any buffered data to the new handler
			
			synchronized(objs_LOCK) {
				this.handler = handler;
				
				while(!objBuf.isEmpty()) {
					T toProcess = objBuf.remove(0);
					
					lastUsed = TimingClock.currentTimeMillis();
					handler.processBlockingObject(toProcess); // keep this in the lock so ordering is not messed up
				}
				
			}
			
			synchronized(objs_Notifier) {
				objs_Notifier.notify();
			}
		}
		
	}
	
	public long getLastUsedSC() {
		return lastUsed;
	}
	
	private void waitUntilData(long timeout) throws InterruptedException {
		synchronized(objs_Notifier) {
			InfiniteLoop il = new InfiniteLoop();
			if (timeout > 0) {
				long endTime = TimingClock.currentTimeMillis() + timeout;
				// Loops because wait can return early or spuriously; leaves once there is data, an
				// error, or the deadline has passed.
				while (objBuf.isEmpty() && fatalerror == null && endTime > TimingClock.currentTimeMillis()) {
					long diff = endTime - TimingClock.currentTimeMillis();
					if (diff > 0) {
						objs_Notifier.wait(diff);
					}
				}
			}else {
				// A timeout of zero or less waits with no deadline.
				while (objBuf.isEmpty() && fatalerror == null && (owner == null || owner == Thread.currentThread())) {
					il.LOOP();
					objs_Notifier.wait();
				}
				
				
			}
			
			
		}
	}
	
	public int size() {
		synchronized(objs_LOCK) {
			return objBuf.size();
		}
	}
	
	public void clear() {
		synchronized(objs_LOCK) {
			objBuf = new LinkedList<T>();
		}
	}
	
	public T next() throws IOException, InterruptedException {
		return next(0);
	}
	
	public T next(long timeout) throws IOException, InterruptedException {
		synchronized(read_LOCK){ // don't interfere with other threads getting next()
		
			waitUntilData(timeout);
			
			// A close error is thrown even if objects are still buffered.
			if (fatalerror != null) throw fatalerror;
			
			// Only the thread set by setOwner may read; setOwner(null) lets any thread read.
			if (owner != null && owner != Thread.currentThread()) {
				throw new IOException("We are no longer the owner of this stream");
			}
				
			lastUsed = TimingClock.currentTimeMillis();
			
			synchronized(objs_LOCK) { // don't mess with objs during add too
				// Happens when the timeout runs out or a handler has taken the buffered objects.
				if (objBuf.isEmpty()) { // after the wait.. if nothing in buffer, then just return null, no error
					return null;
				}
				
				return objBuf.remove(0);
			}
		}
	}
	
	public void add(T o) {
		synchronized(add_LOCK) { // should we lock on read here as well?
			
			if (handler != null) {
				lastUsed = TimingClock.currentTimeMillis();
				handler.processBlockingObject(o);
				
			}else {
			
				synchronized(objs_LOCK){
					objBuf.add(o);
				}
				
				synchronized(objs_Notifier) {
					objs_Notifier.notify();
				}
			}
		}
	}
	
	public void setOwner(Thread me) {
		owner = me;
		// wake any waiting reader so it rechecks ownership
		synchronized(objs_Notifier) {
			objs_Notifier.notifyAll();
		}

	}
	
	public void setClosed(IOException t) {
		fatalerror = t;
		synchronized(objs_Notifier) {
			objs_Notifier.notifyAll();
		}
		
	}
}
