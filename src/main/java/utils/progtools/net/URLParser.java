/*
 * Splits a URL string into host, port, protocol, path, query and fragment. It tries java.net.URL
 * first and parses the string by hand when that throws. A missing port or protocol is filled from
 * a default on request, and getBestGuessURL builds a full URL back from the parts.
 */
package utils.progtools.net;

import java.net.MalformedURLException;
import java.net.URL;

public class URLParser {
	private String connectHostname;

	private int connectPort = -1;

	/**
	 * null if not given
	 */
	private String protocol = null;

	private int defaultPort = -1;

	private final String defaultProtocol = "http";
	
	private String query;

	private String path = "";
	
	private String ref;

	public URLParser(String url) {
		try {
			URL uri = new URL(url);

			connectHostname = uri.getHost();

			protocol = uri.getProtocol();
		
			path = uri.getPath();
			query = uri.getQuery();
			ref = uri.getRef();

			// The protocol is kept only when the text literally contains "://"; otherwise it
			// counts as not given.
			if (!url.contains("://")) {
				protocol = null;
			}

			if (uri.getPort() != -1) {
				connectPort = uri.getPort();
			} else if (protocol == null) {
				defaultPort = 80;
			} else if (protocol.equalsIgnoreCase("https")) {
				defaultPort = 443;
			} else {
				defaultPort = 80;
			}
		} catch (Throwable t) {
			// parse it ourselves

			int queryIndex = url.indexOf('?');
			if (queryIndex != -1) {
				query = url.substring(queryIndex + 1);
				url = url.substring(0, queryIndex);
			}
			
			// A string starting with a slash is only a path, so it has no host and no default
			// port.
			if (url.startsWith("/")) {
				connectHostname = null;
				defaultPort = -1;
				protocol = null;
				path = url;
			} else {			
				// example: http://www.example.com/sss
				int doubleSlash = url.indexOf("://");
	
				// strips the path
				int lastSlash = url.indexOf('/', doubleSlash + 3);
	
				// With no "://" doubleSlash is -1, so the search for the path's slash starts at
				// index 2.
				if (lastSlash != -1) {
					path = url.substring(lastSlash);
					url = url.substring(0, lastSlash);
				}
	
				if (doubleSlash != -1) {
					protocol = url.substring(0, doubleSlash);
					url = url.substring(doubleSlash + 3);
				}
	
				int portIndex = url.indexOf(':');
	
				if (portIndex == -1) {
					connectHostname = url;
	
					if (protocol == null) {
						defaultPort = 80;
					} else if (protocol.equalsIgnoreCase("https")) {
						defaultPort = 443;
					} else {
						defaultPort = 80;
					}
				} else {
					connectHostname = url.substring(0, portIndex);
					connectPort = Integer.parseInt(url.substring(portIndex + 1));
				}
			}
		}
	}

	public String getHostname() {
		return connectHostname;
	}

	/**
	 * Returns the explicit port if there is one. Otherwise, when asked, it returns the default:
	 * 80, 443, or -1 for a bare path. Otherwise it returns -1.
	 */
	public int getPort(boolean returnDefaultIfNull) {
		if (connectPort != -1) {
			return connectPort;
		} else if (returnDefaultIfNull) {
			return defaultPort;
		} else {
			return -1;
		}
	}

	public String getProtocol(boolean returnDefaultIfNull) {
		if (protocol != null) {
			return protocol;
		} else if (returnDefaultIfNull) {
			return defaultProtocol;
		} else {
			return null;
		}
	}

	public String toString() {
		return "[" + protocol + "]://[" + connectHostname + "]:[" + connectPort + "][" + path + "]?[" + query + "]"; 
	}

	public boolean isHTTP() {
		return getProtocol(true).equalsIgnoreCase("http");
	}

	public boolean isHTTPS() {
		return getProtocol(true).equalsIgnoreCase("https");
	}
	
	/**
	 * Give this an URL with no protocol/port and it'll guess correctly.
	 * 
	 * @throws MalformedURLException 
	 */
	public URL getBestGuessURL() throws MalformedURLException {
		String url = getProtocol(true) + "://" + getHostname();

		if ((connectPort != -1 && isHTTP() && getPort(true) != 80)
				|| (isHTTPS() && getPort(true) != 443)
				|| (!isHTTP() && !isHTTPS())) { 
			url += ":" + connectPort;
		}

		boolean hasPath = path != null && path.length() > 0;
		boolean hasQuery = query != null && query.length() > 0;

		if (hasPath) {
			if (!url.endsWith("/") && !path.startsWith("/")) {
				url += "/";
			}

			url += path;
		}

		if (hasQuery) {
			if (!url.endsWith("?") && !query.startsWith("?")) {
				url += "?";
			}

			url += query;
		}

		return new URL(url);
	}

	/**
	 * @return query or null
	 */
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
}
