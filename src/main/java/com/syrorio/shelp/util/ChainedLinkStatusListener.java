package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.NodelinkOutOfBandListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Passes the state of the far end's link, which the server sends out of band, on to a status
 * listener of this end. The keys are linkDown, linkOK and linkDead; the data is the reason.
 */
public class ChainedLinkStatusListener implements NodelinkOutOfBandListener {
	public static final String LINK_DOWN = "linkDown";
	public static final String LINK_OK = "linkOK";
	public static final String LINK_DEAD = "linkDead";

	private final NodeLinkStatusListener status;
	private final String downMessage;

	public ChainedLinkStatusListener(NodeLinkStatusListener status, String downMessage) {
		this.status = status;
		this.downMessage = downMessage;
	}

	@Override
	public void outOfBandData(String name, byte[] data) {
		String reason = data == null || data.length == 0 ? downMessage
				: downMessage + " (" + new String(data, StandardCharsets.UTF_8) + ")";
		if (LINK_DOWN.equals(name)) {
			System.out.println("[ChainedLinkStatusListener] Remote link down: " + reason);
			status.linkDown(null, new IOException(reason));
		} else if (LINK_OK.equals(name)) {
			status.linkOK(null);
		} else if (LINK_DEAD.equals(name)) {
			System.out.println("[ChainedLinkStatusListener] Remote link dead: " + reason);
			status.linkDead(null, reason);
		}
	}
}
