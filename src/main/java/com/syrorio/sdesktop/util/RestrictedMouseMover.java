/*
 * Declares cleanup-state recording and Num Lock on/off hooks.
 */
package com.syrorio.sdesktop.util;

public interface RestrictedMouseMover {

	void setCleanupState(String key, String previousValue);

	void setNumLockOn();

	void setNumLockOff();

}
