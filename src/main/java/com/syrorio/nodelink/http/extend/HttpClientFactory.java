package com.syrorio.nodelink.http.extend;

/** Makes the client that posts a transport's HTTP requests. */
public interface HttpClientFactory {
	public HttpRequestPoster newClient();
}
