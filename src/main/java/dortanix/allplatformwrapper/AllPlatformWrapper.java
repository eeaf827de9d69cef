package dortanix.allplatformwrapper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.GenericUpdater;
import dortanix.updater.LaunchFile;

/**
 * Installs or updates an app from its update URL into the master folder its install type names,
 * then launches it with the given launch properties.
 */
public class AllPlatformWrapper {

	private final String appName;
	private final String updateURL;
	private final boolean matchVersions;
	private final Properties launchProperties;
	private final boolean noUpdate;
	private final String reqJavaVersion;
	private final boolean skipSystemJRE;
	private final File master;

	private File launchFile;
	private File jreHome;

	/**
	 * @param installType one of APWFoundations' INSTALLTYPE_ values
	 * @param canOverrideSplash with dynamicBase64PNGSplash, the splash the app shows; it reaches the
	 * app through its launch properties
	 * @param noUpdate launch what is installed without asking the server
	 * @param reqJavaVersion lowest Java feature version the app runs on (e.g. "17" or "1.8"), or null
	 * @param skipSystemJRE run only on a JRE installed in the master folder
	 */
	public AllPlatformWrapper(String appName, String updateURL, String installType, boolean canOverrideSplash, String dynamicBase64PNGSplash, boolean matchVersions, Properties launchProperties, boolean noUpdate, String reqJavaVersion, boolean skipSystemJRE) {
		this.appName = appName;
		this.updateURL = updateURL;
		this.matchVersions = matchVersions;
		this.launchProperties = launchProperties;
		launchProperties.setProperty(JWSystem.PROP_UPDATE_URL, updateURL);
		launchProperties.setProperty("can_override_splash", canOverrideSplash ? "1" : "0");
		if (dynamicBase64PNGSplash != null) launchProperties.setProperty("splash_image", dynamicBase64PNGSplash);
		this.noUpdate = noUpdate;
		this.reqJavaVersion = reqJavaVersion;
		this.skipSystemJRE = skipSystemJRE;
		if (APWFoundations.INSTALLTYPE_TEMP_USER.equals(installType)) {
			master = new File(System.getProperty("java.io.tmpdir"), "DortaNix-" + appName);
		} else {
			master = APWFoundations.getStandardMasterFolder(appName, APWFoundations.INSTALLTYPE_ALL_USER.equals(installType));
		}
		System.out.println("[AllPlatformWrapper] " + appName + " (" + installType + ") in " + master + " from " + updateURL);
	}

	/** Brings the app up to date and picks the JRE it runs on */
	public void prepareForLaunch() throws IOException {
		master.mkdirs();
		if (noUpdate) {
			launchFile = LaunchFile.getLatestVersionOf(appName, master);
		} else {
			launchFile = GenericUpdater.update(master, appName, updateURL, launchProperties.getProperty(GenericUpdater.PROP_SIGNATURE_PUBKEY), matchVersions);
		}
		if (launchFile == null) throw new IOException("No version of " + appName + " is installed in " + master);
		jreHome = findJreHome();
		System.out.println("[AllPlatformWrapper] Prepared " + launchFile.getParentFile().getName() + " on " + jreHome);
	}

	private static int featureVersion(String version) {
		if (version.startsWith("1.")) version = version.substring(2);
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) end++;
		return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
	}

	/** The system JRE when allowed and new enough, else the newest JRE folder (e.g. "Linux64JRE-00042108830") in the master folder */
	private File findJreHome() throws IOException {
		int required = reqJavaVersion == null ? 0 : featureVersion(reqJavaVersion.trim());
		if (!skipSystemJRE && Runtime.version().feature() >= required) return new File(System.getProperty("java.home"));
		File best = null;
		File[] candidates = master.listFiles();
		if (candidates != null) {
			for (File f : candidates) {
				if (!f.getName().contains("JRE-") || !GenericUpdater.getJavaExecutable(f).exists()) continue;
				if (best == null || f.getName().substring(f.getName().lastIndexOf('-')).compareTo(best.getName().substring(best.getName().lastIndexOf('-'))) > 0) best = f;
			}
		}
		if (best == null) throw new IOException("No JRE for " + appName + " (Java " + reqJavaVersion + " required, system JRE " + (skipSystemJRE ? "skipped" : Runtime.version()) + ")");
		return best;
	}

	/** Starts the prepared app, its output going to the master folder's log when APW_REDIRECT_TO_LOG is set */
	public void launchNow() throws IOException {
		if (launchFile == null) prepareForLaunch();
		ProcessBuilder pb = GenericUpdater.getLaunch(launchFile, master, appName, jreHome, launchProperties, new String[0]);
		if (APWFoundations.APW_REDIRECT_TO_LOG) {
			File logs = new File(master, "logs");
			logs.mkdirs();
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logs, appName + ".log")));
		} else {
			pb.inheritIO();
		}
		pb.start();
	}
}
