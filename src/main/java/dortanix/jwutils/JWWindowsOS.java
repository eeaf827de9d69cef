package dortanix.jwutils;

import java.util.ArrayList;

import valriza.ostools.RunCommandGetOutputJW;
import valriza.ostools.win32.OSNativeWinInterface;

import dortanix.hidden.JWWindowsNativeAPI;

/** Windows access, through the native Windows API */
public class JWWindowsOS extends JWGenericOS implements OSNativeWinInterface {

	/** Filled in by JWWindowsNativeAPI.getWindowsVersionInfo */
	public static class OSVersionInfo {
		public int majorVersion;
		public int minorVersion;
		public int buildNumber;
		public int platformId;
		public String servicePack;
		public int productType;
		public int suiteMask;
	}

	public static JWWindowsOS getWindowsInstance() {
		return winInstance;
	}

	private static JWWindowsNativeAPI api() {
		return JWWindowsNativeAPI.getInstance();
	}

	public String getEnvironmentVariable(String name) {
		return api().getWindowsEnv(name);
	}

	public String getEnvShortPath(String name) {
		return api().getEnvShortPath(name);
	}

	public boolean setWindowsAppID(String appID) {
		return api().setAppID(appID);
	}

	public boolean killProcess(int pid) {
		return api().terminateProcess(pid);
	}

	/** The user logged on to the console session, or null */
	public String getLoggedOnUsername() {
		return api().getUsernameForSession(api().getTsConsoleSessionId());
	}

	@Override
	public String getHostname() {
		try {
			String hostname = api().getHostname();
			if (hostname != null && hostname.trim().length() > 0) return hostname.trim();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return super.getHostname();
	}

	private OSVersionInfo versionInfo;

	private synchronized OSVersionInfo getVersionInfo() {
		if (versionInfo == null) {
			OSVersionInfo info = new OSVersionInfo();
			api().getWindowsVersionInfo(info);
			versionInfo = info;
		}
		return versionInfo;
	}

	@Override
	public String getOSBuild() {
		OSVersionInfo info = getVersionInfo();
		return info.majorVersion + "." + info.minorVersion + "." + info.buildNumber;
	}

	public int getMajorVersion() {
		return getVersionInfo().majorVersion;
	}

	public int getMinorVersion() {
		return getVersionInfo().minorVersion;
	}

	public int getBuildNumber() {
		return getVersionInfo().buildNumber;
	}

	public byte getProductType() {
		return (byte) getVersionInfo().productType;
	}

	public short getSuiteMask() {
		return (short) getVersionInfo().suiteMask;
	}

	/** The users of active sessions, as "query user" lists them */
	@Override
	public String[] getAllConsoleUsers() {
		ArrayList<String> users = new ArrayList<String>();
		String[] output = RunCommandGetOutputJW.runCommandGetOutput("query", "user");
		if (output == null || output[0] == null) return new String[0];
		String[] lines = output[0].split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(">")) line = line.substring(1);
			String[] fields = line.split("\\s+");
			if (fields.length > 1 && line.contains("Active")) users.add(fields[0]);
		}
		return users.toArray(new String[0]);
	}
}
