package dortanix.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The properties the launcher hands the program. The launcher passes the path of a properties
 * file whose name contains "JWLaunchProperties-" among the program's arguments; it is found in
 * this process's command line the first time the properties are asked for. Static properties come
 * from that file, dynamic ones are set while running and take precedence.
 */
public class JWLaunchProperties {

	public static final String FILE_MARKER = "JWLaunchProperties-";

	private static JWLaunchProperties instance = null;
	private static boolean searched = false;

	private final Properties staticProperties = new Properties();
	private final Properties dynamicProperties = new Properties();

	private JWLaunchProperties() {
	}

	private static synchronized JWLaunchProperties get() {
		if (!searched) {
			searched = true;
			String[] args = ProcessHandle.current().info().arguments().orElse(null);
			if (args == null) {
				// The command line as one string: a path with spaces spans several tokens
				String command = System.getProperty("sun.java.command", "");
				String[] tokens = command.split(" ");
				ArrayList<String> candidates = new ArrayList<String>();
				for (int j = 0; j < tokens.length; j++) {
					if (!tokens[j].contains(FILE_MARKER)) continue;
					for (int i = j; i >= 0; i--) {
						candidates.add(String.join(" ", Arrays.copyOfRange(tokens, i, j + 1)));
					}
				}
				args = candidates.toArray(new String[0]);
			}
			loadFrom(args);
		}
		return instance;
	}

	/** Loads the first argument that names an existing launch properties file */
	static synchronized boolean loadFrom(String[] args) {
		searched = true;
		for (String arg : args) {
			if (arg == null || !arg.contains(FILE_MARKER)) continue;
			File file = new File(arg);
			if (!file.isFile()) continue;
			JWLaunchProperties props = new JWLaunchProperties();
			try (InputStream in = new FileInputStream(file)) {
				props.staticProperties.load(in);
			} catch (IOException x) {
				System.out.println("[JWLaunchProperties] Unable to read " + file);
				x.printStackTrace();
				continue;
			}
			System.out.println("[JWLaunchProperties] Loaded " + props.staticProperties.size() + " launch properties from " + file);
			instance = props;
			return true;
		}
		return false;
	}

	/** Forgets the launch properties, as if none were handed in */
	static synchronized void clear() {
		instance = null;
		searched = true;
	}

	private static JWLaunchProperties getSetUp() {
		JWLaunchProperties props = get();
		if (props == null) throw new IllegalStateException("JWLaunchProperties not set up");
		return props;
	}

	public static boolean isDortaNixSetup() {
		return get() != null;
	}

	/** @return the value, or null when it is unset or the launcher handed no properties */
	public static String getPropertyPossiblyNull(String key) {
		JWLaunchProperties props = get();
		if (props == null) return null;
		synchronized (props) {
			String value = props.dynamicProperties.getProperty(key);
			return value != null ? value : props.staticProperties.getProperty(key);
		}
	}

	/** @return the value, or "" when it is unset */
	public static String getProperty(String key) {
		String value = getPropertyPossiblyNull(key);
		return value == null ? "" : value;
	}

	/** "true", "yes", "on" and "1" are true; an empty or unset value gives the default */
	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key).trim();
		if (value.length() == 0) return defaultValue;
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1");
	}

	/** A copy of all launch properties, dynamic ones replacing static ones */
	public static Properties getAsProperties() {
		Properties result = new Properties();
		JWLaunchProperties props = get();
		if (props != null) {
			synchronized (props) {
				result.putAll(props.staticProperties);
				result.putAll(props.dynamicProperties);
			}
		}
		return result;
	}

	public static void overrideProperty(String key, String value) {
		JWLaunchProperties props = getSetUp();
		synchronized (props) {
			props.staticProperties.setProperty(key, value);
			props.dynamicProperties.remove(key);
		}
	}

	public static void overrideDynamicProperty(String key, String value) {
		JWLaunchProperties props = getSetUp();
		synchronized (props) {
			props.dynamicProperties.setProperty(key, value);
		}
	}

	public static void addAllProperties(Properties target, Properties source) {
		for (String key : source.stringPropertyNames()) {
			target.setProperty(key, source.getProperty(key));
		}
	}

	public static boolean isNonEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/** Sets up empty launch properties for a run without a launcher, e.g. under test */
	public static synchronized JWLaunchProperties setUpTestProperties() {
		searched = true;
		instance = new JWLaunchProperties();
		System.out.println("[JWLaunchProperties] Set up test properties");
		return instance;
	}

	public synchronized void addStaticProperty(String key, String value) {
		staticProperties.setProperty(key, value);
	}

	/**
	 * Writes a launch properties file for a child process into the given folder: the given
	 * properties, over this process's own when inheritCurrent is set.
	 * @return the file, or null when it could not be written
	 */
	public static File createLaunchArguments(File directory, boolean inheritCurrent, Properties properties) {
		Properties all = inheritCurrent ? getAsProperties() : new Properties();
		addAllProperties(all, properties);
		try {
			directory.mkdirs();
			File file = File.createTempFile(FILE_MARKER, ".properties", directory);
			try (OutputStream out = new FileOutputStream(file)) {
				all.store(out, "Launch properties");
			}
			System.out.println("[JWLaunchProperties] Wrote " + all.size() + " launch properties to " + file);
			return file;
		} catch (IOException x) {
			System.out.println("[JWLaunchProperties] Unable to write launch properties in " + directory);
			x.printStackTrace();
			return null;
		}
	}
}
