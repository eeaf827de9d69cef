package com.syrorio.shelp.mdupload.fs;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands out the two ends of a numbered channel for a file mirror.
 */
public interface MirrorStreamProvider {
	public InputStream getIn(short chan);

	public OutputStream getOut(short chan);
}
