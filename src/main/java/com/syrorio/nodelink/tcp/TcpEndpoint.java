package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.SocketRestrictor;

/**
 * Provides a basic implementation for any {@link Node} to be addressable and
 * communicable via TCP.<hr>
 * <p>
 * Each {@linkplain Node} has an associated {@linkplain Endpoint}. This object
 * basically describes the information required to connect to the Endpoint.<br>
 * 
 *
 */
public class TcpEndpoint implements Endpoint {

	final String host;
	final int port;
	String stringval;

	String proxyhost;
	int proxyport;
	SslProxyAuthProvider auth;
	boolean ssl;
	boolean isServerEndpoint = false;
	long tcpConnectTimeout = 1000*10;
	long lastReceivedData = 0;
	String bindIp = null;
	TcpSocketHandler alt;

	/** Whether the transport should actively try to keep a connection to the remote endpoint. Always {@code false}. */
	final boolean aggressiveReconnect = false;

	final SocketRestrictor sres = new SocketRestrictor();
	
	public TcpEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
		stringval = host + ":" + port;
	}
	public String toString() {
		return stringval;
	}
	public Transport newTransport(Node n) {
		return new TcpTransport(n, tcpConnectTimeout);
	}
	/** Marks whether this endpoint belongs to a server-side {@link Node}. */
	public void setIsServerEndpoint(boolean b) {
		isServerEndpoint = b;
	}
	public boolean isServerEndpoint() {
		return isServerEndpoint;
	}
	/** Returns the handler for incoming TCP connections, which may be {@code null}. */
	public TcpSocketHandler getAlternateSocketHandler() {
		return alt;
	}
}
