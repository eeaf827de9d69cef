package dortanix.updater;

import java.io.File;
import java.io.IOException;

/**
 * Folders of an installed app.
 */
public class JWApp {

	public static final String JWAPPS_FOLDER = "JWApps";

	/** The master folder's JWApps folder, for files all apps of the install share; created when missing */
	public static File getJWAppsFolder(File master) {
		File apps = new File(master, JWAPPS_FOLDER);
		if (!apps.isDirectory() && apps.mkdirs()) {
			try {
				JWCentralisedPermissions.setPermissionsForJWApps(apps);
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		return apps;
	}
}
