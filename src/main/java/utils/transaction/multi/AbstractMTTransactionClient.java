/*
 * Runs many request/reply transactions at once over a single reader and writer by tagging each
 * request with a conversation number. A caller has the subclass wrap its message, registers a
 * pending AbstractMTTransactionResponse in onetime under that number, and writes the wrapped
 * message. The Reader thread, started by the constructor, reads replies, removes the matching
 * entry, and then either wakes the blocked caller or hands the result to the callback pool. When
 * reading ends, the client is marked dead, every pending entry receives the failure text, and
 * later transactions throw.
 */
package utils.transaction.multi;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import valriza.progtools.StackTracer;

import utils.progtools.ExceptionNameStripper;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadUtils;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;

public abstract class AbstractMTTransactionClient<T> implements AutoCloseable
{
	AbstractTransactionWriter<T> mout;
	AbstractTransactionReader<T> min;
	/**
	 * Pending conversations keyed by number and guarded by locking the map itself; an entry leaves
	 * on its reply, on the timeout sweep or at shutdown.
	 */
	final HashMap<Integer,AbstractMTTransactionResponse<T>> onetime=new HashMap<>();
	AtomicInteger uid=new AtomicInteger(0);
	/**
	 * Volatile so that the check in doInternalTransaction sees the Reader or close() marking the
	 * client dead.
	 */
	protected volatile boolean dead=false;
	Reader reader;
	/**
	 * Timeout used by doTransaction; 0 sets no deadline, so the caller waits for a reply, an error
	 * or shutdown.
	 */
	long defaultResponseTimeoutDurationMS = 0;
	long lastClear=0;
	/**
	 * When false, error replies are not matched to their conversations: they fall to the
	 * unexpected-type branch, and the waiting caller is released only by its deadline or by
	 * shutdown.
	 */
	boolean autoHandleExceptions=true;
	OnDemandThreadPool callbackPool;
	/**
	 * When false, the Reader retries a callback that runAsync declines every 150 ms, and all
	 * reading stalls until the pool accepts it; when true, the declined callback is dropped.
	 */
	boolean discardCallbackWhenFull;
	
	public void setAutoHandleExceptions(boolean b)
	{
		this.autoHandleExceptions=b;
	}
	
	private Integer getNextUniqueConversation()
	{
		return uid.incrementAndGet();
	}
	
	protected abstract T createWrapMessage(Integer conversation, T message);
	protected abstract T getPayload(T message);
	protected abstract String getErrorTrace(T message);
	protected abstract String getErrorLine(T message);
	protected abstract int getConversation(T message);

	public AbstractMTTransactionClient(AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout) {
		this(min, mout, 20, 200, false);
	}

	public AbstractMTTransactionClient(AbstractTransactionReader<T> min, AbstractTransactionWriter<T> mout, int maxCallbackThreads, int maxCallbackBuffered, boolean discardCallbackWhenFull)
	{
		this.min=min;
		this.mout=mout;
		this.reader=new Reader();
		this.reader.start();
		this.discardCallbackWhenFull=discardCallbackWhenFull;
		this.callbackPool = new OnDemandThreadPool("MTTransactionClientCallback", maxCallbackThreads, maxCallbackBuffered, 5);
	}
	
	/**
	 * Scans at most once per 60000 ms, and only when a transaction is sent, for entries whose
	 * deadline is set and has passed; each one is removed and answered with response(null). For
	 * example, an entry with deadline 5000 stays in the map until the next sweep, even though its
	 * waiter already threw a timeout at 5000. It is called with onetime held, so the inner
	 * synchronized blocks re-enter that lock.
	 */
	private void clearTimedOut()
	{
		if (TimingClock.currentTimeMillis()-lastClear>60000) {
			lastClear=TimingClock.currentTimeMillis();
			int cleared=0;
			Integer[] keyset;
			synchronized (onetime) { keyset=onetime.keySet().toArray(new Integer[0]);  }
			for (Integer key : keyset) {
				AbstractMTTransactionResponse<T> resp;
				synchronized (onetime) { resp=onetime.get(key);  }
				if (TimingClock.currentTimeMillis()>resp.timeoutTimestamp && resp.timeoutTimestamp>0) {
					synchronized (onetime) { onetime.remove(key); }
					resp.response(null);
					cleared++;
				}
			}
			if (cleared>0) {
				int N;
				synchronized (onetime) {  N=onetime.size(); }
				System.out.println("[MTTClient] Cleared "+cleared+" conversations, "+N+" still live");
			}
		}
	}

	public abstract int getType(T message);
	
	String lastFailure="";

	@SuppressWarnings("serial")
	public static class MTTTransactionClientIsDeadException extends IOException {
		public MTTTransactionClientIsDeadException(String s) {super(s); }
	};
	
	/**
	 * Blocks for the reply using the default timeout; it throws if the client is dead, the reply
	 * is an error, the deadline passes or the thread is interrupted, and it returns null if the
	 * sweep removed the entry.
	 */
	public T doTransaction(T m) throws IOException
	{
		return doInternalTransaction(m, null);
	}

	private T doInternalTransaction(T m, AbstractMTTransactionCallback<T> callback) throws IOException
	{
		return doInternalTransaction(m, callback, defaultResponseTimeoutDurationMS);
	}

	private T doInternalTransaction(T m, AbstractMTTransactionCallback<T> callback, long timeoutDurationMS) throws IOException
	{
		if (dead) throw new MTTTransactionClientIsDeadException("MTTransactionClient("+this.getClass().getSimpleName()+"@"+hashCode()+") is dead - "+lastFailure);
		Integer conv=getNextUniqueConversation();
		AbstractMTTransactionResponse<T> me=new AbstractMTTransactionResponse<>();
		if (callback!=null) me.setCallback(callback);
		if (timeoutDurationMS<0) {
			if (defaultResponseTimeoutDurationMS>0) {
				me.timeoutTimestamp=TimingClock.currentTimeMillis()+timeoutDurationMS;
			}
		} else if (timeoutDurationMS>0) {
			// A positive timeout becomes an absolute deadline: 3000 requested at clock 10000 gives
			// 13000. A timeout of 0 leaves timeoutTimestamp at 0, meaning no deadline.
			me.timeoutTimestamp=TimingClock.currentTimeMillis()+timeoutDurationMS;
		}
		T wrap=createWrapMessage(conv, m);
		// Registering and writing under one lock ensures that the Reader, which also locks onetime
		// to look up replies, cannot see a reply before its entry exists; it also keeps the writes
		// made here from interleaving.
		synchronized (onetime){
			onetime.put(conv, me);
			mout.write(wrap);
			clearTimedOut();
		}
		if (callback!=null) return null;
		return me.waitForResponse();
	}

	private class Reader extends Thread
	{
		public Reader()
		{
			super("BasicMTTransactionClient-Reader");
		}


		/**
		 * Removing the entry means each conversation is answered only once; a duplicate reply, or
		 * one that arrives after the sweep or shutdown removed the entry, is logged and yields
		 * null so the loop skips it.
		 */
		private AbstractMTTransactionResponse<T> handleResponse(Integer conv, String fwdDebugMsg)
		{
			AbstractMTTransactionResponse<T> response;
			synchronized (onetime) {
				response=onetime.remove(conv);
			}
			if (response!=null) return response;

			System.out.println("[BasicMTTransactionClient] MTTransactionResponse was not found for conv:"+conv);
			return null;
		}

		@Override public void run()
		{
			Throwable failureError=null;
			try {
				while (!dead)
				{
					T m=min.read();
					int type=getType(m);
					
					// -1173209: error reply to a conversation
					if (type==-1173209	&& autoHandleExceptions) {
						Integer conv=getConversation(m);
						String errorLine=getErrorLine(m);
						String errorTrace=getErrorTrace(m);

						AbstractMTTransactionResponse<T> response=handleResponse(conv,"ERROR"+errorLine);
						if (response==null) continue;

						if (response.hasCallback()) {
							CallbackHandler<T> ch=new CallbackHandler<>(response,errorLine,errorTrace);
							while  (!callbackPool.runAsync(ch) && !discardCallbackWhenFull) {
								ThreadUtils.safeSleep(150);
							}
						} else {
							// Wakes the blocked caller, whose waitForResponse then throws an
							// IOException built from the error line and trace.
							response.responseError(errorLine,errorTrace);
						}
					}
					// -1524849380: wrapped reply payload for a conversation
					else if (type==-1524849380)
					{
						Integer conv=getConversation(m);
						T resp=getPayload(m);
						AbstractMTTransactionResponse<T> response=handleResponse(conv,""+getType(resp));
						if (response==null) continue;;
						if (response.hasCallback()) {
							CallbackHandler<T> ch=new CallbackHandler<>(response,resp);
							while  (!callbackPool.runAsync(ch) && !discardCallbackWhenFull) {
								ThreadUtils.safeSleep(150);
							}
						} else {
							response.response(resp);
						}
					}
					else
					{
						System.out.println("[BasicMTTransactionClient] Unexpected message type in BMTTransactionClient "+getType(m)+" / "+Integer.toHexString(getType(m)));
						continue;
					}
				}
			} catch (Throwable x) {
				Throwable root=x;
				while (root.getCause()!=null) root=root.getCause();
				lastFailure= ExceptionNameStripper.toFriendly(x);
				System.out.println("["+this.getName()+"] (Connection Terminated) "+x);
				// End of stream, a "Bad message size" message and a closed socket count as normal
				// endings, and nothing is printed once the client is already dead; only a logged
				// failure supplies a stack trace to pending callers.
				boolean log=!(root instanceof EOFException) &&
						!"Bad message size".equals(root.getMessage()) &&
						!(root instanceof SocketException && "Socket closed".equals(root.getMessage()));
				if (log && !dead) {
					x.printStackTrace();
					failureError=x;
				}
			} 

			try {
				// Setting dead before the map is emptied makes transactions that check it
				// afterwards fail at once instead of registering entries the Reader will never
				// answer.
				dead=true;
				AbstractMTTransactionResponse<T>[] keys;
				synchronized (onetime) {
					keys=onetime.values().toArray(new AbstractMTTransactionResponse[0]);
					onetime.clear();
				}
	
				for (AbstractMTTransactionResponse<T> response : keys) {
					// forward error to all waiting callers
					try {
					if (response!=null) {
						String trace=null;
						if (failureError!=null) trace= StackTracer.getStacktrace(failureError);
						// Each pending entry is woken with the failure text, which a blocking
						// caller rethrows as an IOException; a callback is also told directly, and
						// any exception from one entry is swallowed so the remaining entries are
						// still notified.
						response.responseError(lastFailure,trace);
						if (response.hasCallback()){
							response.getCallback().mtTransactionError(lastFailure,trace);
						}
					}
					} catch (Throwable t) {}
				}
			} catch (Throwable t) {}
		}
	}
	
	@Override public void close() throws Exception
	{
		// Closes the input, interrupts the Reader and marks the client dead; pending callers are
		// released when the Reader's loop ends and its shutdown code runs.
		min.close();
		reader.interrupt();
		dead=true;
	}
	
	/**
	 * Runs one delivery on the callback pool. A null payload selects the error path, so a reply
	 * whose payload is null reaches mtTransactionError with a null line and trace.
	 */
	static class CallbackHandler<T> implements Runnable
	{
		AbstractMTTransactionResponse<T> response;
		T payload;
		String errorLine,errorTrace;

		public CallbackHandler(AbstractMTTransactionResponse<T> response, String errorLine, String errorTrace) {
			this.response=response;
			this.errorLine=errorLine;
			this.errorTrace=errorTrace;
		}
		
		public CallbackHandler(AbstractMTTransactionResponse<T> response, T payload){
			this.response=response;
			this.payload=payload;
		}
		
		@Override public void run()
		{
			if (payload!=null) {
				response.getCallback().mtTransactionResponseReceived(payload);
			} else {
				response.getCallback().mtTransactionError(errorLine, errorTrace);
			}
		}
	}
}
