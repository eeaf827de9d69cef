/*
 * Describes a remote UDP address and port plus per-endpoint options that UdpTransport reads
 * directly: a socket to reuse, a fixed local port, a nonzero forwarding ID that marks the link as
 * proxied, and a clock time before which sends are skipped. newTransport builds a UdpTransport
 * with the ten-second connect timeout.
 */
package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEndpoint implements Endpoint
{
	InetAddress inetaddr;
	String host;
	final int port;
	final String stringval;
	/**
	 * -1 means no fixed local port, so the transport binds an ephemeral one.
	 */
	int lport=-1;
	boolean isServerEndpoint = false;
	long udpConnectTimeout = 1000 * 10; 
	String bindIp = null;

	long lastReceivedData = 0;

	UdpPacketHandler alt;
	short forwardingID=0;
	
	DatagramSocket useSock;
	
	long discardAllUntil = 0;
	
	
	public UdpEndpoint(String host,int port) {
		this.host = host;
		this.port = port;
		// If the lookup fails the stack trace is printed and inetaddr stays null.
		try {  inetaddr = InetAddress.getByName(host); } catch (Exception x) { x.printStackTrace(); }

		stringval = host + ":" + port;
	}

	public UdpEndpoint(InetAddress returnhost, int port) {
		this.inetaddr=returnhost;
		this.port = port;
		stringval = returnhost + ":" + port;
	}

	public void setExistingDatagramSocket(DatagramSocket dsock)
	{
		useSock = dsock;
	}
	
	public boolean hasForwardingID()
	{
		return forwardingID!=0;
	}
	
	public void setForwardingID(short fid)
	{
		this.forwardingID = fid;
	}

	
	public String toString()
	{
		return stringval;
	}

	@Override
	public Transport newTransport(Node n) {
		return new UdpTransport(n,udpConnectTimeout);
	}

	public void setIsServerEndpoint(boolean b)
	{
		isServerEndpoint = b;
	}

	public UdpPacketHandler getAlternateSocketHandler() {
		return alt;
	}	
			
}
