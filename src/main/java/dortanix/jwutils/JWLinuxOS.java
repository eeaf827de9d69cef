package dortanix.jwutils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.ostools.unix.OSNativeLinInterface;

/** Linux access, through the JDK and the system's commands */
public class JWLinuxOS extends JWGenericOS implements OSNativeLinInterface {

	public static JWLinuxOS getLinuxInstance() {
		return linInstance;
	}

	/** The leading release numbers of the running kernel, e.g. {6, 8, 0} for "6.8.0-45-generic" */
	public long[] getKernelVersion() {
		String release = System.getProperty("os.version", "");
		Matcher m = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(release.trim());
		if (!m.find()) return null;
		ArrayList<Long> parts = new ArrayList<Long>();
		for (int i = 1; i <= 3 && m.group(i) != null; i++) parts.add(Long.parseLong(m.group(i)));
		long[] version = new long[parts.size()];
		for (int i = 0; i < version.length; i++) version[i] = parts.get(i);
		return version;
	}

	/** Kills the process at once, as kill -9 would */
	public boolean killProcess(int pid) {
		Optional<ProcessHandle> handle = ProcessHandle.of(pid);
		if (!handle.isPresent()) return false;
		return handle.get().destroyForcibly();
	}

	/** True when this process runs as root or sudo runs without asking for a password */
	public static boolean haveSudoPermissions() {
		if ("root".equals(System.getProperty("user.name"))) return true;
		RunCommandGetOutputJW.CommandResponse response = RunCommandGetOutputJW.runCommand("sudo", "-n", "true");
		return response != null && response.returnCode == 0;
	}

	/** The users logged on at a local display or console, as "who" lists them */
	@Override
	public String[] getAllConsoleUsers() {
		String[] output = RunCommandGetOutputJW.runCommandGetOutput("who");
		if (output == null || output[0] == null) return new String[0];
		LinkedHashSet<String> users = new LinkedHashSet<String>();
		for (String line : output[0].split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 2) continue;
			if (fields[1].startsWith(":") || fields[1].startsWith("tty") || line.contains("(:")) users.add(fields[0]);
		}
		return new ArrayList<String>(users).toArray(new String[0]);
	}
}
