/*
 * Writes or deletes an application's version file in a given folder, whose name comes from
 * GenericUpdater.getVersionFileNameFor. The int overload turns the number into text through
 * padVersion and then hands it to the String overload.
 */
package dortanix.updater;

import java.io.File;
import java.io.IOException;

import valriza.files.FileUtilJW;

public class GUVersionUtil extends VersionUtil {

	public static void writeAppVersionFile(File dir,String appName,int version) throws IOException {
		writeAppVersionFile(dir,appName,GUVersionUtil.padVersion(version));
	}

	public static void writeAppVersionFile(File dir,String appName,String version) throws IOException {
		File ver=new File(dir, GenericUpdater.getVersionFileNameFor(appName));
		// The text is stored as ASCII bytes, so any non-ASCII character in the version string is
		// written as a replacement byte.
		FileUtilJW.writeFile(ver, version.getBytes("ASCII"));
	}
	
	public static void deleteAppVersionFile(File dir,String appName) {
		File ver=new File(dir, GenericUpdater.getVersionFileNameFor(appName));
		// The boolean result of delete is ignored, so a missing file or a failed delete passes
		// silently.
		ver.delete();
	}

}
