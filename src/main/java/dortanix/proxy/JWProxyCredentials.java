package dortanix.proxy;

/**
 * Credentials for an authenticating proxy.
 */
public class JWProxyCredentials {

	public static class Credentials {
		public final String username;
		public final String password;

		public Credentials(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}
}
