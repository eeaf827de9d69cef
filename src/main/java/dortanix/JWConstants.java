package dortanix;

/**
 * Names shared by the launcher runtime.
 */
public class JWConstants {

	public static final String OSX_DOMAIN_PREFIX = "com.dortanix.";

	/**
	 * The macOS bundle identifier for an app bundle, e.g. "Remote Access" gives
	 * "com.dortanix.remoteaccess".
	 */
	public static String buildOsxDomainFromBundle(String bundle) {
		StringBuilder sb = new StringBuilder(OSX_DOMAIN_PREFIX);
		for (char c : bundle.toLowerCase().toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-') sb.append(c);
		}
		return sb.toString();
	}
}
