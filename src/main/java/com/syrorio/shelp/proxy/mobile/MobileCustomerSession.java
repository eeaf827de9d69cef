package com.syrorio.shelp.proxy.mobile;

import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenGrabSpecRequest;

/**
 * A customer session run for a mobile device inside the server's JVM. The server hands one to
 * the session controller, which forwards what the technician sends.
 */
public interface MobileCustomerSession {
	/** A chat line from the technician. */
	void receiveTechMessage(String message, String senderName, String hostname);

	/** The technician changed how the screen is to be grabbed. */
	void receivedGrabSpec(ScreenGrabSpecRequest spec);

	/** The device must ask its user for screen recording. */
	void setShowScreenRecordingPrompt();
}
