/*
 * Connects a client socket to host and port as an Attempt, trying up to retries+1 times and
 * sleeping retryDelay after each connect IO failure. When setExpectedFirstData was called, the
 * peer's first int must match the expected value within eight seconds, or the attempt ends
 * unsuccessfully without more tries. main builds one layer of five local attempts and, after one
 * succeeds, sends urgent data on its socket ten times, one second apart.
 */
package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import utils.stream.StreamUtils;

public class ClientSocketConnectAttempt implements SocketConnectAttempt {
	final String host;
	final int port;
	final int retries;
	final long retryDelay;
	final long delay;
	final long connectTimeout;
	boolean expectData = false;
	int expected;
	Socket sock;
	boolean aborted = false;
	boolean finished=false;
	boolean success = false;
	/**
	 * Uses a connect timeout of 8000 ms.
	 */
	public ClientSocketConnectAttempt(String host, int port, int retries, long retryDelay, long delay) {
		this(host, port, retries, 8000, retryDelay, delay);
	}
	public ClientSocketConnectAttempt(String host, int port, int retries, long connectTimeout, long retryDelay, long delay) {
		this.host = host;
		this.port = port;
		this.retries = retries;
		this.retryDelay = retryDelay;
		this.delay = delay;
		this.connectTimeout = connectTimeout;
	}
	public Socket getSocket() {
		return sock;
	}
	/**
	 * Closes the current socket, which can cut short a read in progress, and marks the attempt
	 * finished without success.
	 */
	public void abortAttempt() {
		aborted = true;
		try {
			System.out.println("[ClientConnect] Aborted - closing socket as precatution " + sock);
			sock.close();
		} catch (Throwable t) {}
		success = false;
		finished = true;
	}
	public void attemptNow() {
		// retries of 0 gives one try; retries of 10 gives eleven.
		for (int i=0;i<retries+1;i++) {
			try {
				sock = new Socket();
				// The timeout is in milliseconds and cast to int.
				sock.connect(new InetSocketAddress(host, port), (int)connectTimeout);
				// If the attempt was aborted while connecting, the new socket is closed and not
				// kept.
				if (!aborted) {
					try {
						if (expectData) {
							InputStream in = sock.getInputStream();
							// Bounds the blocking read of the first int to eight seconds.
							sock.setSoTimeout(8000);   // allow for extreme lag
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
						try {
							sock.close();
						} catch (Throwable t) {}
						success = false;
						break;
					}
					System.out.println("[ClientConnect] Success - got socket " + sock);
					success = true;
					break;
				} else {
					try {
						System.out.println("[ClientConnect] Aborted - closing socket after creation " + sock);
						sock.close();
					} catch (Throwable t) {}
				}
			} catch (IOException x) {
				try {
					Thread.sleep(retryDelay);
				} catch (Exception x2) {}
			}
		}
		finished = true;
	}
	/**
	 * Takes effect only if called before attemptNow runs.
	 */
	public void setExpectedFirstData(int expected) {
		expectData = true;
		this.expected = expected;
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
		return "Client connection to " + host + ":" + port;
	}
	public static void main(String[] blah) throws Exception  {
		ConcurrentAttempt ca = new ConcurrentAttempt();
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 1000, 10, 1000, 100));
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 2000, 10, 1000, 500));
		ca.appendAttemptToCurrentLayer(new ServerSocketConnectAttempt(new ServerSocket(9999), true, 0));
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 8888, 10, 1000, 3000));
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 8080, 10, 1000, 3000));
		
		Attempt success = ca.attemptNow();
		// The cast holds here because every attempt in the layer is a SocketConnectAttempt.
		Socket sock = ((SocketConnectAttempt)success).getSocket();
		System.out.println(sock);
		for (int i=0;i<10;i++) {
			Thread.sleep(1000);
			sock.sendUrgentData(2);
			System.out.println("OK");
		}
	}
	public boolean isAborted() {
		return aborted;
	}
}
