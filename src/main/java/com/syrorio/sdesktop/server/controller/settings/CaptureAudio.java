/*
 * Switches audio capture in the sound server on or off as the enable and disable hooks of a
 * FixedTimeSettingsRunner. Both hooks wait for the sound server through getInstanceOrWait. If that
 * wait times out, they log the failure and leave the capture setting unchanged.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.server.controller.SoundServer;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;

import java.util.concurrent.TimeoutException;

public class CaptureAudio extends FixedTimeSettingsRunner {

	public static final CaptureAudio INSTANCE = new CaptureAudio();
	
	public CaptureAudio() {
		super("CaptureAudio");
	}

	@Override
	protected void enableSetting() {
		// A TimeoutException means no sound server instance became available; the change is
		// dropped, not retried.
		try {
			SoundServer.getInstanceOrWait().setCaptureAudio(true);
		} catch (TimeoutException ex) {
			System.out.println("[CaptureAudio] Unable to set sound server setting because the sound server does not seem to have initialised");
			return;
		}
	}

	@Override
	protected void disableSetting() {
		try {
			SoundServer.getInstanceOrWait().setCaptureAudio(false);
		} catch (TimeoutException ex) {
			System.out.println("[CaptureAudio] Unable to set sound server setting because the sound server does not seem to have initialised");
			return;
		}
	}

}
