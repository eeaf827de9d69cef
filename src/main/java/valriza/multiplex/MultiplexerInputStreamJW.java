package valriza.multiplex;

import java.io.InputStream;

import utils.progtools.multiplex.MultiplexerInputStream;

/** Reads the channels that MultiplexerOutputStreamJW writes over one stream */
public class MultiplexerInputStreamJW extends MultiplexerInputStream {

	public MultiplexerInputStreamJW(InputStream in) {
		super(in, "MultiplexerInputStreamJW");
	}

	/** the channel's input; it buffers what arrives until it is read */
	public InputStream getBufInputStream(short n, String name) {
		return getInputStream(n, name);
	}
}
