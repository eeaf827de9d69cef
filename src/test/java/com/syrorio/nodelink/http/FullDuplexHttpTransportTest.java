package com.syrorio.nodelink.http;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.nodelink.Node;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class FullDuplexHttpTransportTest {

	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void refusedRequestsBackOffBeforeTheInitialConnectGivesUp() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
		FullDuplexHttpTransport t = new FullDuplexHttpTransport(new Node());
		t.sendPacketTo(new Node(), new HttpEndpoint(new URL("http://127.0.0.1:" + port + "/data")), new byte[] { 1 }, false);
		Thread.sleep(2000);
		assertFalse(t.dead, "gave up without backing off: " + t.deadReason);
		for (int i = 0; i < 150 && !t.dead; i++) Thread.sleep(100);
		assertTrue(t.dead, "still gives up the initial connect");
	}
}
