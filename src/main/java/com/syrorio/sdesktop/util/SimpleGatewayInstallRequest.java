package com.syrorio.sdesktop.util;

import com.syrorio.shelp.util.SimpleGatewayInstaller;

import java.io.File;

import dortanix.jwutils.JWSystem;

/**
 * What SimpleGatewayInstaller needs to install the remote-access service: its configuration, the
 * log to write, where to update from and the proxy to go through.
 */
public class SimpleGatewayInstallRequest
{
	public byte[] configBytes;
	public boolean installShortcuts;
	public String logFileToWriteTo;
	public String updateURL;
	public String workingDirectory;
	public String supportedLanguages;
	public String proxyHost;
	public int proxyPort;
	public String proxyUser;
	public String proxyPass;

	/**
	 * A request for this machine: log and working files under the temporary folder, updates from
	 * the support server this app came from.
	 */
	public SimpleGatewayInstallRequest(byte[] configBytes, boolean installShortcuts)
	{
		this.configBytes = configBytes;
		this.installShortcuts = installShortcuts;
		File work = new File(System.getProperty("java.io.tmpdir"), "SimpleGatewayInstall");
		work.mkdirs();
		this.workingDirectory = work.getAbsolutePath();
		this.logFileToWriteTo = new File(work, "install.log").getAbsolutePath();
		this.updateURL = SimpleGatewayInstaller.getSGUpdateURL();
		String[] langs = JWSystem.getSupportedLanguages();
		this.supportedLanguages = langs == null ? "" : String.join(",", langs);
	}
}
