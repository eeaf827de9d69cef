package com.syrorio.shelp.utils.software;

import com.syrorio.shelp.utils.software.macos.OSXUpdate;
import com.syrorio.shelp.utils.software.windows.WindowsUpdate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.ostools.OS;

/**
 * Lists the OS updates of this machine through the OS's own update tools.
 */
public class OSUpdateUtil {
	private static final long TIMEOUT_SECONDS = 300;

	/**
	 * @param installed True for the installed updates, false for those waiting to install.
	 * @return The updates, empty off Windows or when the update service can't be asked.
	 */
	public static WindowsUpdate[] getWindowsUpdates(boolean installed) {
		ArrayList<WindowsUpdate> result = new ArrayList<WindowsUpdate>();
		if (!OS.isWindows()) {
			return new WindowsUpdate[0];
		}
		String script = "$s=(New-Object -ComObject Microsoft.Update.Session).CreateUpdateSearcher();"
				+ "$r=$s.Search('IsInstalled=" + (installed ? 1 : 0) + " and IsHidden=0');"
				+ "foreach($u in $r.Updates){ Write-Output ($u.Identity.UpdateID + \"`t\" + $u.MsrcSeverity + \"`t\" + "
				+ "$u.InstallationBehavior.RebootBehavior + \"`t\" + $u.IsMandatory + \"`t\" + $u.Title + \"`t\" + "
				+ "($u.Description -replace \"[`r`n`t]\",' ')) }";
		for (String line : run("powershell", "-NoProfile", "-NonInteractive", "-Command", script)) {
			String[] parts = line.split("\t", -1);
			if (parts.length < 6) continue;
			WindowsUpdate up = new WindowsUpdate();
			up.id = parts[0];
			up.severity = parts[1];
			try {
				up.setRebootBehaviour(Integer.parseInt(parts[2].trim()));
			} catch (NumberFormatException nfe) {
				up.setRebootBehaviour(0);
			}
			up.isRecommended = Boolean.parseBoolean(parts[3].trim()) || !parts[1].isEmpty();
			up.name = parts[4];
			up.description = parts[5];
			result.add(up);
		}
		return result.toArray(new WindowsUpdate[0]);
	}

	private static final Pattern OSX_LABEL = Pattern.compile("^\\s*\\*\\s*(?:Label:\\s*)?(.+)$");
	private static final Pattern OSX_FIELD = Pattern.compile("(Title|Version|Size|Recommended|Action):\\s*([^,]*)");

	/**
	 * @return The updates softwareupdate lists, empty off macOS or when it can't be run.
	 */
	public static OSXUpdate[] getOSXUpdates() {
		ArrayList<OSXUpdate> result = new ArrayList<OSXUpdate>();
		if (!OS.isMacOS()) {
			return new OSXUpdate[0];
		}
		OSXUpdate current = null;
		for (String line : run("softwareupdate", "-l")) {
			Matcher label = OSX_LABEL.matcher(line);
			if (label.matches()) {
				current = new OSXUpdate();
				current.id = label.group(1).trim();
				current.name = current.id;
				result.add(current);
				continue;
			}
			if (current == null) continue;
			Matcher field = OSX_FIELD.matcher(line);
			while (field.find()) {
				String value = field.group(2).trim();
				switch (field.group(1)) {
				case "Title": current.name = value; break;
				case "Version": current.updateVersion = value; break;
				case "Size": current.sizeBytes = parseSize(value); break;
				case "Recommended": current.isRecommended = value.equalsIgnoreCase("YES"); break;
				case "Action": current.restartRequired = value.toLowerCase().contains("restart"); break;
				}
			}
		}
		return result.toArray(new OSXUpdate[0]);
	}

	/** "1234K" or "1234KiB" (kilobytes), or plain bytes. */
	private static long parseSize(String value) {
		Matcher m = Pattern.compile("(\\d+)\\s*([KMG]?)").matcher(value);
		if (!m.find()) return 0;
		long n = Long.parseLong(m.group(1));
		switch (m.group(2)) {
		case "K": return n * 1024;
		case "M": return n * 1024 * 1024;
		case "G": return n * 1024 * 1024 * 1024;
		default: return n;
		}
	}

	private static ArrayList<String> run(String... command) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			}
			if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
		} catch (Exception x) {
			System.out.println("[OSUpdateUtil] Unable to run " + command[0] + ": " + x);
		}
		return lines;
	}
}
