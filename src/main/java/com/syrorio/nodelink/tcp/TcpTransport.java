package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.TraceableSocket;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.nodelink.utils.WorkingNioSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries nodelink packets over TCP. A connection starts with a magic number, then each packet is
 * the length-prefixed UID of the sending node followed by the length-prefixed packet.
 */
public class TcpTransport implements Transport {

	public static boolean VERBOSE_TCPTRANSPORT_HANDLING_ERRORS = false;
	public static boolean VERBOSE_SOCKETEXCEPTIONS = false;
	public static boolean VERBOSE_NEW_SOCKETS = false;

	/** First int written on a nodelink TCP connection; anything else goes to the endpoint's socket handler. */
	static final int NL_MAGIC = 1313098828;

	Node mynode;
	final long tcpConnectTimeout;

	final Object socks_LOCK = new Object();
	final HashMap<String, Connection> socks = new HashMap<String, Connection>();
	final Object connect_LOCK = new Object();
	final ArrayList<ServerSocket> servers = new ArrayList<ServerSocket>();
	final HashMap<String, InetAddress> fromAddresses = new HashMap<String, InetAddress>();

	boolean dropAll = false;

	public TcpTransport(Node selfnode, long tcpConnectTimeout) {
		mynode = selfnode;
		this.tcpConnectTimeout = tcpConnectTimeout;
	}

	@Override
	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean synchronous) throws Exception {
		sendPacketTo(mynode, target, ep, data, synchronous);
	}

	@Override
	public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean synchronous) throws Exception {
		if (dropAll) return;
		TcpEndpoint et = (TcpEndpoint) ep;
		Connection c = getConnection(target.getUID());
		if (c == null) {
			if (et.isServerEndpoint()) throw new IOException("[TcpTransport] No connection from " + target + " to answer on");
			synchronized (connect_LOCK) {
				c = getConnection(target.getUID());
				if (c == null) {
					c = new Connection(connect(et), et);
					synchronized (socks_LOCK) {
						socks.put(target.getUID(), c);
					}
					c.start();
				}
			}
		}
		try {
			c.write(sentFrom.getUIDasBytes(), data);
		} catch (IOException x) {
			if (VERBOSE_SOCKETEXCEPTIONS) System.out.println("[TcpTransport] Write to " + target + " failed: " + x);
			c.close();
			throw x;
		}
	}

	private Connection getConnection(String uid) {
		synchronized (socks_LOCK) {
			Connection c = socks.get(uid);
			if (c != null && c.dead) {
				socks.remove(uid);
				c = null;
			}
			return c;
		}
	}

	private Socket connect(TcpEndpoint et) throws IOException {
		if (et.sres.requestCreateOrQuit("TcpTransport " + et)) {
			throw new IOException("[TcpTransport] Too many connection attempts to " + et);
		}
		Socket s;
		if (et.ssl) {
			s = SslToTcp.createSslMappedTcpSocket(et.host, et.port);
		} else {
			s = new Socket();
			if (et.bindIp != null) s.bind(new InetSocketAddress(InetAddress.getByName(et.bindIp), 0));
			try {
				if (et.proxyhost != null) {
					s.connect(new InetSocketAddress(et.proxyhost, et.proxyport), (int) tcpConnectTimeout);
					proxyConnect(s, et);
				} else {
					s.connect(new InetSocketAddress(et.host, et.port), (int) tcpConnectTimeout);
				}
			} catch (IOException x) {
				try { s.close(); } catch (Exception e) {}
				throw x;
			}
		}
		s.setTcpNoDelay(true);
		s = WorkingNioSocket.fixNIO(s);
		if (s instanceof TraceableSocket) ((TraceableSocket) s).setHumanReadableName("TcpTransport " + et);
		if (VERBOSE_NEW_SOCKETS) System.out.println("[TcpTransport] New socket to " + et + " from local port " + s.getLocalPort());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(NL_MAGIC);
		out.flush();
		return s;
	}

	/** Opens a tunnel through an HTTP proxy with CONNECT. */
	private void proxyConnect(Socket s, TcpEndpoint et) throws IOException {
		StringBuilder req = new StringBuilder();
		req.append("CONNECT ").append(et.host).append(':').append(et.port).append(" HTTP/1.1\r\n");
		req.append("Host: ").append(et.host).append(':').append(et.port).append("\r\n");
		if (et.auth != null) {
			String authorization = et.auth.getProxyAuthorization(et.proxyhost, et.proxyport);
			if (authorization != null) req.append("Proxy-Authorization: ").append(authorization).append("\r\n");
		}
		req.append("\r\n");
		OutputStream out = s.getOutputStream();
		out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
		out.flush();
		InputStream in = s.getInputStream();
		String status = readLine(in);
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[1].equals("200")) {
			throw new IOException("[TcpTransport] Proxy " + et.proxyhost + ":" + et.proxyport + " refused tunnel: " + status);
		}
		while (!readLine(in).isEmpty()) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) throw new IOException("End of stream");
			if (c != '\r') bout.write(c);
			if (bout.size() > 8192) throw new IOException("Line too long");
		}
		return new String(bout.toByteArray(), StandardCharsets.US_ASCII);
	}

	@Override
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		final TcpEndpoint e = (TcpEndpoint) ee;
		e.setIsServerEndpoint(true);
		final ServerSocket ssock = new ServerSocket();
		ssock.setReuseAddress(true);
		if (e.bindIp != null) ssock.bind(new InetSocketAddress(InetAddress.getByName(e.bindIp), e.port));
		else ssock.bind(new InetSocketAddress(e.port));
		synchronized (socks_LOCK) {
			servers.add(ssock);
		}
		Thread accepter = new Thread("TcpTransport$Accepter " + e) {
			public void run() {
				while (!ssock.isClosed()) {
					try {
						final Socket sock = ssock.accept();
						Thread t = new Thread("TcpTransport$Sniffer") {
							public void run() {
								sniff(sock, e);
							}
						};
						t.setDaemon(true);
						t.start();
					} catch (Exception x) {
						if (!ssock.isClosed() && VERBOSE_SOCKETEXCEPTIONS) System.out.println("[TcpTransport] Accept on " + e + " failed: " + x);
					}
				}
			}
		};
		accepter.setDaemon(true);
		accepter.start();
	}

	/** Reads the first bytes of an incoming socket and hands it to nodelink or to the endpoint's handler. */
	void sniff(Socket sock, TcpEndpoint e) {
		try {
			if (VERBOSE_NEW_SOCKETS) System.out.println("[TcpTransport] Incoming socket from " + sock.getRemoteSocketAddress() + " on " + e);
			sock.setSoTimeout(30000);
			byte[] initial = new byte[4];
			new DataInputStream(sock.getInputStream()).readFully(initial);
			int magic = ((initial[0] & 0xff) << 24) | ((initial[1] & 0xff) << 16) | ((initial[2] & 0xff) << 8) | (initial[3] & 0xff);
			TcpSocketHandler alt = e.getAlternateSocketHandler();
			if (magic != NL_MAGIC) {
				if (alt != null && alt.incomingSocket(initial, sock)) return;
				if (VERBOSE_TCPTRANSPORT_HANDLING_ERRORS) System.out.println("[TcpTransport] Unrecognised connection (" + magic + ") from " + sock.getRemoteSocketAddress());
				sock.close();
				return;
			}
			sock.setSoTimeout(0);
			sock.setTcpNoDelay(true);
			Socket nsock = WorkingNioSocket.fixNIO(sock);
			if (alt != null) alt.incomingNodelinkSocket(nsock);
			InetSocketAddress remote = (InetSocketAddress) sock.getRemoteSocketAddress();
			TcpEndpoint back = new TcpEndpoint(remote.getAddress().getHostAddress(), remote.getPort());
			back.setIsServerEndpoint(true);
			new Connection(nsock, back).start();
		} catch (Exception x) {
			if (VERBOSE_TCPTRANSPORT_HANDLING_ERRORS) System.out.println("[TcpTransport] Failed handling incoming socket: " + x);
			try { sock.close(); } catch (Exception x2) {}
		}
	}

	class Connection extends Thread {
		final Socket sock;
		final TcpEndpoint e;
		final DataOutputStream out;
		final DataInputStream in;
		volatile boolean dead = false;

		Connection(Socket sock, TcpEndpoint e) throws IOException {
			super("TcpTransport$Connection " + e);
			this.sock = sock;
			this.e = e;
			out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 65536));
			in = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 65536));
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}

		synchronized void write(byte[] from, byte[] data) throws IOException {
			if (dead) throw new IOException("[TcpTransport] Connection to " + e + " closed");
			out.writeInt(from.length);
			out.write(from);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		byte[] readBlock(int max) throws IOException {
			int len = in.readInt();
			if (len < 0 || len > max) throw new IOException("[TcpTransport] Invalid length " + len + " from " + e);
			byte[] b = new byte[len];
			in.readFully(b);
			return b;
		}

		public void run() {
			String known = null;
			try {
				while (!dead) {
					String fromnode = new String(readBlock(100000), StandardCharsets.UTF_8);
					byte[] dat = readBlock(10000000);
					e.lastReceivedData = System.currentTimeMillis();
					if (!fromnode.equals(known)) {
						// first packet from this node on this connection: answers go back down it
						synchronized (socks_LOCK) {
							Connection old = socks.put(fromnode, this);
							if (old != null && old != this) old.close();
							fromAddresses.put(fromnode, sock.getInetAddress());
						}
						mynode.setRemoteNodeAddress(new Node(fromnode), e, TcpTransport.this);
						known = fromnode;
					}
					if (!dropAll) mynode.processPacket(dat, fromnode);
				}
			} catch (Exception x) {
				if (!dead && VERBOSE_SOCKETEXCEPTIONS) System.out.println("[TcpTransport] Connection " + e + " ended: " + x);
			}
			close();
		}

		void close() {
			dead = true;
			try { sock.close(); } catch (Exception x) {}
			synchronized (socks_LOCK) {
				socks.values().removeIf(c -> c == this);
			}
		}
	}

	@Override
	public void cleanupAllConnections() throws Exception {
		Connection[] all;
		ServerSocket[] ss;
		synchronized (socks_LOCK) {
			all = socks.values().toArray(new Connection[0]);
			ss = servers.toArray(new ServerSocket[0]);
			servers.clear();
		}
		System.out.println("[TcpTransport] cleaning up " + all.length + " connections");
		for (Connection c : all) c.close();
		for (ServerSocket s : ss) {
			try { s.close(); } catch (Exception x) {}
		}
	}

	@Override
	public String getHumanReadableTransportSpecificConnectionInfoFor(Node target) {
		InetAddress addr;
		synchronized (socks_LOCK) {
			addr = fromAddresses.get(target.toString());
			Connection c = socks.get(target.getUID());
			if (addr == null && c != null) addr = c.sock.getInetAddress();
		}
		if (addr == null) return "TCP::127.0.0.1";
		return "TCP::" + addr.getHostAddress();
	}

	@Override
	public void dropAllPackets() { dropAll = true; }
	@Override
	public void stopDroppingAllPackets() { dropAll = false; }

	@Override
	public void setMyNode(Node me, Endpoint endpoint) {
		mynode = me;
	}

	@Override
	public void swapTargetsWith(Node myTarget, Transport transport, Endpoint endpoint, Node them) {
		if (!(transport instanceof TcpTransport)) return;
		// the connection to the other transport's target now serves mine
		TcpTransport other = (TcpTransport) transport;
		synchronized (socks_LOCK) {
			synchronized (other.socks_LOCK) {
				Connection theirs = other.socks.remove(them.getUID());
				Connection mine = socks.remove(myTarget.getUID());
				if (theirs != null) socks.put(myTarget.getUID(), theirs);
				if (mine != null) other.socks.put(them.getUID(), mine);
			}
		}
	}

	@Override
	public void copyTransportData(Node target, Node newPeer, Endpoint endpoint) {
		synchronized (socks_LOCK) {
			Connection c = socks.get(target.getUID());
			if (c != null) socks.put(newPeer.getUID(), c);
		}
	}

	@Override
	public boolean isProxiedConnection(Endpoint endpoint) {
		return ((TcpEndpoint) endpoint).proxyhost != null;
	}

	@Override
	public boolean isReliable() {
		return true;
	}
}
