package com.syrorio.nodelink.http.extend;

import com.syrorio.nodelink.utils.BlockingObjectInputStream;

import java.io.Closeable;
import java.io.InputStream;
import java.net.URL;

/**
 * &quot;Client&quot; object which posts single messages to a destination URL.
 *
 */
public interface HttpRequestPoster extends Closeable {
	public InputStream doPost(URL url, byte[] datout, int datInSize, BlockingObjectInputStream<byte[]> overwriteStream)
			throws Exception;
}
