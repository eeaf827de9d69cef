package com.syrorio.sdesktop.interfaces;

/**
 * Options the support server sends for a session, handed to the UI once a technician connects.
 */
public class ServerOptions
{
	public boolean showTechPresenceDialog = false;

	/**
	 * What happens when the session ends; "URL" opens endOfSessionURL.
	 */
	public String endOfSessionOption;
	public String endOfSessionURL;
	public boolean endOfSessionURLSupport = false;
	public boolean endOfSessionURLAccess = false;
}
