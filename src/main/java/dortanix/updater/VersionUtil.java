package dortanix.updater;

/**
 * Version numbers are written zero-padded to a fixed width so that they sort as text.
 */
public class VersionUtil {

	public static final int VERSION_WIDTH = 11;

	/** e.g. 42108830 gives "00042108830" */
	public static String padVersion(int version) {
		String s = Integer.toString(version);
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < VERSION_WIDTH; i++) sb.append('0');
		return sb.append(s).toString();
	}
}
