package dortanix.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Says how to launch one installed version of an app. Each version lives in its own folder of the
 * master folder, named app name, "-" and the padded version (e.g. Foo-00000000042), and holds a
 * launch file "<app>.launch": main_class, classpath (folder-relative entries separated by ';') and
 * optional jvm_args (separated by spaces). A version counts as installed once its launch file and
 * its version file (see GUVersionUtil) are there.
 */
public class LaunchFile {

	public static final String SUFFIX = ".launch";
	public static final String MAIN_CLASS = "main_class";
	public static final String CLASSPATH = "classpath";
	public static final String JVM_ARGS = "jvm_args";

	public final File file;
	public final String mainClass;
	public final String[] classpath;
	public final String[] jvmArgs;

	public LaunchFile(File file) throws IOException {
		this.file = file;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		mainClass = p.getProperty(MAIN_CLASS, "").trim();
		if (mainClass.length() == 0) throw new IOException("Launch file " + file + " names no main class");
		classpath = split(p.getProperty(CLASSPATH, ""), ";");
		jvmArgs = split(p.getProperty(JVM_ARGS, ""), " ");
	}

	private static String[] split(String s, String sep) {
		List<String> parts = new ArrayList<String>();
		for (String part : s.split(sep)) {
			if (part.trim().length() > 0) parts.add(part.trim());
		}
		return parts.toArray(new String[0]);
	}

	public static String getFileNameFor(String appName) {
		return appName + SUFFIX;
	}

	public static String getVersionFolderName(String appName, String paddedVersion) {
		return appName + "-" + paddedVersion;
	}

	/** Writes the launch file into an app version folder */
	public static File write(File appFolder, String appName, String mainClass, String[] classpath, String[] jvmArgs) throws IOException {
		Properties p = new Properties();
		p.setProperty(MAIN_CLASS, mainClass);
		p.setProperty(CLASSPATH, String.join(";", classpath));
		if (jvmArgs != null) p.setProperty(JVM_ARGS, String.join(" ", jvmArgs));
		File f = new File(appFolder, getFileNameFor(appName));
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "Launch file for " + appName);
		}
		return f;
	}

	/** @return the padded version of an installed version folder of the app, or null */
	static String getInstalledVersion(String appName, File folder) {
		String prefix = appName + "-";
		String name = folder.getName();
		if (!folder.isDirectory() || !name.startsWith(prefix)) return null;
		String version = name.substring(prefix.length());
		if (version.length() != VersionUtil.VERSION_WIDTH || !version.chars().allMatch(Character::isDigit)) return null;
		if (!new File(folder, getFileNameFor(appName)).isFile()) return null;
		// The updater writes the version file once the folder is complete
		try {
			String written = new String(Files.readAllBytes(new File(folder, GenericUpdater.getVersionFileNameFor(appName)).toPath()), "ASCII").trim();
			return written.equals(version) ? version : null;
		} catch (IOException x) {
			return null;
		}
	}

	/** @return the launch file of the newest installed version of the app in the master folder, or null */
	public static File getLatestVersionOf(String appName, File master) {
		File[] folders = master == null ? null : master.listFiles();
		if (folders == null) return null;
		File latest = null;
		String latestVersion = null;
		for (File folder : folders) {
			String version = getInstalledVersion(appName, folder);
			// Padded versions compare as text
			if (version != null && (latestVersion == null || version.compareTo(latestVersion) > 0)) {
				latestVersion = version;
				latest = folder;
			}
		}
		if (latest == null) {
			System.out.println("[LaunchFile] No installed version of " + appName + " in " + master);
			return null;
		}
		return new File(latest, getFileNameFor(appName));
	}

	/** The command that runs this version with the given java executable and arguments */
	public List<String> getCommand(File java, String[] args) {
		File folder = file.getParentFile();
		List<String> command = new ArrayList<String>();
		command.add(java.getAbsolutePath());
		for (String a : jvmArgs) command.add(a);
		if (classpath.length > 0) {
			StringBuilder cp = new StringBuilder();
			for (String entry : classpath) {
				if (cp.length() > 0) cp.append(File.pathSeparatorChar);
				cp.append(new File(folder, entry).getAbsolutePath());
			}
			command.add("-cp");
			command.add(cp.toString());
		}
		command.add(mainClass);
		for (String a : args) command.add(a);
		return command;
	}
}
