package com.syrorio.shelp.common;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;

/**
 * The UI a standalone app builds for a help session. The session controller drives it as its
 * ServerUserInterface.
 */
public interface CommonHelpUIInterface extends ServerUserInterface {
	/**
	 * The user asked to close the main window.
	 * @return True if the UI dealt with it (e.g. asked to end the session first), so the app
	 * must not quit now.
	 */
	public boolean handleWindowClose();
}
