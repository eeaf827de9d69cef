package dortanix.jwutils.network;

/** Network settings of the launcher runtime */
public class JWNet {

	/**
	 * Lets HTTP connections set headers the JDK restricts by default (Host, Connection and the
	 * like), as the updater's requests need. Only takes effect before the first HTTP connection.
	 */
	public static void tryForceHttpAgentUnrestrictive() {
		try {
			System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		} catch (SecurityException x) {
			System.out.println("[JWNet] Unable to allow restricted headers: " + x);
		}
	}
}
