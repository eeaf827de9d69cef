/*
 * Waits for one inbound connection on a given ServerSocket as an Attempt, with no retries,
 * optionally requiring the first int the peer sends to match an expected value within eight
 * seconds. When shutdown was requested, the server socket is closed after the accept ends, whether
 * or not it succeeded, and also on abort.
 */
package com.syrorio.nodelink.attempt.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import utils.stream.StreamUtils;

public class ServerSocketConnectAttempt implements SocketConnectAttempt {
	final ServerSocket ssock;
	final boolean shutdown;
	final long delay;
	boolean expectData = false;
	int expected;
	Socket sock;
	boolean aborted = false;
	boolean finished=false;
	boolean success = false;
	public ServerSocketConnectAttempt(ServerSocket ssock, boolean andShutdown, long delay) {
		this.ssock = ssock;
		this.delay = delay;
		this.shutdown = andShutdown;
	}
	public void setExpectedFirstData(int expected) {
		expectData = true;
		this.expected = expected;
	}
	public Socket getSocket() {
		return sock;
	}
	/**
	 * When shutdown is set, closing the server socket also ends a blocked accept with an
	 * exception, so attemptNow returns.
	 */
	public void abortAttempt() {
		aborted = true;
		try {
			System.out.println("[ServerConnect] Aborted - closing socket as precaution " + sock);
			sock.close();
		} catch (Throwable t) {}
		success = false;
		finished = true;
		if (shutdown) {
			try {
				System.out.println("[ServerConnect] Closing server socket as instructed " + ssock);
				ssock.close();
			} catch (Throwable t) {}
		}
	}
	public void attemptNow() {
		try {
			// Blocks with no timeout until a peer connects or the server socket is closed.
			sock = ssock.accept();
			if (aborted) {
				try {
					System.out.println("[ServerConnect] Aborted - closing socket after creation " + sock);
					sock.close();
				} catch (Throwable t) {}
			} else {
				try {
					if (expectData) {
						InputStream in = sock.getInputStream();
						sock.setSoTimeout(8000);    // allow for extreme lag
						int first = StreamUtils.readInt(in); // may block
						if (first != expected) {
							try {
								sock.close(); // forcibly kill it
							} catch (Exception x) {}
							throw new IOException("Expected data not received data");
						}
						sock.setSoTimeout(0); // remove timeout now we got the data
					}
				} catch (Exception x) {
					success = false;
					try {
						sock.close();
					} catch (Throwable t) {}
					throw new IOException("Connection cancelled or invalid");
				}
				success = true;
				System.out.println("[ServerConnect] Success - got socket " + sock);
			}
		} catch (IOException x) {
		}
		finished = true;
		// With shutdown set, the server socket accepts only this one connection.
		if (shutdown) {
			try {
				System.out.println("[ServerConnect] Closing server socket as instructed " + ssock);
				ssock.close();
			} catch (Throwable t) {}
		}
	}
	public long getDelay() {
		return delay;
	}
	public boolean isFinished() {
		return finished;
	}
	public boolean wasSuccessful() {
		return success;
	}
	public String toString() {
		return "Server connection on " + ssock;
	}
	public boolean isAborted() {
		return aborted;
	}
}
