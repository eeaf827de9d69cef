package utils.networking;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import valriza.networking.URLUtilJW;

public class URLUtil extends URLUtilJW {

	/** The response body, through a connection with the usual timeouts */
	public static InputStream openStream(URL url) throws IOException {
		return getURLConnection(url).getInputStream();
	}
}
