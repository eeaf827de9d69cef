package dortanix.jwutils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valriza.ostools.OSJW;

import dortanix.jwutils.service.JWServiceApp;
import dortanix.jwutils.service.ManageService;
import dortanix.proxy.JWProxyCredentials;
import dortanix.updater.JWLaunchProperties;

/**
 * The app's place in its install, as the launcher describes it through the launch properties.
 * An install lives in a master folder ("DortaNix-" plus the bundle name, e.g. /opt/DortaNix-Foo on
 * Linux) holding the app folders, the folder shared by all app versions (JWAppsSharedConfig) and
 * the logs. Without launch properties the current directory stands in for the master and app
 * folders.
 */
public class JWSystem {

	public static final String PROP_APP_NAME = "app_name";
	public static final String PROP_BUNDLE_NAME = "bundle_name";
	public static final String PROP_APP_FOLDER = "app_folder";
	public static final String PROP_MASTER_FOLDER = "master_folder";
	public static final String PROP_LOG_FILE = "log_file";
	public static final String PROP_JRE_HOME = "jre_home";
	public static final String PROP_UPDATE_URL = "update_url";
	public static final String PROP_SUPPORTED_LANGS = "supported_langs";
	public static final String PROP_LAUNCHER = "launched_from_dynprops";
	public static final String PROP_VIRTUAL_APP = "gu_virt_app";

	public static final String MASTER_PREFIX = "DortaNix-";
	public static final String SHARED_CONFIG_FOLDER = "JWAppsSharedConfig";
	public static final String UPDATE_URL_OVERRIDE_FILE = "update_url_override";
	public static final String NOT_SET_UP = "JWLaunchProperties not set up";

	/** When set (by tests), names a temporary folder that replaces JWAppsSharedConfig */
	public static String FAKE_CONFIG_FOLDER = null;

	private static Proxy appSpecificProxy = null;
	private static JWProxyCredentials.Credentials appSpecificProxyCredentials = null;

	/** @return the launch property, or "" when unset */
	public static String getAppLaunchProperty(String key) {
		// The update URL may have been overridden since launch
		if (PROP_UPDATE_URL.equals(key)) return getUpdateURL();
		return JWLaunchProperties.getProperty(key);
	}

	private static File getFolderProperty(String key) {
		String path = JWLaunchProperties.getProperty(key);
		return path.length() == 0 ? null : new File(path);
	}

	public static File getAppFolder() {
		File folder = getFolderProperty(PROP_APP_FOLDER);
		return folder != null ? folder : new File(System.getProperty("user.dir"));
	}

	/**
	 * The launcher's master folder, else the outermost "DortaNix-" folder holding the app folder,
	 * else the app folder itself.
	 */
	public static File getMasterFolder() {
		File folder = getFolderProperty(PROP_MASTER_FOLDER);
		if (folder != null) return folder;
		File app = getAppFolder().getAbsoluteFile();
		File master = null;
		for (File f = app; f != null; f = f.getParentFile()) {
			if (f.getName().startsWith(MASTER_PREFIX)) master = f;
		}
		return master != null ? master : app;
	}

	public static File getAllAppVersionsSharedFolder() {
		File shared;
		if (FAKE_CONFIG_FOLDER != null) {
			shared = new File(System.getProperty("java.io.tmpdir"), FAKE_CONFIG_FOLDER);
			shared.mkdirs();
			return shared;
		}
		shared = new File(getMasterFolder(), SHARED_CONFIG_FOLDER);
		if (JWLaunchProperties.isDortaNixSetup()) shared.mkdirs();
		return shared;
	}

	public static File getAllAppLoggingFolder() {
		File logs = new File(getMasterFolder(), "logs");
		if (JWLaunchProperties.isDortaNixSetup()) logs.mkdirs();
		return logs;
	}

	/** @return this run's log file, or null when the launcher named none */
	public static File getMyLogFile() {
		return getFolderProperty(PROP_LOG_FILE);
	}

	/** @return the app's name within its bundle, or "" */
	public static String getMyAppName() {
		return JWLaunchProperties.getProperty(PROP_APP_NAME);
	}

	/** @return the bundle (install) name, from the launcher or the master folder's name, or "" */
	public static String getAppBundleName() {
		String bundle = JWLaunchProperties.getProperty(PROP_BUNDLE_NAME);
		if (bundle.length() > 0 || !JWLaunchProperties.isDortaNixSetup()) return bundle;
		String master = getMasterFolder().getName();
		return master.startsWith(MASTER_PREFIX) ? master.substring(MASTER_PREFIX.length()) : "";
	}

	/**
	 * The URL the app updates from and connects to: an override saved in the shared folder, else
	 * the launcher's; "" when neither is known.
	 */
	public static String getUpdateURL() {
		if (!JWLaunchProperties.isDortaNixSetup()) return NOT_SET_UP;
		File override = new File(getAllAppVersionsSharedFolder(), UPDATE_URL_OVERRIDE_FILE);
		if (override.isFile()) {
			try {
				String url = new String(Files.readAllBytes(override.toPath()), StandardCharsets.UTF_8).trim();
				if (url.length() > 0) return url;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		return JWLaunchProperties.getProperty(PROP_UPDATE_URL);
	}

	public static void overrideSourceLauncherUpdateURL(URL url) throws IOException {
		overrideSourceLauncherUpdateURL(url.toString());
	}

	/** Points this run and later launches of the install at another update URL */
	public static void overrideSourceLauncherUpdateURL(String url) throws IOException {
		System.out.println("[JWSystem] Overriding the update URL with " + url);
		File override = new File(getAllAppVersionsSharedFolder(), UPDATE_URL_OVERRIDE_FILE);
		Files.write(override.toPath(), url.getBytes(StandardCharsets.UTF_8));
		JWLaunchProperties.overrideProperty(PROP_UPDATE_URL, url);
	}

	/** The languages the install offers (the comma-separated supported_langs), possibly none */
	public static String[] getSupportedLanguages() {
		ArrayList<String> langs = new ArrayList<String>();
		for (String lang : JWLaunchProperties.getProperty(PROP_SUPPORTED_LANGS).split(",")) {
			if (lang.trim().length() > 0) langs.add(lang.trim());
		}
		return langs.toArray(new String[0]);
	}

	public static File getMyJreHome() {
		File jre = getFolderProperty(PROP_JRE_HOME);
		return jre != null ? jre : new File(System.getProperty("java.home"));
	}

	/** The launcher executable in the JRE's bin folder */
	public static File getNativeJavaLauncher() {
		File bin = new File(getMyJreHome(), "bin");
		return OSJW.isWindows() ? new File(bin, "windowslauncher.exe") : new File(bin, "java");
	}

	// === virtual apps ===

	public static File getLauncherLocationForVirtualApp(File directory, String name) {
		return new File(directory, name + (OSJW.isWindows() ? ".bat" : ".sh"));
	}

	/**
	 * The command that starts a virtual app of this install: the launcher this app came from when
	 * known (given JWVAPP, the app and its launch properties as JW_ arguments), else a new JVM on
	 * this classpath and main class (ManageService for the service management app), handed a
	 * launch properties file naming the virtual app.
	 */
	private static List<String> getVirtualAppCommand(String virtualApp, Properties properties, File directory) throws IOException {
		ArrayList<String> command = new ArrayList<String>();
		File launcher = getFolderProperty(PROP_LAUNCHER);
		if (launcher != null && launcher.isFile()) {
			command.add(launcher.getAbsolutePath());
			command.add("JWVAPP");
			command.add(virtualApp);
			for (String key : properties.stringPropertyNames()) {
				command.add("JW_" + key + "=" + properties.getProperty(key));
			}
			return command;
		}
		Properties all = new Properties();
		JWLaunchProperties.addAllProperties(all, properties);
		all.setProperty(PROP_VIRTUAL_APP, virtualApp);
		File args = JWLaunchProperties.createLaunchArguments(directory, false, all);
		if (args == null) throw new IOException("Unable to write launch properties for " + virtualApp);
		String mainClass = JWServiceApp.VAPP_NAME.equals(virtualApp) ? ManageService.class.getName() : System.getProperty("sun.java.command", "").split(" ")[0];
		command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath());
		if (mainClass.endsWith(".jar")) {
			command.add("-jar");
		} else {
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
		}
		command.add(mainClass);
		command.add(args.getAbsolutePath());
		return command;
	}

	/**
	 * Writes a script in the given folder that starts the virtual app with these launch properties
	 * (on top of this app's own when inheritProperties is set).
	 */
	public static File saveLauncherShortcutForVirtualApp(File directory, String name, String virtualApp, Properties options, boolean inheritProperties) throws IOException {
		directory.mkdirs();
		Properties properties = inheritProperties ? JWLaunchProperties.getAsProperties() : new Properties();
		JWLaunchProperties.addAllProperties(properties, options);
		List<String> command = getVirtualAppCommand(virtualApp, properties, directory);
		StringBuilder script = new StringBuilder();
		if (OSJW.isWindows()) {
			script.append("@echo off\r\n");
			for (String part : command) script.append('"').append(part.replace("\"", "\"\"")).append("\" ");
			script.append("%*\r\n");
		} else {
			script.append("#!/bin/sh\n").append("exec");
			for (String part : command) script.append(" '").append(part.replace("'", "'\\''")).append('\'');
			script.append(" \"$@\"\n");
		}
		File launcher = getLauncherLocationForVirtualApp(directory, name);
		Files.write(launcher.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
		launcher.setExecutable(true, false);
		System.out.println("[JWSystem] Saved launcher " + launcher + " for virtual app " + virtualApp);
		return launcher;
	}

	public static Process forkVirtualApp(String virtualApp, Properties properties, File workingDirectory) throws IOException, InterruptedException {
		return forkVirtualApp(virtualApp, properties, workingDirectory, false, false);
	}

	/**
	 * Starts another app of this install in its own process with the given launch properties,
	 * elevated where the OS allows it, and optionally waits for it to end.
	 */
	public static Process forkVirtualApp(String virtualApp, Properties properties, File workingDirectory, boolean elevate, boolean waitForExit) throws IOException, InterruptedException {
		File directory = workingDirectory != null ? workingDirectory : getAppFolder();
		List<String> command = getVirtualAppCommand(virtualApp, properties, directory);
		if (elevate) {
			File elevator = OSJW.isWindows() ? new File(getAppFolder(), "elev_win.exe") : new File("/usr/bin/pkexec");
			boolean root = "root".equals(System.getProperty("user.name"));
			if (elevator.exists() && !root) {
				command.add(0, elevator.getAbsolutePath());
			} else {
				System.out.println("[JWSystem] Elevation not available, starting " + virtualApp + " as the current user");
			}
		}
		System.out.println("[JWSystem] Forking virtual app " + virtualApp + ": " + command.get(0));
		Process p = new ProcessBuilder(command).directory(directory).inheritIO().start();
		if (waitForExit) p.waitFor();
		return p;
	}

	// === proxies ===

	public static void addAppSpecificProxy(Proxy proxy) {
		addAppSpecificProxy(proxy, null, null);
	}

	public static synchronized void addAppSpecificProxy(Proxy proxy, String username, String password) {
		System.out.println("[JWSystem] App specific proxy: " + proxy);
		appSpecificProxy = proxy;
		appSpecificProxyCredentials = username == null ? null : new JWProxyCredentials.Credentials(username, password);
	}

	/** The app specific proxy, else the one the launcher was given (proxy_host, proxy_port), else null */
	public static synchronized Proxy getDortaNixProxy() {
		if (appSpecificProxy != null) return appSpecificProxy;
		String host = JWLaunchProperties.getProperty("proxy_host");
		String port = JWLaunchProperties.getProperty("proxy_port");
		if (host.length() == 0 || port.length() == 0) return null;
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port.trim())));
	}

	public static synchronized JWProxyCredentials.Credentials getDortaNixProxyCredentials() {
		if (appSpecificProxy != null) return appSpecificProxyCredentials;
		String user = JWLaunchProperties.getProperty("proxy_user");
		if (user.length() == 0) return null;
		return new JWProxyCredentials.Credentials(user, JWLaunchProperties.getProperty("proxy_pass"));
	}

	/** The proxy the JVM's default selector picks for the update URL, or null for a direct connection */
	public static Proxy getDefaultDetectedProxy() {
		String url = getUpdateURL();
		if (!url.contains("://")) url = "http://localhost/";
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null) return null;
		for (Proxy proxy : selector.select(URI.create(url.trim()))) {
			if (proxy.type() != Proxy.Type.DIRECT) return proxy;
		}
		return null;
	}
}
