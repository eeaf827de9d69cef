package valriza.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian values, as a C program on x86/ARM reads them straight into memory. A string is an
 * int byte length followed by its UTF-8 bytes. Reads can copy the raw bytes they consume into a
 * ReadCache (used to feed a signature check).
 */
public class CFriendlyStreamUtils {
	public static final CFriendlyStreamUtils INSTANCE = new CFriendlyStreamUtils();

	/** Raw bytes consumed by the reads it was passed to, since the last clear() */
	public static class ReadCache extends OpenByteArrayOutputStream {
		public int getLength() {
			return size();
		}
		public void clear() {
			reset();
		}
	}

	public void writeInt(OutputStream out, int n) throws IOException {
		out.write(new byte[] { (byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24) });
	}

	public void writeString(OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(out, b.length);
		out.write(b);
	}

	private byte[] read(InputStream in, int n, ReadCache cache) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(b, off, n - off);
			if (r == -1) throw new EOFException();
			off += r;
		}
		if (cache != null) cache.write(b, 0, n);
		return b;
	}

	public int readInt(InputStream in, ReadCache cache) throws IOException {
		byte[] b = read(in, 4, cache);
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
	}

	public long readLong(InputStream in, ReadCache cache) throws IOException {
		byte[] b = read(in, 8, cache);
		long n = 0;
		for (int i = 7; i >= 0; i--) n = (n << 8) | (b[i] & 0xff);
		return n;
	}

	public String readString(InputStream in, ReadCache cache) throws IOException {
		int len = readInt(in, cache);
		if (len < 0) throw new IOException("Invalid string length " + len);
		return new String(read(in, len, cache), StandardCharsets.UTF_8);
	}
}
