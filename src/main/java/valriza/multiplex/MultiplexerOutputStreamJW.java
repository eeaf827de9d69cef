package valriza.multiplex;

import java.io.IOException;
import java.io.OutputStream;

import utils.progtools.multiplex.MultiplexerOutputStream;

/** Writes several channels over one stream; each channel buffers until flushed */
public class MultiplexerOutputStreamJW extends MultiplexerOutputStream {
	private final OutputStream raw;

	public MultiplexerOutputStreamJW(OutputStream out) {
		super(out);
		raw = out;
	}

	public OutputStream getBufOutputStream(short n) {
		return getOutputStream(n);
	}

	/** closes the underlying stream, so every channel's next write fails */
	public void closeAll(IOException reason) {
		System.out.println("[MultiplexerOutputStreamJW] Closing all channels: " + reason.getMessage());
		try {
			raw.close();
		} catch (IOException x) {
			System.out.println("[MultiplexerOutputStreamJW] close failed: " + x);
		}
	}
}
