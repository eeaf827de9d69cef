/*
 * Groups, by kind of file or folder, the permission changes made through JWGenericOS.set777 and
 * set755. Most methods act only on macOS, only on all-users installs, or only when both hold, and
 * do nothing otherwise. The methods share no state and can be called in any order. IOException
 * from JWGenericOS reaches the caller unchanged.
 */
package dortanix.updater;

import java.io.File;
import java.io.IOException;

import valriza.ostools.OSJW;

import dortanix.jwutils.JWGenericOS;

public class JWCentralisedPermissions {

	// === JWAppsSharedConfig ===

	public static void setPermissionsForJWAppsSharedConfig(boolean allUsersInstall,File appsSharedConfigFolder) throws IOException {
		// set777 is applied only to all-users installs on macOS; every other combination leaves
		// the folder as it is.
		if (allUsersInstall && OSJW.isMacOS()) {
			JWGenericOS.set777(appsSharedConfigFolder,false);
		}
	}

	// === JWApps ===

	public static void setPermissionsForJWApps(File target) throws IOException {
		// Applied on every OS and for every install type, with the flag set to true.
		JWGenericOS.set755(target,true);
	}

	public static void setPermissionsForLogs(boolean allUsersInstall,File target) throws IOException {
		if (allUsersInstall && OSJW.isMacOS()) {
			JWGenericOS.set777(target,false);
		}
	}

	public static void setPermissionsForMasterFolder(boolean allUsersInstall,File master) throws IOException {
		// Unlike the macOS-only methods, this change is made only on Windows all-users installs.
		if (allUsersInstall && OSJW.isWindows()) {
			JWGenericOS.set755(master,false);
		}
	}

	public static void setPermissionsForProxyFiles(boolean allUsersInstall,File... files) throws IOException {
		if (allUsersInstall && OSJW.isMacOS()) {
			// Files that do not exist are skipped, so optional proxy files never reach set777; an
			// empty argument list does nothing.
			for (File target : files) {
				if (target.exists()) {
					JWGenericOS.set777(target,false);
				}
			}
		}
	}

	// === flag files ===

	public static void setPermissionsForLSO(boolean allUsersInstall,File lso) throws IOException {
		if (allUsersInstall && OSJW.isMacOS()) {
			JWGenericOS.set777(lso,false);
		}		
	}

	public static void setPermissionsForLastRun(boolean allUsersInstall,File used) throws IOException {
		// Globally writable on Mac OS all users installs
		if (allUsersInstall && OSJW.isMacOS()) {
			JWGenericOS.set777(used,false);
		}
	}

	// === flag files ===

	public static void setPermissionsForICO(boolean allUsersInstall,File uninstallerICO) throws IOException {
		// Ensure icon files are globally readable
		if (allUsersInstall) {
			// The only condition is an all-users install, so this runs on any OS.
			JWGenericOS.set755(uninstallerICO,false);
		}
	}

	// === misc ===

	public static void setPermissionsForSplashImage(File splashFile) {
		// Nothing to do for splash images
	}

	public static void setPermissionsForLanguageChoice(File file) throws IOException {
		// Applied on macOS whatever the install type, since no all-users flag is taken.
		if(OSJW.isMacOS()) JWGenericOS.set755(file,false);
	}

	public static void setPermissionsForUnrestrictedFolder(boolean allUsersInstall,File unrestricted) throws IOException {
		if (OSJW.isMacOS() && allUsersInstall) {
			JWGenericOS.set777(unrestricted,false);
		}
	}

	public static void setPermissionsGUUpdateFolder(File temp) throws IOException {
		if(OSJW.isMacOS()) JWGenericOS.set755(temp,true);
	}

	// === "Launch" shortcut ===

	public static void setPermissionsForLauncherShortcut(File launcher) throws IOException {
		// Applied on every OS and install type with the flag set to true.
		JWGenericOS.set755(launcher,true);
	}

	public static void setPermissionsForJWServiceLauncher(File launcher) throws IOException {
		JWGenericOS.set755(launcher,true);
	}

	public static void setPermissionsForJREFolder(File jreFolder) throws IOException {
		// Set permissions on JRE folder
		if(OSJW.isMacOS()) JWGenericOS.set755(jreFolder,true);
	}

	public static void setPermissionsForPack200(File f) throws IOException {
		// Make sure that the unpacked files have the correct permissions on Mac OS
		if(OSJW.isMacOS()) JWGenericOS.set755(f,false);
	}

}
