package com.syrorio.sdesktop.interfaces;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.proxy.config.BasicTechUser;

/**
 * What the customer UI asks of the session controller.
 */
public interface ServerController
{
	/**
	 * Told when the session's screen server has started.
	 */
	public interface SessionStateListener
	{
		public void screenServerStarted();
	}

	public void backwardsConnection(ConnectionSettings settings, NodeLinkStatusListener status) throws Exception;

	public void broadcastMessage(SessionChatMessage message);

	public boolean userRequestedEndSession();

	public void disconnectAll(boolean andDie, boolean customerInitiatedDisconnect);

	public void notifyThatUserIsTyping(String displayName);

	public boolean isRemoteWorkConnection();

	public void setTechnicianDetails(byte[] avatarBytes, BasicTechUser technicianDetails);

	public void addSessionStateListener(SessionStateListener stateListener);

	public void setScreenSharingEnabled(boolean screenSharingEnabled);
}
