package utils.progtools.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.stream.StreamUtils;

/**
 * Compress / uncompress strings using GZIP
 */
public class StringCompressor {
	/*
	 * Compress the given String and returns a byte array.
	 */
	public static byte[] compressString(final String source, final Charset encoding) {
		if (source == null) {
			return null;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzout = new GZIPOutputStream(bout);
			gzout.write(source.getBytes(encoding));
			gzout.close();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
		return bout.toByteArray();
	}

	/*
	 * Uncompress the given byte array and returns the corresponding string.
	 */
	public static String decompressString(final byte[] data, final Charset encoding) {
		if (data == null) {
			return null;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		try {
			GZIPInputStream gzin = new GZIPInputStream(bin);
			return new String(StreamUtils.readAll(gzin), encoding);

		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
