/*
 * Closes sockets through a TimeoutMap. closeSocketIfNoUpdate registers a socket with a timeout.
 * When the map expires it, objectTimedOut notifies the listener and closes the socket.
 * closeAndRemove closes a socket at once and drops its entry. The cleanup override resets a
 * counter, runs the map's own cleanup, and logs how many sockets were closed by timeouts during
 * that call.
 */
package utils.progtools;

import java.net.Socket;

import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;

public class SocketCloseTimeoutMap implements TimeoutMapListener<Socket,Socket> {
	
	final Object timeouts_LOCK = new Object();
	final TimeoutMap<Socket,Socket> timeouts;
	
	final String name;
	private final SocketTimeoutMapListener listener;
	
	public SocketCloseTimeoutMap(String name, SocketTimeoutMapListener listener) {
		timeouts = new SocketTimeoutMapImpl();
		this.name = name;
		this.listener = listener;
	}
	
	public void closeSocketIfNoUpdate(Socket sock, int timeout) {
		synchronized (timeouts_LOCK) {
			timeouts.put(sock, sock, timeout, this);
		}
	}
	
	public void closeAndRemove(Socket sock) {
		try {
			sock.close();
		}
		catch (Exception e) { }
		synchronized (timeouts_LOCK) {
			try {
				timeouts.remove(sock);
			}
			catch (Exception e) { }
		}
	}
	
	public static interface SocketTimeoutMapListener {
		void socketClosedAll(String name, Socket sock, String reason);
	}
	
	@Override
	public void objectTimedOut(Socket key, Socket val) {
		try {
			try {
				// Only sockets still open notify the listener and add to the count; close is
				// attempted either way, and every exception is ignored.
				if (!key.isClosed()) {		
					if (listener!=null) listener.socketClosedAll(name, key, "timeout");
					socketClosureCount++;
				}
			}
			catch (Exception e) { }
			key.close();
		}
		catch (Exception e) { }
	}

	private int socketClosureCount = 0;
	
	private class SocketTimeoutMapImpl extends TimeoutMap<Socket, Socket> {
		public SocketTimeoutMapImpl() {
			super("SocketCloseTimeoutMap");
		}

		@Override
		protected void cleanup() {
			socketClosureCount=0;
			super.cleanup();
			if (socketClosureCount>0) System.out.println("[SocketCloseMap " + name + "] Closed " + socketClosureCount + " sockets due to timeouts...");
		}
	}
}
