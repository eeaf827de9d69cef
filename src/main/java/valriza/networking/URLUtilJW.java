package valriza.networking;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class URLUtilJW {
	public static final int CONNECT_TIMEOUT_MS = 30000;
	public static final int READ_TIMEOUT_MS = 60000;

	/** An unopened connection with connect and read timeouts set, following redirects when HTTP */
	public static URLConnection getURLConnection(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).setInstanceFollowRedirects(true);
		return conn;
	}
}
