package dortanix.jwutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import valriza.ostools.OSJW;
import valriza.ostools.RunCommandGetOutputJW;
import valriza.ostools.osx.OSMacJW;
import valriza.stream.StreamUtils;

import dortanix.JWConstants;
import dortanix.hidden.JWMacOSNativeAPI;
import dortanix.hidden.events.JWMacOSEventManager;
import dortanix.updater.JWLaunchProperties;

public class JWMacOS extends JWGenericOS {

	/**
	 * Retrieves the static instance of this class.
	 */
	public static JWMacOS getMacOSInstance() {
		return macInstance;
	}

	/**
	 * Registers this app as a handler for the given URL scheme and installs
	 * an OSX event listener which, when a URL is opened, forks the given
	 * virtual app with the URL passed as the "urlhandler" launch property.
	 * 
	 * @param schemeProtocol
	 *            URL scheme to register, e.g. "myapp://"
	 * @param virtualApp
	 *            virtual app to be forked to handle the events (e.g. "config")
	 */
	public static void registerURLSchemeForVirtualApp(String schemeProtocol, final String virtualApp)
			throws IOException, InterruptedException {
		String appBundle = JWSystem.getAppBundleName();
		String bundleID = JWConstants.buildOsxDomainFromBundle(appBundle);
		// The boolean result is ignored, so the listener below is installed even if registration
		// fails.
		registerAppAsURLHandler(schemeProtocol, bundleID);

		// Now wait for Mac events; if of suitable type, then fork req. vapp
		setOSXEventListener(new JWOSXEventListener() {
			@Override
			public void openURL(String url) {
				// Fork the virtual app, passing the given url as the
				// urlhandler parameter
				Properties properties = JWLaunchProperties.getAsProperties();
				// The forked app reads this key back through getRequestedURL.
				properties.put("urlhandler", url);
				System.out.println("[JWMacOS] Forking Session UI now for url (" + url + ")");
				try {
					// Fork failures are only printed, so one failed URL leaves the listener in
					// place for later events.
					JWSystem.forkVirtualApp(virtualApp, properties, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Registers the app with the given bundle ID as a handler for the given
	 * URL scheme, via the native Mac API.
	 * 
	 * @param scheme
	 *            URL scheme to handle
	 * @param bundleID
	 *            bundle ID of the handling app
	 */
	public static boolean registerAppAsURLHandler(String scheme, String bundleID) {
		return JWMacOSNativeAPI.getInstance().registerURLHandler(scheme, bundleID);
	}

	/**
	 * Returns the .app containing the launcher used to run the app, if
	 * relevant, else returns null.
	 */
	public static File getDotAppLauncher() {
		String launcherPath = JWLaunchProperties.getProperty("launched_from_dynprops");
		if (launcherPath != null && launcherPath.length() != 0) {
			File launcher = new File(launcherPath);
			// The file itself is inside the MacOS folder (which is inside
			// contents, which is inside the bundle)
			try {
				// Three levels up from Contents/MacOS/launcher is the .app. A shorter path yields
				// a null parent, and the resulting exception is caught and returned as null.
				return launcher.getParentFile().getParentFile().getParentFile();
			} catch (Throwable t) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * Prefers the newer location and falls back to the older one only if it exists. If neither
	 * exists, the newer path is returned so it can be created there.
	 */
	public static File getParameterisationFile(File dotApp) {
		File newFile = new File(dotApp, "Contents/Resources/params.lproj/locversion.plist");
		if (newFile.exists())
			return newFile;
		File oldFile = new File(dotApp, "Contents/Resources/AppParams.excludefromsigning");
		if (oldFile.exists())
			return oldFile;
		return newFile;
	}

	/**
	 * Returns true if we can create and run a 64 bit JVM launcher on the
	 * current mac system
	 */
	public static boolean canRunLauncher64() {
		OSJW detect = OSJW.detect();
		// Both conditions are needed: macOS 10.7.3 or later and a 64 bit system.
		return OSMacJW.isMacOSVersionOrLater(10, 7, 3) && detect.is64BitSystem();
	}

	/** Returns true if there's a usable local sudo user */
	public static boolean haveSudoPermissions() {
		return JWLinuxOS.haveSudoPermissions();
	}

	@Override
	public String[] getAllConsoleUsers() {
		// Counts only "who" lines whose terminal starts with "console", ignoring case. Lines with
		// fewer than two fields are skipped, and repeated users are not merged.
		String output = RunCommandGetOutputJW.runCommandGetOutput(new String[] { "who" })[0];
		String[] lines = output.split("\n");
		ArrayList<String> users = new ArrayList<String>();
		for (String line : lines) {
			String[] splitLine = line.trim().split("\\s+");
			if (splitLine.length < 2)
				continue;
			String user = splitLine[0];
			String console = splitLine[1];
			if (console.toLowerCase().startsWith("console"))
				users.add(user);
		}
		return users.toArray(new String[0]);
	}

	@Override
	public String getHostname() {
		String[] output = RunCommandGetOutputJW.runCommandGetOutput(new String[] { "hostname" });
		// Falls back to the generic lookup when the command gives no output or only whitespace.
		if (output == null || output[0] == null || output[0].trim().length() == 0)
			return super.getHostname();
		else
			return output[0].trim();
	}

	/**
	 * Returns the native launcher executable inside the given .app bundle, or
	 * null if the bundle has none
	 */
	public static File getNativeLauncherForDotApp(File dotApp) {
		if (!dotApp.getName().toLowerCase().endsWith(".app"))
			return null;

		File contents = new File(dotApp, "Contents");
		File macos = new File(contents, "MacOS");
		File osxwrapper = new File(macos, "osxwrapper");
		File stub = new File(macos, "JavaApplicationStub");

		// Checks in fixed order: JavaApplicationStub, then osxwrapper, then the first non-hidden
		// entry listed in MacOS.
		if (stub.exists())
			return stub;
		if (osxwrapper.exists())
			return osxwrapper;
		if (macos.exists()) {
			File[] children = macos.listFiles();
			for (File child : children) {
				if (!child.getName().startsWith("."))
					return child;
			}
		}
		return null;
	}

	public boolean killProcess(int pid) {
		String command = "kill -9 " + pid;
		try {
			Process proc = Runtime.getRuntime().exec(command);
			// Stdout is drained on its own thread while stderr is read to the end before waiting.
			// This stops the child blocking on a full pipe.
			new IgnoreInputStream(proc.getInputStream());
			StreamUtils.readAllAsStringISO88591(proc.getErrorStream());
			int code = 0;
			try {
				code = proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return false;
			}
			if (code != 0)
				return false;
			else
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts itself from the constructor. It echoes every byte to System.err rather than
	 * discarding it, and it stops at end of stream or on any read error.
	 */
	static public class IgnoreInputStream extends Thread {
		final InputStream in;

		public IgnoreInputStream(InputStream in) {
			this.in = in;
			start();
		}

		@Override
		public void run() {
			try {
				for (int n = in.read(); n != -1; n = in.read())
					System.err.print((char) n);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sets the application name shown in the OSX menu bar. Call this early,
	 * before the first java.awt UI is created.
	 */
	public static void setMyOSXAppName(String name) {
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", name);
	}

	/** Set the supplied listener to be informed about OSX events */
	public static void setOSXEventListener(JWOSXEventListener listener) {
		JWMacOSEventManager.INSTANCE.setOSXEventListener(listener);
	}

	public static String getRequestedURL() {
		return JWLaunchProperties.getPropertyPossiblyNull("urlhandler");
	}

}
