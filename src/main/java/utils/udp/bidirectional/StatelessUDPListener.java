/*
 * Keeps only the latest datagram and its sender key, overwriting any unread one; getAndClearData
 * returns its bytes once, and hasData checks without taking them.
 */
package utils.udp.bidirectional;

/**
 * Stores last datagram (from any source) received.
 */
public class StatelessUDPListener implements UDPListener {

	
	volatile Object[] received;
	
	@Override
	public synchronized void handleMessage(byte[] dat, Object uid, UDPResponder respond, String ipAddress) {
		received = new Object[]{uid, dat};
	}
	
	public synchronized byte[] getAndClearData() {
		if (received == null) return null;
		
		final Object[] tmp =  received;
		received = null;
		return (byte[])tmp[1];
	}
	
	public boolean hasData() {
		return (received != null);
	}
}
