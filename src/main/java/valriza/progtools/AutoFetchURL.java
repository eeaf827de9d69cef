package valriza.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import valriza.networking.URLUtilJW;

/**
 * Opens a URL for reading. Redirects are first followed by hand with HEAD requests, since
 * HttpURLConnection will not follow one that changes protocol (such as a server sending https
 * requests on to http).
 */
public class AutoFetchURL {
	private static final int MAX_REDIRECTS = 5;

	/** Sees the connection before it is opened; false means do not read it */
	public interface URLConnectionInitialiser {
		public boolean initialiseURLConnection(URLConnection connection);
	}

	private static URL resolveRedirects(URL url) throws IOException {
		for (int redirects = 0; redirects < MAX_REDIRECTS; redirects++) {
			URLConnection conn = URLUtilJW.getURLConnection(url);
			if (!(conn instanceof HttpURLConnection)) return url;
			HttpURLConnection http = (HttpURLConnection) conn;
			http.setInstanceFollowRedirects(false);
			http.setRequestMethod("HEAD");
			int code = http.getResponseCode();
			String location = http.getHeaderField("Location");
			http.disconnect();
			if (code < 300 || code >= 400 || location == null) return url;
			URL next = new URL(url, location);
			System.out.println("[AutoFetchURL] Redirected from " + url + " to " + next);
			url = next;
		}
		throw new HTTPResponseCodeException(310, "too many redirects from " + url);
	}

	/**
	 * @return the response body, or null when the initialiser declines the connection
	 * @throws HTTPResponseCodeException for an HTTP status of 400 or more
	 */
	public static InputStream getInputStreamAndHandleTLSDowngrade(URL url, URLConnectionInitialiser initialiser) throws IOException {
		url = resolveRedirects(url);
		URLConnection conn = URLUtilJW.getURLConnection(url);
		if (initialiser != null && !initialiser.initialiseURLConnection(conn)) {
			if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
			return null;
		}
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) conn;
			int code = http.getResponseCode();
			if (code >= 400) {
				http.disconnect();
				throw new HTTPResponseCodeException(code, http.getResponseMessage() + " from " + url);
			}
		}
		return conn.getInputStream();
	}
}
