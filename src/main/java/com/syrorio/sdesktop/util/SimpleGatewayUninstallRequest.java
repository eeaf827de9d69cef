package com.syrorio.sdesktop.util;

import java.io.File;

import dortanix.jwutils.JWSystem;

/**
 * What SimpleGatewayUninstaller needs: the log to write and the folder the service is installed
 * under.
 */
public class SimpleGatewayUninstallRequest
{
	public String logFileLocation;
	public String masterFolder;

	/**
	 * A request for the service installed beside this app.
	 */
	public SimpleGatewayUninstallRequest()
	{
		File work = new File(System.getProperty("java.io.tmpdir"), "SimpleGatewayInstall");
		work.mkdirs();
		this.logFileLocation = new File(work, "uninstall.log").getAbsolutePath();
		this.masterFolder = JWSystem.getMasterFolder().getAbsolutePath();
	}
}
