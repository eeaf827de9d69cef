/*
 * Finds the SG service's standard master folder and reports the service as installed when a
 * launchable version of that bundle is found there.
 */
package com.syrorio.sgateway;

import build.BuildConstants;

import java.io.File;

import dortanix.allplatformwrapper.APWFoundations;
import dortanix.updater.LaunchFile;

public class SGInstallationCheck {

	public static File getStandardSgMasterFolder() {
		return APWFoundations.getStandardMasterFolder(BuildConstants.BUNDLE_SG_SERVICE, true);
	}

	public static boolean isSGServiceInstalledOnThisMachine() {
		System.out.println("[SGServiceRunningCheck] Checking for "+BuildConstants.BUNDLE_SG_SERVICE+" installation");
		//installed if a version of the SG Service exists in its master folder
		File runnable = LaunchFile.getLatestVersionOf(BuildConstants.BUNDLE_SG_SERVICE, getStandardSgMasterFolder());
		// A null from LaunchFile means no version exists in the folder.
		if (runnable==null) {
			return false;
		}
		return true;
	}

}
