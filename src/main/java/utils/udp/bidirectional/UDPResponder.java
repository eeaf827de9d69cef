package utils.udp.bidirectional;

/**
 * Supplies the remote host for a received packet.
 */
public interface UDPResponder {
	/**
	 * uid is whatever the caller uses as a sender key, here a SocketAddress.
	 */
	public String getHostFor(Object uid);
}
