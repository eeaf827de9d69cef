package com.syrorio.sdesktop.interfaces;

/**
 * Hands out the customer UI once it exists.
 */
public interface ServerUserInterfaceFetcher
{
	/**
	 * Waits until the UI has been built.
	 */
	public ServerUserInterface getGUI();

	/**
	 * Returns the UI, or null when it is not built yet.
	 */
	public ServerUserInterface getGUI_NoBlock();
}
