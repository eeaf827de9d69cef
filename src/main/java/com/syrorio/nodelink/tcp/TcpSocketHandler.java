package com.syrorio.nodelink.tcp;

import java.net.Socket;

/** Interface returned by {@link TcpEndpoint#getAlternateSocketHandler()}, which is given
 * incoming TCP connections.
 *
 */
public interface TcpSocketHandler {
	/** Supplied with the initial bytes of a received socket data-stream (incoming to this
	 * server), and the incoming {@link Socket} object. */
	boolean incomingSocket(byte[] initial, Socket sock);
	/** Supplied with an incoming {@link Socket} carrying Nodelink traffic. */
	void incomingNodelinkSocket(Socket sock);
}
