package utils.progtools.streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream over a file that can seek to any position.
 */
public class RandomAccessFileInputStream extends InputStream {

	private final RandomAccessFile raf;

	public RandomAccessFileInputStream(File file) throws FileNotFoundException {
		raf = new RandomAccessFile(file, "r");
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	@Override
	public int read() throws IOException {
		return raf.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) return 0;
		long pos = raf.getFilePointer();
		long to = Math.min(raf.length(), pos + n);
		raf.seek(to);
		return to - pos;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, raf.length() - raf.getFilePointer()));
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}
}
