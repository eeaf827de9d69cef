/*
 * Callback for a registered path: it either returns reply bytes for a request body or serves the
 * open socket itself as a stream.
 */
package com.syrorio.nodelink.http.extend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public interface HttpRequestProcessor {
	public byte[] processHttpRequest(byte[] data, boolean calledByReverseFullDuplexClient, InetAddress addr)
			throws Exception;
	public void processHttpRequest(Socket sock, InputStream in, OutputStream out, boolean calledByReverseFullDuplexClient, InetAddress addr)
			throws Exception;
	boolean isStreamProcessor();
	int getStreamContentLength();
	Object getLockObject();
}
