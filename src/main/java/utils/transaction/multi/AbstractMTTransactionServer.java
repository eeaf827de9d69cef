/*
 * Runs a read loop on its own thread, started by the constructor, and hands each message to a
 * thread pool. run keeps calling readMessage until shutdown is set, a read returns null or an
 * IOException is thrown, and passes each message to processMessage. processMessage wraps it in an
 * AbstractMessageHandler for a pool thread, which dispatches on getType: one type goes to the
 * singles listener, the other runs through the async or synchronous listener. Unless the async
 * listener owns the reply, the handler writes a wrapped response or an error through
 * sendTransactionResponse under mout_LOCK. Subclasses supply the type, conversation and payload
 * accessors and both reply factories.
 */
package utils.transaction.multi;

import java.io.IOException;

import valriza.progtools.StackTracer;

import utils.message.TrackingBoutPool;
import utils.progtools.OnDemandThreadPool;
import utils.transaction.AbstractSinglesListener;
import utils.transaction.AbstractTransactionAsyncListener;
import utils.transaction.AbstractTransactionListener;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionResponseWriter;
import utils.transaction.AbstractTransactionServerListener;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.TransactionServer;

/**
 * Reads messages on its own thread and hands each one to a thread pool for
 * handling.
 * 
 * @param <T>	your message type. Probably what you want to do in order to use
 *		this class is to extend it and define the abstract methods.
 */
public abstract class AbstractMTTransactionServer<T> extends Thread implements TransactionServer<T> {

	
	protected AbstractTransactionReader<T> reader;
	AbstractTransactionWriter<T> writer;
	
	/**
	 * tl always receives transactions; al is the same object when it is an async listener, sl is
	 * told when run ends, and ml receives single messages.
	 */
	AbstractTransactionListener<T> tl;
	AbstractTransactionAsyncListener<T> al;
	AbstractTransactionServerListener<T> sl;
	AbstractSinglesListener<T> ml;
	
	/**
	 * Serializes writer.write, since several pool threads may send replies at once.
	 */
	final Object mout_LOCK = new Object();
	
	OnDemandThreadPool tp;
	boolean discardWhenFull;
	
	/**
	 * When true, a throwing listener is answered with an error message; when false the exception
	 * reaches the handler's catch, is printed, and no reply is written.
	 */
	boolean autoHandleExceptions = false;
	public void setAutoHandleExceptions(boolean b) {
		autoHandleExceptions = b;
	}
	
	/**
	 * Checked before each read and before submitting, so setting it does not unblock a read that
	 * is already waiting.
	 */
	boolean shutdown = false;
	
	
	/**
	 * Reply factories; conv is copied from the request so the peer can match the reply.
	 */
	protected abstract T createErrorMessage(Integer conv, String errorText, String stack);	// IN: conv, error-mess, stack-trace
	protected abstract T createWrapMessage(Integer conv, T resp);	// IN: conv, in-reply-to message
	
	
	public AbstractMTTransactionServer(String name, AbstractTransactionReader<T> reader, AbstractTransactionWriter<T> writer,
			AbstractTransactionListener<T> tl, int maxThreads, int maxBuffered, boolean discardWhenFull) {
		
		super("MTTransactionServer-"+name);
		
		this.reader = reader;
		this.writer = writer;
		this.tl = tl;
		// Deciding this once here fixes for the server's lifetime whether replies are written by
		// the handler or by the listener.
		if (tl instanceof AbstractTransactionAsyncListener)
			al = (AbstractTransactionAsyncListener)tl;
		
		this.discardWhenFull = discardWhenFull;
		
		tp = new OnDemandThreadPool("MTTransactionServer-"+name, maxThreads, maxBuffered, 5);
		
		// Reading starts before a subclass constructor or setSingleMessageListener has run, so
		// early single messages meet a null ml and are dropped.
		start();
	}
	
	public void shutdown() {
		this.shutdown = true;
	}
	
	/**
	 * NB this will only get messages sent from client to server asynchronously
	 */
	public void setSingleMessageListener(AbstractSinglesListener<T> listener) {
		this.ml = listener;
	}
	
	
	
	
	public abstract int getType(T m);

		
	public abstract int getConversation(T m);
	
	public abstract T getPayload(T m);
	
	
	/**
	 * Each handler captures the pool current at submission and calls deallocateAll on it when it
	 * finishes.
	 */
	protected TrackingBoutPool tracking = null;

	
	@Override public void run() {
		try {
			while (!shutdown) {
					
				try {
					T m = readMessage();

					// A null read ends the loop; the finally block still notifies sl.
					if (m == null) {
						return;
					}
					
					processMessage(m);
				}
				catch (IOException x) {
					return;
				}
			}
			
		}
		finally {
			if (sl != null)
				sl.serverEnding(this, tl);
		}
		
	}
	
	
	protected T readMessage() throws IOException {
		return reader.read();
	}
	
	protected void processMessage(T m) {
		// Messages read after shutdown is set are dropped instead of queued.
		if (!shutdown) {
			final AbstractMessageHandler job = new AbstractMessageHandler(m, tracking);
			
			tp.runAsync(job, !discardWhenFull);
		}
	}
	
	class AbstractMessageHandler implements Runnable {
		T m;
		TrackingBoutPool tracking;
		
		public AbstractMessageHandler(T m, TrackingBoutPool tracking) {
			this.m = m;
			this.tracking = tracking;
		}
		
		@Override
		public void run() {
			try {
				int type = getType(m);
				
				if (type == -1289964772) {	// single message
					T incoming = getPayload(m);
					// From here only the payload is referenced while the listener runs.
					m = null;
					if (ml != null)
						ml.doMessage(incoming);
				}
				else if (type == -1524849380) {	// transaction
					Integer conv = getConversation(m);
					T incoming = getPayload(m);
					m = null;
						
					T resp = null;
					Throwable error = null;
					
					if (autoHandleExceptions) {
						if (al != null) {
							try {
								al.doAsyncTransaction(incoming, new ConversationResponder(conv));
							}
							catch (Throwable t) {
								error = t;
							}
						}
						else {
							try {
								resp = tl.doTransaction(incoming);
							}
							catch (Throwable t) {
								error = t;
							}
						}
					}
					else {
						if (al != null) {
							al.doAsyncTransaction(incoming, new ConversationResponder(conv));
						}
						else {
							resp = tl.doTransaction(incoming);
						}
					}
					
					
					// An async listener owns the reply through its ConversationResponder, so
					// nothing is written here unless it threw.
					if (al == null || error != null) {	// sending resp NOT handled by user
						incoming = null;
						sendTransactionResponse(conv, error, resp);
					}
				}
				else {
					System.out.println("[BasicMTTransactionServer] Unexpected message type "+getType(m));
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
			finally {
				if (tracking != null)
					tracking.deallocateAll();
			}
		}
	}

	/**
	 * Carries the conversation number to the async listener so its later reply can be matched to
	 * the request.
	 */
	class ConversationResponder implements AbstractTransactionResponseWriter<T> {
		Integer conv;
		
		public ConversationResponder(Integer conv) {
			this.conv = conv;
		}
	}
	
	/**
	 * An error takes precedence over resp; its text is the throwable's toString and the stack
	 * trace gets a marker line appended. A failed write is printed and not rethrown.
	 */
	private void sendTransactionResponse(Integer conv, Throwable error, T resp) {
		try {
			T wrap = null;
			if (error != null) {
				wrap = createErrorMessage(conv, ""+error, StackTracer.getStacktrace(error)+"\tat (MMTransactionClient vvv <-> ^^^ MTTransactionServer)");
			}
			else {
				wrap = createWrapMessage(conv, resp);
			}

			synchronized (mout_LOCK) {
				writer.write(wrap);
			}
		}
		catch (IOException x) {
			x.printStackTrace();
		}

	}

}
