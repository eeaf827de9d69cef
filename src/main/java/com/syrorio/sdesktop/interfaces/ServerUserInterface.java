package com.syrorio.sdesktop.interfaces;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.shelp.proxy.config.BasicTechUser;

/**
 * The customer-side UI as the session controller and its servers drive it.
 */
public interface ServerUserInterface
{
	public boolean isHeadless();

	public void setWaiting();

	public void setConnected();

	public void setFinished();

	public void setTechnicianConnectedStatus(boolean connected, BasicTechUser user, String host, long connectionTime);

	public void setServerOptions(ServerOptions options);

	public void receiveMessage(SessionChatMessage message);

	/**
	 * Shows that the named technician is typing a chat message.
	 */
	public void updateIsTyping(String displayName);

	public void setAvatar(byte[] avatarBytes, BasicTechUser techUser);

	/**
	 * Reports an error to the user; title, message and details may be null.
	 */
	public void handleError(Throwable error, String title, String message, String details);
}
