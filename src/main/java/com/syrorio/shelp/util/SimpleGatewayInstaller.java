/*
 * Runs a silent install of the gateway service by writing launch arguments and handing them to
 * StandaloneUpgrader, logging to a file named in the request. The constructor opens that log,
 * parses the config bytes and records any HTTP proxy with its credentials, so it must succeed
 * before any install method runs. installSimpleGateway and installSimpleGatewayAndThrowErrors both
 * call doInstallSimpleGateway, write result 1 on success or 2 on any Throwable, then close the
 * log; only the second rethrows.
 */
package com.syrorio.shelp.util;

import build.BuildConstants;

import com.syrorio.sdesktop.util.SimpleGatewayInstallRequest;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.dortanix.StandaloneUpgrader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Properties;

import valriza.string.encoding.HexData;
import valriza.updater.GenericUpdateListener;

import dortanix.jwutils.JWSystem;
import dortanix.logging.SHProcessOutputUtil;
import dortanix.proxy.JWProxyCredentials;
import dortanix.updater.DownloadVerifier;
import dortanix.updater.JWLaunchProperties;

public class SimpleGatewayInstaller {
	private final SHProcessOutputUtil outputUtil;
	private final SimpleGatewayInstallRequest request;
	private SimpleGatewayConfig config;
	private JWProxyCredentials.Credentials proxyCredentials;
	private Proxy proxy;

	public SimpleGatewayInstaller(SimpleGatewayInstallRequest request) throws Exception {
		this.request = request;

		try {
			// If the log can't be opened, the thrown message lists the files in the log's parent
			// folder, with the original exception as cause.
			outputUtil = initLog(new File(request.logFileToWriteTo));
		} catch (FileNotFoundException fe) {
			File[] files = new File(request.logFileToWriteTo).getParentFile().listFiles();
			throw new Exception(Arrays.toString(files), fe);
		}

		this.config = new SimpleGatewayConfig(request.configBytes);

		System.out.println("[SimpleGatewayInstall] Host = " + request.proxyHost + " Port = " + request.proxyPort + " User = " + request.proxyUser);

		// proxy and proxyCredentials stay null unless a host is given; credentials also need a
		// non-empty user name.
		if (request.proxyHost != null && !request.proxyHost.isEmpty()) {
			//set proxy for the proxy credentials
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(request.proxyHost, request.proxyPort));
			proxyCredentials = null;
			//if the proxy is authenticated
			if (request.proxyUser != null && !request.proxyUser.isEmpty()) {
				//store credentials for the proxy
				proxyCredentials = new JWProxyCredentials.Credentials(request.proxyUser, request.proxyPass);
			}
		}
	}

	private static SHProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
		SHProcessOutputUtil output = new SHProcessOutputUtil("SimpleGatewayInstaller", logFile);
		output.logMessage("Created log file: " + logFile.getAbsolutePath());
		return output;
	}

	public static String getSGUpdateURL() {
		String updateURL = JWSystem.getUpdateURL();

		int doubleSlash = updateURL.indexOf("://");
		int nextSlash = updateURL.indexOf('/', doubleSlash + 3 );
		if (nextSlash != -1) {
			updateURL = updateURL.substring(0, nextSlash);
		}
		updateURL += "/access";
		return updateURL;
	}

	public void installSimpleGateway(boolean waitForResult) {
		try {
			doInstallSimpleGateway(waitForResult);
			outputUtil.writeResult(1);
		} catch (Throwable t) {
			error(t.getMessage());
			stacktrace(t);
			outputUtil.writeResult(2);
		} finally {
			// The log is closed on every path, so an installer can't log again after one install
			// call.
			outputUtil.close();
		}
	}

	public void installSimpleGatewayAndThrowErrors(boolean waitForResult) throws Throwable {
		try {
			doInstallSimpleGateway(waitForResult);
			outputUtil.writeResult(1);
		} catch (Throwable t) {
			error(t.getMessage());
			stacktrace(t);
			outputUtil.writeResult(2);
			throw t;
		} finally {
			outputUtil.close();
		}
	}

	public void doInstallSimpleGateway(boolean waitForResult) throws Exception {
		System.out.println("[SimpleGatewayInstaller] Installing...");

		String appName = BuildConstants.BUNDLE_SG_SERVICE;
		// create arguments file
		Properties lprops = new Properties();
		lprops.setProperty("sg_silent_install", "true");
		// The saved config travels hex-encoded inside the launch properties.
		lprops.setProperty("sg_silent_install_config_xml", HexData.byteArrayToHexString(config.save(true)));

		if (!request.installShortcuts) {
			lprops.setProperty("sg_install_shortcuts", "false");
		}

		lprops.setProperty("supported_langs", request.supportedLanguages);

		lprops.setProperty("show_no_ui", "true");


		File workingDirectory = new File(request.workingDirectory);
		// When this returns null, the current launch properties are passed in place of a path to
		// an arguments file.
		File propertiesFile = JWLaunchProperties.createLaunchArguments(workingDirectory, false, lprops);

		Properties arguments;

		if (propertiesFile != null) {
			arguments = new Properties();
			arguments.setProperty("arguments", propertiesFile.getAbsolutePath());
		} else {
			arguments = JWLaunchProperties.getAsProperties();
		}

		// Set again because arguments is a separate Properties object from lprops.
		arguments.setProperty("show_no_ui", "true");


		System.out.println("[SimpleGatewayInstaller] App: " + appName);
		System.out.println("[SimpleGatewayInstaller] Update URL: " + request.updateURL);

		System.out.println("[SimpleGatewayInstaller] Arguments: " + StandaloneUpgrader.toTruncatedString(arguments));

		// The progress callbacks do nothing because no UI is shown; only verifyDownload does work,
		// delegating to DownloadVerifier.
		GenericUpdateListener listener = new GenericUpdateListener() {
			@Override
			public void downloadProgressed(double v) {
			}

			@Override
			public void hideProgressFrame() {
			}

			@Override
			public void showInfiniteProgress() {
			}

			@Override
			public void verifyDownload(String currentURL, File directory2Verify) throws IOException {
				DownloadVerifier.verify(currentURL, directory2Verify);
			}
		};

		// The upgrade runs in the folder holding the arguments file, or in the working directory when
		// none was written, and forces verification of the download.
		StandaloneUpgrader.upgradeNow(propertiesFile != null ? propertiesFile.getParentFile() : workingDirectory, request.updateURL, appName,
		                              listener, arguments, new String[]{"/ForceVerification"}, false);
	}

	/**
	 * Goes to stderr and, when the log exists, to the log file as well.
	 */
	private void error(String err) {
		System.err.println(err);
		if (outputUtil != null) {
			outputUtil.logError(err);
		}
	}

	private void stacktrace(Throwable t) {
		t.printStackTrace();
		if (outputUtil != null) {
			outputUtil.logStackTrace(t);
		}
	}
}
