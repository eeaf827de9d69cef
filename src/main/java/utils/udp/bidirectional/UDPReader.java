/*
 * Blocks on the socket for datagrams, unwraps each one with UDPWrapUtil and passes the payload to
 * the listener. The sender's SocketAddress is passed as the uid, with the responder's host string
 * for it when a responder is present. The loop ends when die is set or the socket closes. Other
 * I/O errors go to failHandler, or are printed followed by a short pause.
 */
package utils.udp.bidirectional;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;

import utils.udp.util.UDPWrapUtil;

/**
 * Thread which reads datagram packets destined for a
 *	given socket and sends them to the listener
 */
public class UDPReader extends Thread {
	/**
	 * Held around receive, so readers sharing one lock never receive on the socket concurrently.
	 */
	final Object LOCK;
	private DatagramSocket sock;
	int maxRead;
	UDPListener listener;
	UDPResponder respond;
	
	boolean die = false;
	
	public UDPReader(Object LOCK, DatagramSocket sock, int maxRead, UDPListener listener, UDPResponder respond) {
		super("UDPReader");
		this.LOCK = LOCK;
		this.sock = sock;
		this.maxRead = maxRead;
		this.listener = listener;
		this.respond = respond;
		setPriority(MAX_PRIORITY);
	}
	
	UDPWrapUtil util = new UDPWrapUtil();
	
	/**
	 * When set, it gets the raw bytes and sender of any packet that raises an IOException, for
	 * example one rejected by unwrap.
	 */
	UnrecognisedPacketHandler failHandler;
	
	@Override public void run() {
		DatagramPacket pack = new DatagramPacket(new byte[maxRead], maxRead);
		
		while (!die) {
			try {
				synchronized (LOCK) {
					sock.receive(pack);
				}
				// Catches a packet that arrived just before die was called.
				if (die)
					return;
				
				final SocketAddress socketAddress = pack.getSocketAddress();
				if (respond != null)
					listener.handleMessage(util.unwrap(pack), socketAddress, respond, respond.getHostFor(socketAddress));
				else
					listener.handleMessage(util.unwrap(pack), socketAddress, null, null);
			}
			catch (SocketException x) {
				// A closed socket ends the thread; the trace is printed only when the close did
				// not come from die.
				if (sock.isClosed()) {
					if (die == false) {
						System.out.println("[UDPReader] UDPReader Terminating: "+x);
						x.printStackTrace();
					}
					return;
				}
				else {
					System.out.println("[UDPReader] Received socket close notification but socket still open, continuing ("+pack+")");
				}
			}
			catch (IOException x) {
				if (failHandler != null)
					failHandler.unrecognisedUdpPacket(pack.getData(), pack.getLength(), pack.getSocketAddress(), respond);
				else {
					System.out.println("[UDPReader] "+x);
					try {
						Thread.sleep(100);	// avoid busy-looping on repeated errors
					}
					catch (Exception ignored) {}
				}
			}
		}
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, which ends the loop.
	 */
	public void die() {
		die = true;
		sock.close();
	}
}
