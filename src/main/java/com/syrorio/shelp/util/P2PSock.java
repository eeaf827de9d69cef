package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.tcp.TcpEndpoint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import valriza.message.Message;

/**
 * A direct TCP connection to the other end of a session, bypassing the server: the first of the
 * other end's addresses that answers is used for a plain NodeLink.
 */
public class P2PSock {
	private String host;
	private int port;
	private NodeLink nl;

	/**
	 * Finds which of the other end's addresses can be reached.
	 * @param hosts The other end's addresses, one string each.
	 * @param remotePort The port it listens on.
	 * @param timeout Milliseconds to wait overall.
	 * @throws IOException If none answers in time.
	 */
	public void connect(Message hosts, int remotePort, int timeout) throws IOException {
		long deadline = System.currentTimeMillis() + timeout;
		IOException last = null;
		for (int i = 0; i < hosts.length(); i++) {
			String candidate = hosts.getAsString(i);
			int left = (int) (deadline - System.currentTimeMillis());
			if (left <= 0) break;
			// Share what is left of the time among the remaining addresses.
			int each = Math.max(1000, left / (hosts.length() - i));
			try (Socket probe = new Socket()) {
				probe.connect(new InetSocketAddress(candidate, remotePort), Math.min(each, left));
				host = candidate;
				port = remotePort;
				System.out.println("[P2PSock] Reached " + host + ":" + port);
				return;
			} catch (IOException x) {
				System.out.println("[P2PSock] Unable to reach " + candidate + ":" + remotePort + " (" + x.getMessage() + ")");
				last = x;
			}
		}
		throw last != null ? last : new IOException("No address reached in " + timeout + "ms");
	}

	/**
	 * Opens the NodeLink over the address connect found.
	 */
	public void switchToBasicNL() throws Exception {
		if (host == null) {
			throw new IOException("Not connected");
		}
		Node me = new Node();
		Node them = new Node();
		me.setRemoteNodeAddress(them, new TcpEndpoint(host, port));
		nl = new NodeLink(me, them);
		nl.setFriendlyName("P2P direct TCP " + host + ":" + port);
	}

	/**
	 * @return The NodeLink switchToBasicNL opened, or null.
	 */
	public NodeLink getRawNL() {
		return nl;
	}
}
