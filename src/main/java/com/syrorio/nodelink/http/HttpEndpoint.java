package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.net.URL;

/**
 * Provides a basic implementation for any {@link Node} to be addressable and
 * communicable via HTTP.<hr>
 * <p>
 * Each {@linkplain Node} has an associated {@linkplain Endpoint}. This object
 * basically describes the information required to connect to the Endpoint.</p>
 *
 */
public class HttpEndpoint implements Endpoint {

	public static interface URLProvider {
		public URL getURL();
	}
	public static class StaticURLProvider implements URLProvider {
		private final URL url;
		public StaticURLProvider(URL url) {
			this.url = url;
		}
		public URL getURL() {
			return url;
		}
		public String toString() {
			return url.toString();
		}
	}

	HttpServerFactory factory = new DefaultHttpServerFactory();
	HttpClientFactory cfactory = new DefaultHttpClientFactory();
	
	private final URLProvider urlprovider;
	private final String stringval;
	
	public HttpEndpoint(URLProvider urlprovider) {
		this.urlprovider = urlprovider;
		stringval = urlprovider.toString();
	}
	public HttpEndpoint(URL url) {
		this(new StaticURLProvider(url));
	}
	/** Can set whether the client accepts invalid SSL certificates
	 * ({@code clientAcceptAllSslCerts}). */
	public HttpEndpoint(URL url, boolean clientAcceptAllSslCerts) {
		this(new StaticURLProvider(url), clientAcceptAllSslCerts);
	}
	/** Can set whether the client accepts invalid SSL certificates
	 * ({@code clientAcceptAllSslCerts}). */
	public HttpEndpoint(URLProvider url, boolean clientAcceptAllSslCerts) {
		this(url);
		if (clientAcceptAllSslCerts) {
			((DefaultHttpClientFactory) cfactory).setAcceptAnySslCert(true);
		}
	}
	public URL getURL() {
		return urlprovider.getURL();
	}
	public String toString() {
		return stringval;
	}
	public Transport newTransport(Node n) {
		return new FullDuplexHttpTransport(n);
	}
}
