/*
 * Gives an OutputStream for a numbered channel of a multiplexed stream.
 */
package utils.progtools.multiplex;

import java.io.OutputStream;

/**
 * Multiplex Output Streams.
 */
public interface MultiplexingOutput {
	OutputStream getOutputStream(short n);
}
