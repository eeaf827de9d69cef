package valriza.service.linux;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.ostools.RunCommandGetOutputJW.CommandResponse;

/**
 * Installs, starts, stops and removes a Linux service. Where systemd runs, a unit file in
 * /etc/systemd/system is used; otherwise an init script in /etc/init.d is linked into the rc
 * folders with the given start and stop runlevels and priorities.
 */
public class LinuxServiceManager {

	private final String startLevels, stopLevels, startPriority, stopPriority;
	private final File systemdDir = new File("/etc/systemd/system");
	private final File initDir = new File("/etc/init.d");
	private final File rcBase = new File("/etc");

	/** e.g. ("2 3 4 5", "0 1 6", "99", "0") */
	public LinuxServiceManager(String startLevels, String stopLevels, String startPriority, String stopPriority) {
		this.startLevels = startLevels;
		this.stopLevels = stopLevels;
		this.startPriority = startPriority;
		this.stopPriority = stopPriority;
	}

	public boolean isSystemd() {
		return new File("/run/systemd/system").isDirectory() && systemdDir.isDirectory();
	}

	/**
	 * Writes the service for the given command (already quoted as the shell needs it), enables it
	 * and starts it.
	 * @param user the user to run as, or null for root
	 * @param processWillFork true when the command returns after starting a background process
	 */
	public void installAndStart(String name, String description, String command, String user, String workingDir, boolean restart, boolean processWillFork) throws IOException {
		if (isSystemd()) {
			StringBuilder sb = new StringBuilder();
			sb.append("[Unit]\nDescription=").append(unquote(description)).append("\nAfter=network.target\n\n[Service]\n");
			sb.append("Type=").append(processWillFork ? "forking" : "simple").append('\n');
			if (workingDir != null) sb.append("WorkingDirectory=").append(unquote(workingDir)).append('\n');
			if (user != null) sb.append("User=").append(user).append('\n');
			sb.append("ExecStart=/bin/sh -c '").append(command.replace("'", "'\\''")).append("'\n");
			sb.append("Restart=").append(restart ? "always" : "no").append("\n\n[Install]\nWantedBy=multi-user.target\n");
			write(new File(systemdDir, name + ".service"), sb.toString(), false);
			run("systemctl", "daemon-reload");
			run("systemctl", "enable", name + ".service");
			run("systemctl", "start", name + ".service");
		} else {
			File script = new File(initDir, name);
			String runAs = user == null ? command : "su " + user + " -c '" + command.replace("'", "'\\''") + "'";
			String cd = workingDir == null ? "" : "\tcd " + workingDir + "\n";
			StringBuilder sb = new StringBuilder();
			sb.append("#!/bin/sh\n### BEGIN INIT INFO\n# Provides: ").append(name);
			sb.append("\n# Required-Start: $network\n# Required-Stop: $network\n# Default-Start: ").append(startLevels);
			sb.append("\n# Default-Stop: ").append(stopLevels).append("\n# Description: ").append(unquote(description)).append("\n### END INIT INFO\n\n");
			sb.append("PIDFILE=/var/run/").append(name).append(".pid\n\ncase \"$1\" in\n");
			sb.append("start)\n").append(cd).append("\t").append(runAs).append(processWillFork ? "\n" : " &\n\techo $! > $PIDFILE\n").append("\t;;\n");
			sb.append("stop)\n\tif [ -f $PIDFILE ]; then kill `cat $PIDFILE`; rm -f $PIDFILE; fi\n\t;;\n");
			sb.append("restart)\n\t$0 stop\n\t$0 start\n\t;;\n*)\n\techo \"Usage: $0 {start|stop|restart}\"\n\texit 1\nesac\nexit 0\n");
			write(script, sb.toString(), true);
			for (String level : startLevels.trim().split("\\s+")) link(script, level, "S" + startPriority + name);
			for (String level : stopLevels.trim().split("\\s+")) link(script, level, "K" + stopPriority + name);
			// The started process keeps no pipe of ours open
			CommandResponse response = RunCommandGetOutputJW.runCommand(new String[] {script.getAbsolutePath(), "start"}, null, false, true);
			if (response == null || response.returnCode != 0) throw new IOException("Unable to start " + name);
		}
		System.out.println("[LinuxServiceManager] Installed and started " + name);
	}

	public void stop(String name) throws IOException {
		if (isSystemd() && new File(systemdDir, name + ".service").exists()) {
			run("systemctl", "stop", name + ".service");
		} else if (new File(initDir, name).exists()) {
			run(new File(initDir, name).getAbsolutePath(), "stop");
		} else {
			System.out.println("[LinuxServiceManager] No service " + name + " to stop");
		}
	}

	public void remove(String name) throws IOException {
		File unit = new File(systemdDir, name + ".service");
		if (unit.exists()) {
			if (isSystemd()) run("systemctl", "disable", name + ".service");
			unit.delete();
			if (isSystemd()) run("systemctl", "daemon-reload");
		}
		File script = new File(initDir, name);
		if (script.exists()) {
			for (String level : (startLevels + " " + stopLevels).trim().split("\\s+")) {
				new File(rcBase, "rc" + level + ".d/S" + startPriority + name).delete();
				new File(rcBase, "rc" + level + ".d/K" + stopPriority + name).delete();
			}
			script.delete();
		}
		System.out.println("[LinuxServiceManager] Removed " + name);
	}

	private void link(File script, String level, String linkName) throws IOException {
		File rcDir = new File(rcBase, "rc" + level + ".d");
		if (!rcDir.isDirectory()) return;
		File link = new File(rcDir, linkName);
		link.delete();
		java.nio.file.Files.createSymbolicLink(link.toPath(), script.toPath());
	}

	private static String unquote(String s) {
		return s.replace("\"", "");
	}

	private static void write(File file, String text, boolean executable) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		if (executable) file.setExecutable(true, false);
	}

	private static void run(String... command) throws IOException {
		CommandResponse response = RunCommandGetOutputJW.runCommand(command);
		if (response == null) throw new IOException("Unable to run " + String.join(" ", command));
		System.out.println("[LinuxServiceManager] " + String.join(" ", command) + " returned " + response.returnCode);
		if (response.returnCode != 0) throw new IOException(String.join(" ", command) + " failed (" + response.returnCode + "): " + response.stderr);
	}
}
