package utils.udp.bidirectional;

/**
 * Receives the unwrapped datagrams a UDPReader reads.
 */
public interface UDPListener
{
	/**
	 * @param uid		the sender's key (the packet's SocketAddress), or null
	 * @param respond	what can answer the sender, or null
	 * @param ipAddress	the sender's host as given by respond, or null
	 */
	public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String ipAddress);
}
