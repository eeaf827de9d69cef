/*
 * Lets several channels share one buffered output stream. Each channel's stream collects writes in
 * its own buffer. Once the buffer passes 1024 bytes, or on flush or close, it writes one frame
 * (channel number, then data) with StreamUtils and flushes the shared stream. getOutputStream
 * hands out one stream per channel number.
 */
package utils.progtools.multiplex;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import valriza.stream.OpenByteArrayOutputStream;

import utils.stream.StreamUtils;

/**
 * A single stream with multiple sub streams writing to it.
 */
public class MultiplexerOutputStream implements utils.progtools.multiplex.MultiplexingOutput {
	final OutputStream outstream;
	private final Object lock = new Object();
	final HashMap<Integer, OutputStream> streams = new HashMap<>();

	public MultiplexerOutputStream(OutputStream out) {
		outstream = new BufferedOutputStream(out);
	}

	@Override
	public OutputStream getOutputStream(short n) {

		synchronized (streams) {
			Integer N = (int) n;
			OutputStream out = streams.get(N);
			if (out == null) {
				out = new MultiplexingOutput(n);
				streams.put(N, out);
			}
			return out;
		}

	}

	class MultiplexingOutput extends FilterOutputStream {
		final short n;
		final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();

		public MultiplexingOutput(short n) {
			super(outstream);
			this.n = n;
		}

		private void writeChunk() throws IOException {
			// The shared lock keeps frames from two channels from interleaving. Example: writes of
			// 600 and 500 bytes reach 1100, past 1024, so one 1100-byte frame goes out.
			synchronized (lock) {
				if (bout.size() > 0) {
					StreamUtils.writeShort(outstream, n);
					StreamUtils.writeBytes(outstream, bout.getByteArray(), 0, bout.size());
					bout.reset();
				}
			}
		}

		@Override
		public void flush() throws IOException {
			writeChunk();
			outstream.flush();
		}

		@Override
		public void close() throws IOException {
			// Only flushes, leaving the shared stream open for the other channels.
			flush();
		}

		@Override
		public void write(byte[] b) throws IOException {
			bout.write(b);
			if (bout.size() > 1024) {
				flush();
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			bout.write(b, off, len);
			if (bout.size() > 1024) {
				flush();
			}
		}

		@Override
		public void write(int b) throws IOException {
			bout.write(b);
			if (bout.size() > 1024) {
				flush();
			}
		}
	}
}
