/*
 * Wraps a socket so that traffic through its streams is counted and each read or write is reported
 * to a shared close-timeout map. fixNIO is the entry point: it wraps a plain socket once and hands
 * the old and new sockets to SocketLeaks. When the wrapped socket has a SocketChannel,
 * getInputStream and getOutputStream build one channel-backed stream each, cache it and wrap it
 * per call in a tracking filter; otherwise they wrap the socket's own streams. Each tracking read
 * or write first calls the timeout map, then adds its byte count to BandwidthBreakdown under the
 * CommunicationSource built in the constructor.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.TraceableSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import utils.progtools.SocketCloseTimeoutMap;
import utils.stream.SocketLeaks;

public class WorkingNioSocket extends VerboseSocket implements TraceableSocket {

	/**
	 * Labels the connection by remote address and port; for an unconnected socket
	 * getRemoteSocketAddress returns null, and the resulting NullPointerException, like a failed
	 * cast, falls to the catch, which labels it by local port and puts the exception text in the
	 * id.
	 */
	public WorkingNioSocket(Socket s) {
		super(s);
		try {
			final InetSocketAddress addr = (InetSocketAddress) s.getRemoteSocketAddress();
			commsource = new CommunicationSource("Unknown", "TCP_" + System.currentTimeMillis(), addr.getAddress() + ":" + addr.getPort());
		} catch (Exception x) {
			commsource = new CommunicationSource("Unknown", "TCP_" + System.currentTimeMillis() + "-?-" + x, "" + s.getLocalPort());
		}
	}

	/**
	 * Stores the name for toString and passes it on to the closure tracer.
	 */
	@Override
	public void setHumanReadableName(String name) {
		hrname = name;
		tracer.setName(hrname);
	}

	final SocketClosureTracer tracer = new SocketClosureTracer();
	String hrname;
	CommunicationSource commsource;

	/**
	 * A socket that is already a WorkingNioSocket comes back unchanged, so calling fixNIO twice
	 * never stacks wrappers.
	 */
	public static Socket fixNIO(Socket sock) {
		if (sock instanceof WorkingNioSocket)
			return sock;
		final WorkingNioSocket newsock = new WorkingNioSocket(sock);
		SocketLeaks.replace(sock, newsock);
		return newsock;
	}

	/**
	 * Empty override silences the stack trace VerboseSocket prints on every forwarded call.
	 */
	protected void toot() {
	}

	static final SocketCloseTimeoutMap socketCloseTimeoutMap = new SocketCloseTimeoutMap("WorkingNioSocket", SocketCloseListenerHandler.INSTANCE);

	private class TrackingInputStream extends FilterInputStream {
		final Socket mysock = WorkingNioSocket.this;

		public TrackingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			// Each read first passes this wrapper and 300000 to the shared map, before it may
			// block.
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);
			int n = in.read();
			// A return of -1 at end of stream adds nothing here.
			if (n >= 0)
				BandwidthBreakdown.addTransfer(commsource, 1, true);
			return n;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);
			int n = in.read(b, off, len);
			BandwidthBreakdown.addTransfer(commsource, n, true);
			return n;
		}

		@Override
		public int read(byte[] b) throws IOException {
			// read(byte[], int, int) already records the transfer
			return read(b, 0, b.length);
		}
	}

	private class TrackingOutputStream extends FilterOutputStream {
		final Socket mysock = WorkingNioSocket.this;

		public TrackingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The byte count is recorded before the write, so it is counted even when out.write
			// throws.
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);
			BandwidthBreakdown.addTransfer(commsource, len, false);

			out.write(b, off, len);
		}

		@Override
		public void write(int b) throws IOException {
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, 300000);
			BandwidthBreakdown.addTransfer(commsource, 1, false);

			out.write(b);
		}

		@Override
		public void write(byte b[]) throws IOException {
			write(b, 0, b.length);
		}
	}

	/**
	 * Separate locks let the input and output streams be created concurrently; each guards only
	 * the lazy creation of its cached stream.
	 */
	private final Object in_LOCK = new Object();
	private final Object out_LOCK = new Object();

	private InputStream fixedin;
	private OutputStream fixedout;

	/**
	 * Each call returns a new TrackingInputStream, but when a channel exists they all read from
	 * the one cached fixedin; without a channel nothing is cached and each call wraps whatever the
	 * wrapped socket returns.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		SocketChannel channel;
		InputStream ret;

		// See if channel is available
		channel = this.getChannel();

		if (channel != null) {
			// See if stream already exists
			synchronized (in_LOCK) {
				if (fixedin == null) {
					// Stream doesn't exist
					// Create stream of channel
					ret = Channels.newInputStream(this.wrapChannel(channel));

					// Set stream to input stream
					fixedin = ret;
				} else
					// Stream exists
					ret = fixedin;
			} // End of lock
		} // End of channel != null
		else
			ret = s.getInputStream();
		ret = new TrackingInputStream(ret);
		return ret;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		SocketChannel channel;
		OutputStream ret;

		// See if channel is available
		channel = this.getChannel();

		if (channel != null) {
			// See if stream already exists
			synchronized (out_LOCK) {
				if (fixedout == null) {
					// Stream doesn't exist
					// Create stream of channel
					ret = Channels.newOutputStream(this.wrapChannel(channel));

					// Set stream to output stream
					fixedout = ret;
				} else
					// Stream exists
					ret = fixedout;
			} // End of lock
		} // End of channel != null
		else
			ret = s.getOutputStream();
		ret = new TrackingOutputStream(ret);
		return ret;
	}

	/**
	 * Declared without throws IOException, so callers need not catch it; stream close failures are
	 * swallowed so that closeAndRemove always runs, and it receives the wrapped socket s while the
	 * tracking streams report this wrapper.
	 */
	@Override
	public void close() {
		tracer.closed();
		try {
			if (fixedin != null)
				fixedin.close();
		} catch (Exception e) {
		}
		try {
			if (fixedout != null)
				fixedout.close();
		} catch (Exception e) {
		}
		socketCloseTimeoutMap.closeAndRemove(s);
	}

	/**
	 * super.toString returns the wrapped socket's text without a trace because toot is empty;
	 * before setHumanReadableName is called the suffix reads [null].
	 */
	public String toString() {
		String string = super.toString();
		string += "[" + hrname + "]";
		return string;
	}

}
