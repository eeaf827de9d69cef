/*
 * Talks to one remote host and port through a single datagram socket. The constructor binds the
 * socket, resolves the host and starts a UDPReader that hands each unwrapped incoming datagram to
 * the listener, with this client as responder. Each send frames the bytes with UDPWrapUtil and
 * addresses them to the remote host. die sets terminated, closes the socket and then stops the
 * reader.
 */
package utils.udp.bidirectional;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import utils.stream.IpQuery;
import utils.udp.util.UDPWrapUtil;

/**
 * Sends wrapped datagrams to a single remote address and passes received
 * datagrams to the listener.
 */
public class UDPClient implements UDPResponder {
	
	DatagramSocket dsock;
	InetAddress addr;
	int port;
	UDPReader reader;
	
	final UDPWrapUtil util = new UDPWrapUtil();
	
	UDPListener listener;
	private boolean terminated;

	
	@Override
	public String getHostFor(Object uid) {
		// The uid is ignored: every packet is reported as coming from the single configured remote
		// address.
		return addr.getHostAddress();
	}

	
	
	public DatagramSocket getUnderlyingSocket() {
		return dsock;
	}
	
	
	
	public UDPClient(String host, int port, UDPListener listener) throws IOException {
		this(host, port, listener, -1);
	}
	
	/**
	 * @param localport	if -1 opens a new DatagramSocket (with no preferred local binding)
	 */
	public UDPClient(String host, int port, UDPListener listener, int localport) throws IOException {
		// With -1 the system picks the port; if binding fails, port 0 on a LAN address from
		// IpQuery is tried instead.
		if (localport==-1) {
			try {
				dsock = new DatagramSocket();
			}
			catch (BindException x) {
				System.out.println("[UDPClient] Unable to bind to wildcard address, trying LAN IP");
				dsock = new DatagramSocket(0, IpQuery.getOneLanIP());
			}
		}
		else
			dsock = new DatagramSocket(localport);
		
		this.listener = listener;
		
		try {
			addr = InetAddress.getByName(host);
		}
		catch (IOException x) {
			dsock.close();
			throw x;
		}
		this.port = port;

		initReader(dsock);
	}
	
	private void initReader(DatagramSocket dgsock) {
		// A fresh lock object means no other reader shares receive calls on this socket; incoming
		// datagrams larger than 4096 bytes are truncated by the socket.
		reader = new UDPReader(new Object(), dgsock, 4096, listener, this);
		reader.setPriority(Thread.MAX_PRIORITY);

		reader.start();
	}
	
	@Override
	public String toString() {
		return "UDPClient("+getRemoteAddr()+")";
	}
	
	
	public String getRemoteAddr() {
		return addr+":"+port;
	}
	
	public int getLocalPort() {
		return dsock.getLocalPort();
	}
	
	public void dieButLeaveSocket() {
		try {
			reader.die();
		}
		catch (Throwable ignored) {}
	}
	
	public void die() {	// clean shutdown
		terminated = true;
		try {
			dsock.close();
		}
		catch (Throwable ignored) {}

		dieButLeaveSocket();
	}
	
	public void send(byte[] dat) throws IOException {
		send(dat, null);
	}
	
	public void send(byte[] dat, Object uid) throws IOException {
		// The uid is passed on but the destination is always addr and port.
		send(dat, 0, dat.length, uid);
	}
	
	public void send(byte[] dat, int off, int len, Object uid) throws IOException {
		// Holding util keeps framing and sending of one packet together when several threads send
		// at once.
		synchronized (util) {
			DatagramPacket dp = util.wrap(dat, off, len);
			dp.setAddress(addr);
			dp.setPort(port);
			dsock.send(dp);
		}
	}
}
