/*
 * Wraps an existing Socket so that each overridden method prints a stack trace of its caller to
 * standard error before forwarding the call to the wrapped socket. The overridden methods read and
 * change only the wrapped socket, never the Socket state this class inherits. Subclasses can
 * silence the trace by overriding toot. They can also turn a raw byte channel into a timeout-aware
 * one through wrapChannel.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * Extending Socket lets this wrapper be passed wherever a Socket is expected; the implicit
 * no-argument Socket constructor creates an unconnected base socket that the delegating methods
 * ignore.
 */
public class VerboseSocket extends Socket {
	final boolean DEBUG = false;
	/**
	 * The delegate that receives every forwarded call; it is public so callers can reach the real
	 * socket, and the constructor stores it without a null check, so a null here only fails on the
	 * first forwarded call.
	 */
	public final Socket s;

	public VerboseSocket(Socket s) {
		this.s = s;
	}

	/**
	 * Creates an exception only to capture the current stack and prints it to standard error;
	 * nothing is thrown, so the forwarded call that follows still runs.
	 */
	protected void toot() {
		new Exception("VerboseSocket").printStackTrace();
	}

	public void bind(SocketAddress bindpoint) throws IOException {
		toot();
		s.bind(bindpoint);
	}

	/**
	 * The trace is printed before the delegate closes, so it appears even if close throws.
	 */
	public void close() throws IOException {
		toot();
		s.close();
	}

	public void connect(SocketAddress endpoint) throws IOException {
		toot();
		s.connect(endpoint);
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		toot();
		s.connect(endpoint, timeout);
	}

	public SocketChannel getChannel() {
		toot();
		return s.getChannel();
	}

	public InetAddress getInetAddress() {
		toot();
		return s.getInetAddress();
	}

	/**
	 * The stream comes straight from the wrapped socket, so reads on it bypass this class and
	 * print no trace; only fetching the stream is logged.
	 */
	public InputStream getInputStream() throws IOException {
		toot();
		return s.getInputStream();
	}

	public boolean getKeepAlive() throws SocketException {
		toot();
		return s.getKeepAlive();
	}

	public InetAddress getLocalAddress() {
		toot();
		return s.getLocalAddress();
	}

	public int getLocalPort() {
		toot();
		return s.getLocalPort();
	}

	public SocketAddress getLocalSocketAddress() {
		toot();
		return s.getLocalSocketAddress();
	}

	public boolean getOOBInline() throws SocketException {
		toot();
		return s.getOOBInline();
	}

	public OutputStream getOutputStream() throws IOException {
		toot();
		return s.getOutputStream();
	}

	public int getPort() {
		toot();
		return s.getPort();
	}

	public int getReceiveBufferSize() throws SocketException {
		toot();
		return s.getReceiveBufferSize();
	}

	public SocketAddress getRemoteSocketAddress() {
		toot();
		return s.getRemoteSocketAddress();
	}

	public boolean getReuseAddress() throws SocketException {
		toot();
		return s.getReuseAddress();
	}

	public int getSendBufferSize() throws SocketException {
		toot();
		return s.getSendBufferSize();
	}

	public int getSoLinger() throws SocketException {
		toot();
		return s.getSoLinger();
	}

	public int getSoTimeout() throws SocketException {
		toot();
		return s.getSoTimeout();
	}

	public boolean getTcpNoDelay() throws SocketException {
		toot();
		return s.getTcpNoDelay();
	}

	public int getTrafficClass() throws SocketException {
		toot();
		return s.getTrafficClass();
	}

	public boolean isBound() {
		toot();
		return s.isBound();
	}

	public boolean isClosed() {
		toot();
		return s.isClosed();
	}

	public boolean isConnected() {
		toot();
		return s.isConnected();
	}

	public boolean isInputShutdown() {
		toot();
		return s.isInputShutdown();
	}

	public boolean isOutputShutdown() {
		toot();
		return s.isOutputShutdown();
	}

	public void sendUrgentData(int data) throws IOException {
		toot();
		s.sendUrgentData(data);
	}

	public void setKeepAlive(boolean on) throws SocketException {
		toot();
		s.setKeepAlive(on);
	}

	public void setOOBInline(boolean on) throws SocketException {
		toot();
		s.setOOBInline(on);
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		toot();
		s.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		toot();
		s.setReceiveBufferSize(size);
	}

	public void setReuseAddress(boolean on) throws SocketException {
		toot();
		s.setReuseAddress(on);
	}

	public void setSendBufferSize(int size) throws SocketException {
		toot();
		s.setSendBufferSize(size);
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		toot();
		s.setSoLinger(on, linger);
	}

	public void setSoTimeout(int timeout) throws SocketException {
		toot();
		s.setSoTimeout(timeout);
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		toot();
		s.setTcpNoDelay(on);
	}

	public void setTrafficClass(int tc) throws SocketException {
		toot();
		s.setTrafficClass(tc);
	}

	public void shutdownInput() throws IOException {
		toot();
		s.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		toot();
		s.shutdownOutput();
	}

	/**
	 * toString traces too, so any string concatenation or logging of this socket prints a stack
	 * trace.
	 */
	public String toString() {
		toot();
		return s.toString();
	}

	/**
	 * Hands this wrapper, not the delegate, to TimeoutByteChannel together with the channel, so
	 * the returned channel is tied to this object.
	 */
	protected ByteChannel wrapChannel(ByteChannel channel) {
		return new TimeoutByteChannel(this, channel);
	}

	/** A read timeout on this socket. */
	public class SocketTimeoutException extends java.net.SocketTimeoutException {
		/**
		 * As a non-static inner class it can only be created through a VerboseSocket instance, for
		 * example sock.new SocketTimeoutException(msg), yet catch blocks for
		 * java.net.SocketTimeoutException still catch it.
		 */
		public SocketTimeoutException(String msg) {
			super(msg);
		}
	}

}
