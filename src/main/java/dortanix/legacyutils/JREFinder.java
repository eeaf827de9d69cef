package dortanix.legacyutils;

import java.io.File;

/**
 * Finds the newest JRE installed beside the running one. JRE folders carry their version as the
 * zero-padded number after the last '-' (e.g. "Linux64JRE-00042108830").
 */
public class JREFinder {

	public static File getLatestJREHome() {
		File current = new File(System.getProperty("java.home"));
		File latest = current;
		long latestVersion = versionOf(current);
		File parent = current.getAbsoluteFile().getParentFile();
		File[] candidates = parent == null ? null : parent.listFiles();
		if (candidates != null) {
			for (File f : candidates) {
				if (!f.isDirectory() || !f.getName().contains("JRE")) continue;
				if (!new File(new File(f, "bin"), "java").exists() && !new File(new File(f, "bin"), "java.exe").exists()) continue;
				long v = versionOf(f);
				if (v > latestVersion) {
					latest = f;
					latestVersion = v;
				}
			}
		}
		System.out.println("[JREFinder] Latest JRE home is " + latest);
		return latest;
	}

	/** -1 when the folder name carries no version */
	private static long versionOf(File jreHome) {
		String name = jreHome.getName();
		try {
			return Long.parseLong(name.substring(name.lastIndexOf('-') + 1));
		} catch (NumberFormatException x) {
			return -1;
		}
	}
}
