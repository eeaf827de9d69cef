package com.syrorio.nodelink.http.extend;

import java.net.URL;

/** Serves HTTP on the port of a URL and hands requests for its path to a processor. */
public interface HttpServerFactory {
	public void redirectUrlRequests(URL url, HttpRequestProcessor processor) throws Exception;
}
