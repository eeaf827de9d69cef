package utils.progtools.streams;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A BufferedInputStream whose buffer can be dropped after the stream beneath has been moved.
 */
public class ClearableBufferedInputStream extends BufferedInputStream {

	public ClearableBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}

	public InputStream getInnerStream() {
		return in;
	}

	public synchronized void clearBuffer() {
		count = 0;
		pos = 0;
		markpos = -1;
	}
}
