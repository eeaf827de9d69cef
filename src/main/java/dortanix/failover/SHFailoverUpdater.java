package dortanix.failover;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

/**
 * Keeps the failover update URL the server hands out, in the folder shared by all app versions, so
 * that later runs know it too.
 */
public class SHFailoverUpdater {

	public static final String FAILOVER_URL_FILE = "failover_url";

	private static String failoverURL = null;

	private static File getFailoverFile() {
		return new File(JWSystem.getAllAppVersionsSharedFolder(), FAILOVER_URL_FILE);
	}

	public static synchronized void overrideFailoverURL(String url) {
		System.out.println("[SHFailoverUpdater] Failover URL is now " + url);
		failoverURL = url;
		if (!JWLaunchProperties.isDortaNixSetup()) return;
		try {
			Files.write(getFailoverFile().toPath(), url.getBytes(StandardCharsets.UTF_8));
		} catch (IOException x) {
			System.out.println("[SHFailoverUpdater] Unable to save the failover URL");
			x.printStackTrace();
		}
	}

	/** @return the failover URL, or null when none was given */
	public static synchronized String getFailoverURL() {
		if (failoverURL == null && JWLaunchProperties.isDortaNixSetup()) {
			File file = getFailoverFile();
			try {
				if (file.isFile()) failoverURL = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		return failoverURL == null || failoverURL.length() == 0 ? null : failoverURL;
	}
}
