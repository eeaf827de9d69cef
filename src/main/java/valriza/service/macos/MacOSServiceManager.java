package valriza.service.macos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.ostools.RunCommandGetOutputJW.CommandResponse;

/**
 * Installs and removes launchd jobs: agents in /Library/LaunchAgents (run in each user's login
 * session) and daemons in /Library/LaunchDaemons (run as root at boot).
 */
public class MacOSServiceManager {

	private static final File AGENTS = new File("/Library/LaunchAgents");
	private static final File DAEMONS = new File("/Library/LaunchDaemons");

	/**
	 * @param sessionTypes the LimitLoadToSessionType values, or null for any
	 * @param keepAlive whether launchd restarts the job when it exits
	 */
	public static void installAgent(String label, String[] program, File workingDir, String[] sessionTypes, PrintStream out, boolean keepAlive) throws IOException {
		writePlist(new File(AGENTS, label + ".plist"), label, program, workingDir, sessionTypes, keepAlive, out);
	}

	public static void installDaemon(String label, String[] program, File workingDir, String[] sessionTypes, PrintStream out) throws IOException {
		writePlist(new File(DAEMONS, label + ".plist"), label, program, workingDir, sessionTypes, true, out);
	}

	public static void loadAgent(String label, PrintStream out) throws IOException {
		launchctl(out, "load", "-S", "Aqua", new File(AGENTS, label + ".plist").getPath());
	}

	public static void unloadAgent(String label, PrintStream out) throws IOException {
		launchctl(out, "unload", "-S", "Aqua", new File(AGENTS, label + ".plist").getPath());
	}

	public static void loadDaemon(String label, PrintStream out) throws IOException {
		launchctl(out, "load", "-w", new File(DAEMONS, label + ".plist").getPath());
	}

	public static void removeAgent(String label, PrintStream out) {
		remove(new File(AGENTS, label + ".plist"), out);
	}

	/** Unloads the daemon, then deletes its plist */
	public static void removeDaemon(String label, PrintStream out) throws IOException {
		File plist = new File(DAEMONS, label + ".plist");
		if (plist.exists()) {
			try {
				launchctl(out, "unload", "-w", plist.getPath());
			} finally {
				remove(plist, out);
			}
		}
	}

	private static void remove(File plist, PrintStream out) {
		if (plist.exists()) out.println("[MacOSServiceManager] Removing " + plist + ": " + plist.delete());
	}

	private static void writePlist(File plist, String label, String[] program, File workingDir, String[] sessionTypes, boolean keepAlive, PrintStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		sb.append("<plist version=\"1.0\">\n<dict>\n");
		sb.append("\t<key>Label</key>\n\t<string>").append(xml(label)).append("</string>\n");
		sb.append("\t<key>ProgramArguments</key>\n\t<array>\n");
		for (String arg : program) sb.append("\t\t<string>").append(xml(arg)).append("</string>\n");
		sb.append("\t</array>\n");
		if (workingDir != null) sb.append("\t<key>WorkingDirectory</key>\n\t<string>").append(xml(workingDir.getAbsolutePath())).append("</string>\n");
		if (sessionTypes != null) {
			sb.append("\t<key>LimitLoadToSessionType</key>\n\t<array>\n");
			for (String type : sessionTypes) sb.append("\t\t<string>").append(xml(type)).append("</string>\n");
			sb.append("\t</array>\n");
		}
		sb.append("\t<key>RunAtLoad</key>\n\t<true/>\n");
		sb.append("\t<key>KeepAlive</key>\n\t<").append(keepAlive).append("/>\n");
		sb.append("</dict>\n</plist>\n");
		plist.getParentFile().mkdirs();
		try (FileOutputStream fout = new FileOutputStream(plist)) {
			fout.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		out.println("[MacOSServiceManager] Wrote " + plist);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void launchctl(PrintStream out, String... args) throws IOException {
		String[] command = new String[args.length + 1];
		command[0] = "launchctl";
		System.arraycopy(args, 0, command, 1, args.length);
		CommandResponse response = RunCommandGetOutputJW.runCommand(command);
		if (response == null) throw new IOException("Unable to run launchctl");
		out.println("[MacOSServiceManager] launchctl " + String.join(" ", args) + " returned " + response.returnCode + " " + response.stdout + response.stderr);
		if (response.returnCode != 0) throw new IOException("launchctl " + args[0] + " failed (" + response.returnCode + ")");
	}
}
