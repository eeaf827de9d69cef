/*
 * Callbacks fired when an intercepted datagram socket binds or closes.
 */
package dortanix.jwutils.network;

import java.net.DatagramSocketImpl;

public interface JWDatagramSocketsListener {
	public void socketBound(DatagramSocketImpl sock);
	public void socketClosed(DatagramSocketImpl sock);
}
