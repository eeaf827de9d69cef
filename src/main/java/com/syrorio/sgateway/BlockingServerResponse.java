/*
 * Turns the asynchronous response callback into a blocking call. waitForResponse waits on LOCK for
 * up to five minutes until responseReceived or responseTimedOut stores a result; a timeout, an
 * interrupt or a timed-out request yields null.
 */
package com.syrorio.sgateway;

import valriza.message.Message;

public class BlockingServerResponse implements ServerApiResponseHandler {

	boolean finished = false;
	final Object LOCK = new Object();

	Message response;
	
	public Message waitForResponse() {
		synchronized (LOCK) {
			// Checking finished under the lock means a reply that arrived before the wait began is
			// returned at once.
			if (!finished) { 
				try {
					LOCK.wait(300000);
				} catch (InterruptedException ix) {
					//fall through
				}
			}
			return response;
		}
	}

	@Override
	public void responseReceived(Message m) {
		synchronized (LOCK) {
			finished = true;
			response = m;
			LOCK.notifyAll();
		}
	}

	@Override
	public void responseTimedOut() {
		synchronized (LOCK) {
			finished = true;
			response = null;
			LOCK.notifyAll();
		}
	}


}
