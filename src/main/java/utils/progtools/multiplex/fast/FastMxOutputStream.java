/*
 * Multiplexes many logical output streams, each keyed by a short id, onto one buffered output
 * stream. getOutputStream returns one MultiplexingOutput per id. Small writes collect in that
 * stream's own buffer and are sent as one packet once the buffer passes 10240 bytes or on flush,
 * while larger writes are sent at once. Every packet is written under the shared lock, so packets
 * from different streams do not interleave. Packets are gzip-compressed when compressPackets is
 * set, and the two counters add up the bytes before and after compression.
 */
package utils.progtools.multiplex.fast;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import valriza.stream.OpenByteArrayOutputStream;

import utils.stream.StreamUtils;

/**
 * Utility class to multiplex a series of outputstreams over one IO.
 * 
 * packet format: 1 byte: type (container) 2 bytes: streamid 4 bytes:
 * data length var: data
 */
public class FastMxOutputStream implements utils.progtools.multiplex.MultiplexingOutput {
	final OutputStream outstream;

	private final Object lock = new Object();

	/**
	 * The values are the inner MultiplexingOutput class, which shadows the interface of the same
	 * name; that is why the class declaration names the interface in full.
	 */
	final HashMap<Integer, MultiplexingOutput> streams = new HashMap<Integer, MultiplexingOutput>();

	final HashMap<Integer, Object> locks = new HashMap<Integer, Object>();

	IOException ioexception;

	/**
	 * If a failure is stored, throws a new exception with that failure as its cause.
	 */
	private void checkIoException(String err) throws IOException {
		if (ioexception != null)
			throw new IOException(err, ioexception);
	}

	boolean compressPackets = false;

	double uncompressedB = 0;

	double compressedB = 0;

	public FastMxOutputStream(OutputStream out) {
		this.outstream = new BufferedOutputStream(out);
	}

	public OutputStream getOutputStream(short n) {
		synchronized (streams) {
			Integer N = Integer.valueOf(n);
			MultiplexingOutput out = streams.get(N);
			if (out == null) {
				out = new MultiplexingOutput(n);
				streams.put(N, out);
			}
			return out;
		}
	}

	class MultiplexingOutput extends FilterOutputStream {
		final short n;

		Object boutlock = new Object();

		final OpenByteArrayOutputStream zipper = new OpenByteArrayOutputStream();

		final OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();

		public MultiplexingOutput(short n) {
			super(outstream);
			this.n = n;
		}

		/**
		 * Sends the pending bytes as one packet and then empties the buffer: type 1 followed by id
		 * and data, or type 9 followed by the gzip of id and data. Does nothing when no bytes are
		 * pending.
		 */
		private void writeChunk() throws IOException {
			synchronized (lock) {
				if (bout.size() > 0) {
					if (compressPackets) {
						outstream.write(9);
						zipper.reset();
						GZIPOutputStream dout = new GZIPOutputStream(zipper);
						StreamUtils.writeShort(dout, n);
						StreamUtils.writeBytes(dout, bout.getByteArray(), 0, bout.size());
						dout.finish();
						StreamUtils.writeBytes(outstream, zipper.getByteArray(), 0, zipper.size());
					} else {
						outstream.write(1);
						StreamUtils.writeShort(outstream, n);
						StreamUtils.writeBytes(outstream, bout.getByteArray(), 0, bout.size());
					}
					uncompressedB += bout.size();
					compressedB += compressPackets ? zipper.size() : bout.size();
					bout.reset();
				}
			}
		}

		@Override
		public void flush() throws IOException {
			checkIoException("Error flushing output stream");
			writeChunk();
			outstream.flush();

		}

		@Override
		public void close() throws IOException {
			flush();
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			checkIoException("Error writing to output stream");

			// Any pending bytes are sent before the large packet, both under the lock, so this
			// stream's data stays in order.
			if (len > 10240) {
				synchronized (lock) {
					if (bout.size() > 0)
						writeChunk();

					if (compressPackets) {
						outstream.write(9);
						zipper.reset();
						GZIPOutputStream dout = new GZIPOutputStream(zipper);
						StreamUtils.writeShort(dout, n);
						StreamUtils.writeBytes(dout, b, off, len);
						dout.finish();
						StreamUtils.writeBytes(outstream, zipper.getByteArray(), 0, zipper.size());
						uncompressedB += len;
						compressedB += zipper.size();
					} else {
						outstream.write(1);
						StreamUtils.writeShort(outstream, n);
						StreamUtils.writeBytes(outstream, b, off, len);
						uncompressedB += len;
						compressedB += len;
					}
				}
			} else {
				bout.write(b, off, len);

				// Example: two 5000-byte writes leave 10000 bytes pending. A further 500 bytes
				// makes 10500, which is over 10240, so one packet is sent.
				if (bout.size() > 10240) {
					writeChunk();
				}
			}

		}

		@Override
		public void write(int b) throws IOException {
			checkIoException("Error writing to output stream");

			bout.write(b);

			if (bout.size() > 10240) {
				writeChunk();
			}
		}

	}

}
