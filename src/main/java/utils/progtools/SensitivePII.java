package utils.progtools;

import java.io.File;

/**
 * The folder where files holding personal data are kept and picked from: the user's home folder.
 */
public class SensitivePII {

	public static File getPiiFolder() {
		return new File(System.getProperty("user.home"));
	}
}
