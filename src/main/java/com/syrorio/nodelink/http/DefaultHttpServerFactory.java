/*
 * Runs a small HTTP/1.x server that routes request bodies to processors registered by URL path.
 * redirectUrlRequests stores a processor under its normalised path, then makes sure one PortServer
 * thread accepts connections on the URL's port. Each accepted socket gets its own ConnectionServer
 * thread, which reads requests one after another, looks up the processor under map_LOCK, and
 * either replies with the bytes it returns or gives it the open socket as a stream. Lookup uses
 * the path alone, so a registered path is answered on every port this factory listens on.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class DefaultHttpServerFactory implements HttpServerFactory {

	final Object map_LOCK = new Object();
	/**
	 * Keys are normalised paths such as "/node/". The map is guarded by map_LOCK because
	 * connection threads read it while registration may write it.
	 */
	final HashMap<String, HttpRequestProcessor> map = new HashMap<String, HttpRequestProcessor>();
	final Object ports_LOCK = new Object();
	/**
	 * Maps a port number, as a decimal string, to its listener thread. It is guarded by
	 * ports_LOCK.
	 */
	final HashMap<String, PortServer> ports = new HashMap<String, PortServer>();
	public DefaultHttpServerFactory() {	}
	
	public void redirectUrlRequests(URL url, HttpRequestProcessor transport) throws Exception {
		url.getHost();
		int port = url.getPort();
		// getPort returns -1 when the URL names no port, so 80 is used then.
		if (port == -1)
			port = 80;
		String res = url.getPath();
		res = normaliseResource(res);
		synchronized (map_LOCK) {
			map.put(res, transport);
		}
		ensureListeningOn(port);
	}
	
	/**
	 * Forces a leading and a trailing slash, so "node" and "/node" both become "/node/". An empty
	 * path becomes "/".
	 */
	private String normaliseResource(String res) {
		if (!res.startsWith("/"))
			res = "/" + res;
		if (!res.endsWith("/"))
			res = res + "/";
		return res;
	}
	
	private void ensureListeningOn(int port) throws Exception {
		synchronized (ports_LOCK) {
			String key = "" + port;
			// Only one listener is made per port. If the ServerSocket constructor throws, for
			// example because the port is taken, nothing is stored, so a later call tries again.
			if (ports.get(key) == null) {
				PortServer ps = new PortServer(port);
				ps.start();
				ports.put(key, ps);
			}
		}
	}

	/**
	 * A daemon accept thread for one port. A failed accept is printed and the loop carries on.
	 */
	private class PortServer extends Thread {
		ServerSocket ssock;
		public PortServer(int port) throws Exception {
			setName("DefaultHttpServerFactory$PortServer");
			ssock = new ServerSocket(port);
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}
		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			for (;;) {
				il.LOOP();
				try {
					Socket sock = ssock.accept();
					new ConnectionServer(sock).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class ConnectionServer extends Thread {
		final Socket sock;
		OutputStream out;
		InputStream in;
		final InetAddress addr;
		public ConnectionServer(Socket sock) throws Exception {
			this.sock = sock;
			addr = ((InetSocketAddress) sock.getRemoteSocketAddress()).getAddress();
			setName("DefaultHttpServerFactory$ConnectionServer");
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			// Each blocking read times out after 15 seconds until a stream processor clears the
			// timeout.
			sock.setSoTimeout(15000);
			out = new BufferedOutputStream(sock.getOutputStream());
			in = new BufferedInputStream(sock.getInputStream());
		}
		public void run() {
			boolean loop = true;
			boolean OK = false;
			InfiniteLoop il = new InfiniteLoop();
			while (loop) {
				il.LOOP();
				try {
					String s;
					OK = true;
					s = nextLine();
					OK = false;
					// A shared flag that, when set, closes this socket once and is cleared. Later
					// reads or writes on this connection then fail into the catch block.
					if (Robustness.BROKEN_UNDERLYING_CONNECTION) {
						sock.close();
						Robustness.BROKEN_UNDERLYING_CONNECTION = false;
					}
					if (s == null) {
						loop = false;
					} else {
						s = s.trim();
						String sl = s.toLowerCase();
						boolean isHead = sl.startsWith("head");
						boolean okHead = sl.startsWith("get") || sl.startsWith("head") || sl.startsWith("post");
						if (okHead) {
							// A request line ending in "1.0", such as "GET /node/ HTTP/1.0", gets
							// one response and then the connection closes.
							if (sl.endsWith("1.0"))
								loop = false;
							// Drops the method token and everything from the protocol version on:
							// "POST /node/?a=1 HTTP/1.1" leaves "/node/?a=1".
							s = s.substring(4, sl.lastIndexOf("http")).trim();
						} else {
							// unsupported request method: skip its headers
							String head;
							InfiniteLoop il2 = new InfiniteLoop();
							while (!(head = nextLine().trim()).isEmpty()) {
								il2.LOOP();
							}
							respondBad();
							continue;
						}
						String head;
						int contentLen = -1;
						InfiniteLoop il2 = new InfiniteLoop();
						while (!(head = nextLine().trim()).isEmpty()) {
							il2.LOOP();
							if (head.toLowerCase().contains("content-length")) {
								// Only Content-Length is read, taking the text after the last
								// colon. A value that is not a number throws and closes the
								// connection.
								contentLen = Integer.parseInt(head.substring(head.lastIndexOf(':')+1).trim());
							}
						}
						if (isHead) {
							// HEAD gets only a status and Content-Type, with no body and no
							// processor call.
							respondHead(null, "application/octet-stream");
						} else {
							// A GET or POST with no Content-Length header gets 501, and the
							// connection stays open for the next request.
							if (contentLen == -1) {
								respondBad();
								continue;
							}
							// strip query and fragment
							int n = s.indexOf('?');
							if (n != -1) {
								s = s.substring(0, n);
							}
							n = s.indexOf('#');
							if (n != -1) {
								s = s.substring(0, n);
							}
							s = normaliseResource(s);
							HttpRequestProcessor proc;
							synchronized (map_LOCK) {
								proc = map.get(s);
							}
							// An unknown path gets an empty 404 and ends the connection.
							if (proc == null) {
								write("HTTP/1.1 404 Not Found");
								write("Content-Length: 0");
								write("");
								loop = false;
								continue;
							}
							// A non-null lock object serialises every request to this processor
							// across all connections.
							if (proc.getLockObject() != null) {
								synchronized (proc.getLockObject()) {
									if (proc.isStreamProcessor()) {
										// a stream stays open while idle: only the request head is timed
										sock.setSoTimeout(0);
										// The 200 header carries the length the processor
										// declares. The processor then writes the body itself on
										// the same socket.
										respondDatStream(proc.getStreamContentLength(), "application/octet-stream");
										proc.processHttpRequest(sock, in, out, false, addr);
									} else {
										// Reads exactly contentLen body bytes, hands them to the
										// processor, and sends back whatever it returns.
										byte[] resp = proc.processHttpRequest(readBytes(in, contentLen), false, addr);
										respondDat(resp, "application/octet-stream");
									}
								}
							} else {
								if (proc.isStreamProcessor()) {
									// a stream stays open while idle: only the request head is timed
									sock.setSoTimeout(0);
									respondDatStream(proc.getStreamContentLength(), "application/octet-stream");
									proc.processHttpRequest(sock, in, out, false, addr);
								} else {
									byte[] resp = proc.processHttpRequest(readBytes(in, contentLen), false, addr);
									respondDat(resp, "application/octet-stream");
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception, including a read timeout, closes the socket and ends the
					// request loop.
					try {
						sock.close();
					} catch (Exception e2) {	}
					if (e instanceof SocketTimeoutException || (OK && e instanceof IOException)) {
					} else if (e instanceof IOException) {
					} else if (e instanceof SocketException) {
					}
					loop = false;
				}
			}
			try {
				sock.close();
			} catch (Exception e2) {}
		}
		
		private void respondDatStream(int dat, String mime) throws IOException {
			write("HTTP/1.1 200 OK");
			write("Content-Type: " + mime);
			write("Content-Length: " + dat);
			write("");
			out.flush();
		}
		
		private void respondDat(byte[] dat, String mime) throws IOException {
			write("HTTP/1.1 200 OK");
			write("Content-Type: " + mime);
			write("Content-Length: " + dat.length);
			write("");
			out.write(dat);
			out.flush();
		}
		
		private void respondHead(byte[] dat, String mime) throws IOException {
			write("HTTP/1.1 200 OK");
			write("Content-Type: " + mime);
			if (dat != null)
				write("Content-Length: " + dat.length);
			write("");
			out.flush();
		}
		
		private void respondBad() throws IOException {
			write("HTTP/1.1 501 Not Implemented");
			write("Content-Length: 0");
			write("");
		}
		
		private String nextLine() throws IOException {
			return new String(readLine(in), StandardCharsets.US_ASCII);
		}
		
		/**
		 * Each line gets CRLF and is flushed at once, so every header line goes out as its own
		 * flush.
		 */
		private void write(String str) throws IOException {
			str = str + "\r\n";
			out.write(str.getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		
		/**
		 * Reads up to LF, holding back one byte so that a CR just before the LF is dropped. "\r\n"
		 * gives an empty array. End of stream on the first byte throws, but end of stream mid-line
		 * returns the partial line.
		 */
		private byte[] readLine(InputStream in) throws IOException {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int last = -1;
			int c = in.read();
			if (c == -1)
				throw new IOException("End of stream");
			InfiniteLoop il = new InfiniteLoop();
			while (c != 10 && c != -1) {
				il.LOOP();
				if (last != -1)
					bout.write(last);
				last = c;
				c = in.read();
			}
			if (last != -1 && last != 13) //--- not the carriage return
				bout.write(last);
			return bout.toByteArray();
		}
		/**
		 * Reads in chunks of at most 64 KiB until len bytes arrive. It throws EOFException if the
		 * stream ends early, and returns an empty array for len 0.
		 */
		private byte[] readBytes(InputStream in, int len) throws IOException {
			if (len < 0)
				throw new IOException("Invalid content length");
			ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(len, 65536));
			byte[] b = new byte[Math.min(len, 65536)];
			int tot = 0;
			int read = 0;
			InfiniteLoop il = new InfiniteLoop();
			while (tot < len) {
				il.LOOP();
				read = in.read(b, 0, Math.min(b.length, len - tot));
				if (read == -1)
					throw new EOFException("End of stream");
				bout.write(b, 0, read);
				tot += read;
			}
			return bout.toByteArray();
		}
	}
}
