/*
 * Compresses a byte array, or a slice of it given by offset and length, into a complete in-memory
 * GZIP stream. It also inflates such a stream back into a new array, reading it in 16 KiB blocks
 * until end of stream.
 */
package utils.progtools.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses / Decompresses byte arrays
 */
public class GZIPer {
	public static byte[] s_compress(byte[] dat) throws IOException {
		return s_compress(dat, 0, dat.length);
	}

	public static byte[] s_compress(byte[] dat, int off, int len) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(bout, 1024);
		gzout.write(dat, off, len);
		// finish writes the remaining deflated data and the GZIP trailer into bout before its
		// bytes are taken.
		gzout.finish();
		gzout.close();
		return bout.toByteArray();
	}

	public static byte[] s_decompress(byte[] dat) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		InputStream gzin = new GZIPInputStream(bin);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024 * 16];
		int n = 0;
		try {
			while (n != -1) {
				n = gzin.read(buf, 0, buf.length);
				if (n > 0) {
					bout.write(buf, 0, n);
				}
			}
		} finally {
			gzin.close();
		}
		return bout.toByteArray();
	}

}
