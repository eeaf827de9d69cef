/*
 * A GZIP output stream whose deflate level is set at construction, and can be changed later
 * through the inherited Deflater def.
 */
package com.syrorio.sdesktop.server.controller;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class LevelGzipOutputStream extends GZIPOutputStream {
	public LevelGzipOutputStream(final OutputStream out, final int level) throws IOException {
		super(out);
		setLevel(level);
	}

	/**
	 * 
	 * @param level
	 *            the compression level (0-9)
	 */
	public void setLevel(final int level) {
		def.setLevel(level);
	}
}
