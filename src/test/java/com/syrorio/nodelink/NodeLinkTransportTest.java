package com.syrorio.nodelink;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.udp.UdpEndpoint;

import java.io.DataInputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NodeLinkTransportTest {

	static int freeTcpPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
	}

	/** Opens a link from a client node to a server node over the endpoints; returns {client, server}. UDP links are flow controlled, as the program opens them. */
	static NodeLink[] link(Endpoint serverSide, Endpoint clientSide, boolean flowControlled) throws Exception {
		Node server = new Node();
		server.acceptIncomingOn(serverSide);
		CompletableFuture<NodeLink> accepted = CompletableFuture.supplyAsync(() -> {
			try { return new NodeLink(server, 30000, 120000, flowControlled, false); } catch (Exception x) { throw new RuntimeException(x); }
		});
		Node client = new Node();
		Node them = new Node();
		client.setRemoteNodeAddress(them, clientSide);
		NodeLink c = new NodeLink(client, them, 30000, 120000, flowControlled, false);
		return new NodeLink[] { c, accepted.get(60, TimeUnit.SECONDS) };
	}

	static void carryBothWays(NodeLink a, NodeLink b, int size) throws Exception {
		byte[] out = new byte[size];
		new Random(size).nextBytes(out);
		a.getOutputStream().write(out);
		a.getOutputStream().flush();
		byte[] in = new byte[size];
		new DataInputStream(b.getInputStream()).readFully(in);
		assertArrayEquals(out, in);

		b.getOutputStream().write(out, 0, 1000);
		b.getOutputStream().flush();
		byte[] back = new byte[1000];
		new DataInputStream(a.getInputStream()).readFully(back);
		for (int i = 0; i < 1000; i++) assertEquals(out[i], back[i]);
	}

	@Test
	void tcp() throws Exception {
		int port = freeTcpPort();
		NodeLink[] l = link(new TcpEndpoint("127.0.0.1", port), new TcpEndpoint("127.0.0.1", port), false);
		carryBothWays(l[0], l[1], 300000);
	}

	@Test
	void dataBufferedBeforeRemoteStopIsStillRead() throws Exception {
		int port = freeTcpPort();
		NodeLink[] l = link(new TcpEndpoint("127.0.0.1", port), new TcpEndpoint("127.0.0.1", port), false);
		byte[] out = new byte[1000];
		new Random(1000).nextBytes(out);
		l[0].getOutputStream().write(out);
		l[0].getOutputStream().flush();
		HoleyBigBuffer in = (HoleyBigBuffer) l[1].getInputStream();
		for (int i = 0; i < 300 && in.getSize() < out.length; i++) Thread.sleep(100);
		l[0].stop("all sent");
		for (int i = 0; i < 300 && l[1].isAlive(); i++) Thread.sleep(100);
		assertFalse(l[1].isAlive());
		byte[] got = new byte[out.length];
		new DataInputStream(in).readFully(got);
		assertArrayEquals(out, got);
	}

	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void deniedAttemptDoesNotHoldUpItsLayer() throws Exception {
		ConcurrentAttempt ca = new ConcurrentAttempt();
		ca.appendAttemptToCurrentLayer(new NodelinkAttempt(() -> "denied", new Node(), new Node(), 0, null, 0, () -> false));
		assertNull(ca.attemptNow());
	}

	@Test
	void udp() throws Exception {
		int port = freeUdpPort();
		NodeLink[] l = link(new UdpEndpoint("127.0.0.1", port), new UdpEndpoint("127.0.0.1", port), true);
		carryBothWays(l[0], l[1], 100000);
	}

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void httpStillWorksAfterIdle() throws Exception {
		URL url = new URL("http://127.0.0.1:" + freeTcpPort() + "/data");
		NodeLink[] l = link(new HttpEndpoint(url), new HttpEndpoint(url), false);
		carryBothWays(l[0], l[1], 100000);
		Thread.sleep(61000);
		carryBothWays(l[1], l[0], 5000);
	}
}
