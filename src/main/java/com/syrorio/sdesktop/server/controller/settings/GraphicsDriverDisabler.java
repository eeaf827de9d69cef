/*
 * Turns graphics hardware acceleration off or back on. It prefers the mouse mover's driver calls
 * when a mouse mover exists and otherwise falls back to the native Windows utilities. The
 * gdriverDisabled field records the last requested state, so a call only issues a change when that
 * state flips.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

public class GraphicsDriverDisabler extends FixedTimeSettingsRunner {

	public static final GraphicsDriverDisabler INSTANCE = new GraphicsDriverDisabler();
	
	/**
	 * Last state passed to setState; it is updated even when the native call failed or was
	 * skipped.
	 */
	private boolean gdriverDisabled = false;
	
	public GraphicsDriverDisabler() {
		super("GraphicsDriverDisabler");
	}

	@Override
	protected void enableSetting() {
		setState(true);
	}
	
	@Override
	protected void disableSetting() {
		setState(false);
	}

	/**
	 * Example: calling setState(true) twice calls gdriverOff once, because the second call finds
	 * gdriverDisabled already true.
	 */
	public void setState(boolean disable) {
		if (MouseMover.getStaticMouseMover() != null) {
			if (disable) {
	            if (!gdriverDisabled) MouseMover.getStaticMouseMover().gdriverOff();
	        } else {
	            if (gdriverDisabled) MouseMover.getStaticMouseMover().gdriverOn();
	        }
		} else {
            // Use mouse mover if available if not, try without xpdriverhelper
            try {
                // Any failure here, including a ClassCastException when the plugin is not the
                // Windows one, is swallowed so that the state flag below is still updated.
                NativeWinUtils nutils = (NativeWinUtils) NativeUtils.getInstance();
                if (disable) {
                    if (!gdriverDisabled) nutils.disableHardwareAcceleration();
                } else {
                    if (gdriverDisabled) nutils.restoreHardwareAcceleration();
                }
            } catch (Throwable ignored) {
            }
        }
		gdriverDisabled = disable;
	}
	
	/**
	 * Undoes the setting through disable() only when it is currently enabled.
	 */
	public void restore() {
		if (isEnabled())
			disable();
	}
}
