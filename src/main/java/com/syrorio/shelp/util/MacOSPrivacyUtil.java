package com.syrorio.shelp.util;

import java.io.IOException;

/**
 * Opens the privacy panes of the macOS settings where the user grants a session's permissions.
 */
public class MacOSPrivacyUtil {
	private static final String PRIVACY_URL = "x-apple.systempreferences:com.apple.preference.security?";

	public static void openSystemPreferencesAccessibility() throws IOException {
		open("Privacy_Accessibility");
	}

	public static void openSystemPreferencesScreenRecording() throws IOException {
		open("Privacy_ScreenCapture");
	}

	private static void open(String pane) throws IOException {
		System.out.println("[MacOSPrivacyUtil] Opening " + pane);
		new ProcessBuilder("open", PRIVACY_URL + pane).inheritIO().start();
	}
}
