package utils.udp.bidirectional;

import java.net.SocketAddress;

/**
 * Gets the raw datagrams a UDPReader could not unwrap.
 */
public interface UnrecognisedPacketHandler
{
	public void unrecognisedUdpPacket(byte[] data, int length, SocketAddress from, UDPResponder respond);
}
