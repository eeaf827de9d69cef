package dortanix.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valriza.files.AtomicRenamer;
import valriza.files.FileUtilJW;
import valriza.ostools.OSJW;
import valriza.progtools.net.URIUtil;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.service.JWServiceApp;
import dortanix.jwutils.service.ManageService;

/**
 * Keeps an app up to date from its update URL and launches it. The server offers the app's
 * version file ("<app>.version", the padded version) and, for each version, its archive under the
 * version folder's name ("<app>-<padded version>"); the archive is unpacked into that folder of the
 * master folder and the version file is written last. The newest installed version is then run
 * as LaunchFile describes it, with its own launch properties.
 */
public class GenericUpdater {

	/** Renames that finish a JRE update (see DortaNixJreCheckShim) */
	public static AtomicRenamer atomicUpdate;

	/** What is being unpacked */
	public static class UpdaterInfo {
		public final String appName;
		public final String version;

		public UpdaterInfo(String appName, String version) {
			this.appName = appName;
			this.version = version;
		}
	}

	public static final String PROP_SIGNATURE_PUBKEY = "signature_pubkey";

	public static String getVersionFileNameFor(String appName) {
		return appName + ".version";
	}

	private static String join(String updateURL, String name) throws IOException {
		if (!updateURL.contains("://")) throw new IOException("No update URL (" + updateURL + ")");
		return (updateURL.endsWith("/") ? updateURL : updateURL + "/") + URIUtil.escapeAllReservedPercentEncodingCharacters(name);
	}

	/** @return the padded version the server offers */
	public static String fetchServerVersion(String updateURL, String appName) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		FileUtilJW.downloadFile(new URL(join(updateURL, getVersionFileNameFor(appName))), bout, 1024);
		String version = bout.toString("ASCII").trim();
		if (version.length() != VersionUtil.VERSION_WIDTH || !version.chars().allMatch(Character::isDigit)) {
			throw new IOException("Server sent an invalid version for " + appName + ": " + version);
		}
		return version;
	}

	/**
	 * Installs the server's version of the app into the master folder unless it is there already.
	 * Failures are logged for the app to show and the installed versions stay usable.
	 * @return the launch file to run: the server's version when matchVersions is set and it is
	 * installed, else the newest installed version; null when none is
	 */
	public static File update(File master, String appName, String updateURL, String signaturePubkey, boolean matchVersions) {
		URL url = null;
		String version = null;
		new File(master, "logs").mkdirs();
		new File(master, JWSystem.SHARED_CONFIG_FOLDER).mkdirs();
		try {
			url = new URL(join(updateURL, getVersionFileNameFor(appName)));
			version = fetchServerVersion(updateURL, appName);
			String folderName = LaunchFile.getVersionFolderName(appName, version);
			File folder = new File(master, folderName);
			if (LaunchFile.getInstalledVersion(appName, folder) == null) {
				System.out.println("[GenericUpdater] Installing " + folderName + " from " + updateURL);
				url = new URL(join(updateURL, folderName));
				if (folder.exists()) FileUtilJW.deleteDir(folder);
				folder.mkdirs();
				Unarchiver unarchiver = new Unarchiver(null, null);
				unarchiver.downloadAndExtract(url, folder, signaturePubkey, new UpdaterInfo(appName, version));
				if (!new File(folder, LaunchFile.getFileNameFor(appName)).isFile()) {
					FileUtilJW.deleteDir(folder);
					throw new IOException("Archive " + folderName + " holds no launch file");
				}
				JWCentralisedPermissions.setPermissionsForJWApps(folder);
				GUVersionUtil.writeAppVersionFile(folder, appName, version);
			} else {
				System.out.println("[GenericUpdater] " + folderName + " is up to date");
			}
			GenericUpdaterErrorLogger.logUpdateSuccess(master);
		} catch (IOException x) {
			x.printStackTrace();
			GenericUpdaterErrorLogger.logUpdateFailure(master, x, url);
		}
		if (matchVersions && version != null) {
			File folder = new File(master, LaunchFile.getVersionFolderName(appName, version));
			if (LaunchFile.getInstalledVersion(appName, folder) != null) return new File(folder, LaunchFile.getFileNameFor(appName));
		}
		return LaunchFile.getLatestVersionOf(appName, master);
	}

	public static File getJavaExecutable(File jreHome) {
		return new File(new File(jreHome, "bin"), OSJW.isWindows() ? "java.exe" : "java");
	}

	/**
	 * The process that runs the app version the launch file describes on the given JRE, handing it
	 * its launch properties (this process's, then the given ones, with its own folders) and the
	 * given arguments.
	 */
	public static ProcessBuilder getLaunch(File launchFile, File master, String appName, File jreHome, Properties properties, String[] args) throws IOException {
		LaunchFile lf = new LaunchFile(launchFile);
		File folder = launchFile.getParentFile();
		Properties props = new Properties();
		JWLaunchProperties.addAllProperties(props, properties);
		props.setProperty(JWSystem.PROP_APP_NAME, appName);
		props.setProperty(JWSystem.PROP_APP_FOLDER, folder.getAbsolutePath());
		props.setProperty(JWSystem.PROP_MASTER_FOLDER, master.getAbsolutePath());
		props.setProperty(JWSystem.PROP_JRE_HOME, jreHome.getAbsolutePath());
		File lprops = JWLaunchProperties.createLaunchArguments(new File(System.getProperty("java.io.tmpdir")), true, props);
		if (lprops == null) throw new IOException("Unable to write launch properties for " + appName);
		List<String> appArgs = new ArrayList<String>();
		appArgs.add(lprops.getAbsolutePath());
		for (String a : args) {
			if (!a.contains(JWLaunchProperties.FILE_MARKER)) appArgs.add(a);
		}
		List<String> command = lf.getCommand(getJavaExecutable(jreHome), appArgs.toArray(new String[0]));
		// A virtual app of the install (gu_virt_app) runs in place of the app's own main class
		if (JWServiceApp.VAPP_NAME.equals(props.getProperty(JWSystem.PROP_VIRTUAL_APP, JWLaunchProperties.getProperty(JWSystem.PROP_VIRTUAL_APP)))) {
			command.set(command.indexOf(lf.mainClass), ManageService.class.getName());
		}
		System.out.println("[GenericUpdater] Launching " + folder.getName() + ": " + lf.mainClass);
		return new ProcessBuilder(command).directory(folder);
	}

	/** The archive of native helpers for this OS, e.g. "osjw-linux64" */
	public static String getOsArchiveName() {
		String os = OSJW.isWindows() ? "windows" : OSJW.isMacOS() ? "macos" : "linux";
		return "osjw-" + os + (OSJW.detect().is64BitSystem() ? "64" : "32") + (OSJW.detect().isARMSystem() ? "arm" : "");
	}

	/** Fetches and unpacks this OS's native helper archive from the update URL into the folder */
	public static void fetchOsArchive(File dir) throws IOException {
		URL url = new URL(join(JWSystem.getUpdateURL(), getOsArchiveName()));
		System.out.println("[GenericUpdater] Fetching " + url + " into " + dir);
		new Unarchiver(null, null).downloadAndExtract(url, dir, JWLaunchProperties.getPropertyPossiblyNull(PROP_SIGNATURE_PUBKEY), null);
	}

	/** The Windows service host shipped beside the updater's jars */
	public static File getSimpleServiceExe() {
		File dir = JWSystem.getAppFolder();
		try {
			File jar = new File(GenericUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (jar.isFile()) dir = jar.getParentFile();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return new File(dir, "SimpleService.exe");
	}

	/** Launcher entry: update the app named in the launch properties, run it and pass on its exit code */
	public static void main(String[] args) throws Exception {
		if (!JWLaunchProperties.isDortaNixSetup()) JWLaunchProperties.loadFrom(args);
		String appName = JWSystem.getMyAppName();
		if (appName.length() == 0) appName = JWSystem.getAppBundleName();
		File master = JWSystem.getMasterFolder();
		System.out.println("[GenericUpdater] App " + appName + " in " + master);
		boolean match = JWLaunchProperties.getBooleanProperty("match_versions", false);
		File launchFile = update(master, appName, JWSystem.getUpdateURL(), JWLaunchProperties.getPropertyPossiblyNull(PROP_SIGNATURE_PUBKEY), match);
		if (launchFile == null) {
			System.out.println("[GenericUpdater] No version of " + appName + " can be launched");
			System.exit(1);
		}
		Process p = getLaunch(launchFile, master, appName, JWSystem.getMyJreHome(), new Properties(), args).inheritIO().start();
		System.exit(p.waitFor());
	}
}
