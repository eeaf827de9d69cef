package utils.progtools.multiplex;

import java.io.InputStream;

/**
 * Multiplex input streams.
 */
public interface MultiplexingInput {
	/**
	 * Get an InputStream for the specified channel
	 */
	InputStream getInputStream(short n, String name);
}
