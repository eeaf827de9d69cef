package com.syrorio.sdesktop.server;

/**
 * Process-wide switches of the customer-side desktop server.
 */
public class SimpleDesktopServer
{
	/**
	 * True when the session calls back through the support server, which then runs the handshake
	 * and the connect request.
	 */
	public static boolean callback_via_proxy_server = true;
}
