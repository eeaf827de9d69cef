package com.syrorio.shelp.util;

import java.io.File;

import utils.ostools.OS;

/**
 * Temporary folders that every user of the machine can reach.
 */
public class CacheDirUtil {
	/**
	 * The machine-wide temporary folder: the Windows folder's Temp on Windows, /tmp elsewhere;
	 * null when it is missing.
	 */
	public static File getAllAccessibleTempDir_Legacy() {
		File dir;
		if (OS.isWindows()) {
			String windir = System.getenv("SystemRoot");
			dir = new File(windir == null ? "C:\\Windows" : windir, "Temp");
		} else {
			dir = new File("/tmp");
		}
		return dir.isDirectory() ? dir : null;
	}
}
