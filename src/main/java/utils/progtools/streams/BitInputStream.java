package utils.progtools.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of a few bits each, most significant bit first.
 */
public class BitInputStream {

	private final InputStream in;
	private int current;
	private int bitsLeft = 0;

	public BitInputStream(InputStream in) {
		this.in = in;
	}

	public int readBits(int count) throws IOException {
		int value = 0;
		for (int i = 0; i < count; i++) {
			if (bitsLeft == 0) {
				current = in.read();
				if (current < 0) throw new EOFException();
				bitsLeft = 8;
			}
			bitsLeft--;
			value = (value << 1) | ((current >> bitsLeft) & 1);
		}
		return value;
	}

	/** Drops the rest of the current byte, so the next read starts on a byte boundary */
	public void clearBuffer() {
		bitsLeft = 0;
	}
}
