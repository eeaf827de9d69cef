/*
 * Holds the result slot for one pending transaction. The Reader fills it with response or
 * responseError, and each sets responseReady and wakes any waiter, while the requesting thread
 * blocks in waitForResponse; all access is synchronized on the instance. The client sets the
 * optional callback and the deadline, where a timeoutTimestamp of 0 means none, before the request
 * is written.
 */
package utils.transaction.multi;

import java.io.IOException;
import java.io.InterruptedIOException;

import utils.progtools.clock.TimingClock;

public class AbstractMTTransactionResponse<T>
{
	@SuppressWarnings("serial")
	public static class MessageTransactionTimeoutException extends IOException {}
	boolean responseReady=false;
	long timeoutTimestamp=0;
	T response;
	String error,trace;
	AbstractMTTransactionCallback<T> callback;

	public synchronized boolean hasCallback()
	{
		return callback!=null;
	}
	public synchronized AbstractMTTransactionCallback<T> getCallback()
	{
		return callback;
	}
	
	public synchronized void setCallback(AbstractMTTransactionCallback<T> callback)
	{
		this.callback=callback;
	}
	
	public synchronized void response(T m)
	{
		this.response=m;
		this.responseReady=true;
		notifyAll();
	}
	
	public synchronized void responseError(String error, String stackTrace)
	{
		this.error=error;
		this.trace=stackTrace;
		this.responseReady=true;
		notifyAll();
	}
	
	public synchronized T waitForResponse() throws IOException
	{
		// Waits until a response arrives or the deadline passes; an interrupt ends the wait.
		while (!this.responseReady) {
			try {
				if (timeoutTimestamp>0) {
					// A deadline already reached ends the wait at once.
					long remaining=timeoutTimestamp-TimingClock.currentTimeMillis();
					if (remaining<=0) break;
					wait(remaining);
				} else {
					wait();
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		// An error takes precedence over a response; response(null), as sent by the timeout sweep,
		// returns null here instead of throwing.
		if (this.error!=null) throw new IOException(this.error+" - "+this.trace);
		if (!responseReady) throw new MessageTransactionTimeoutException();
		return response;
	}
}
