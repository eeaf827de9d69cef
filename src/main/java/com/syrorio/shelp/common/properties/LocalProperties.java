package com.syrorio.shelp.common.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

/**
 * The user's display choices for this machine, kept in local.properties in the folder all the
 * app's versions share: dark_mode (true/false, else the OS's setting) and scaling_percentage.
 */
public class LocalProperties {
	public static final String FILE_NAME = "local.properties";

	private static Properties load() {
		Properties props = new Properties();
		File folder = JWLaunchProperties.isDortaNixSetup() ? JWSystem.getAllAppVersionsSharedFolder() : new File(".");
		File file = new File(folder, FILE_NAME);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException x) {
				System.out.println("[LocalProperties] Unable to read " + file + ": " + x);
			}
		}
		return props;
	}

	public static boolean isDarkMode() {
		String value = load().getProperty("dark_mode");
		if (value == null || value.trim().isEmpty()) {
			return OS.detect().isDarkModeEnabled();
		}
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return The scaling percentage the user chose, or 0 for none.
	 */
	public static int getScalingPercentageOverride() {
		String value = load().getProperty("scaling_percentage");
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
