package com.syrorio.nodelink.tcp;

/** Gives the Proxy-Authorization value for a tunnel through an HTTP proxy, or null for none. */
public interface SslProxyAuthProvider {
	public String getProxyAuthorization(String proxyHost, int proxyPort);
}
