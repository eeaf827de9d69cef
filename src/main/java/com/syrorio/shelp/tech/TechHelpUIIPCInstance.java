package com.syrorio.shelp.tech;

/**
 * The technician app's end of the link to the technician's UI. The UI registers a listener to
 * be told where port forwards can be reached.
 */
public class TechHelpUIIPCInstance {
	public static final TechHelpUIIPCInstance INSTANCE = new TechHelpUIIPCInstance();

	public interface PortForwardListener {
		/** A port forward is listening on this local port. */
		public void portForwardReady(int localPort);
	}

	private volatile PortForwardListener listener;

	public void setPortForwardListener(PortForwardListener listener) {
		this.listener = listener;
	}

	/**
	 * Tells the technician's UI the local port a port forward listens on.
	 */
	public void sendPortForwardPort(int localPort) {
		PortForwardListener l = listener;
		if (l == null) {
			System.out.println("[TechHelpUIIPCInstance] No UI attached, port forward is on local port " + localPort);
			return;
		}
		l.portForwardReady(localPort);
	}
}
