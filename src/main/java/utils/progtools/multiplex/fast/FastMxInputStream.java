/*
 * Splits one input stream into many logical streams, each keyed by a short id. The constructor
 * starts a daemon reader thread that reads packets, copies each payload into a pooled byte stream
 * and adds it to the FastBoutBuffer for that id. getInputStream returns the same buffers, creating
 * any that are missing, so consumers and the reader thread meet in them. The lock guards the
 * buffer map, and closing marks every buffer closed, passing on the exception when one is given.
 */
package utils.progtools.multiplex.fast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import valriza.stream.OpenByteArrayOutputStream;
import valriza.stream.StreamPiper;

import utils.progtools.multiplex.MultiplexingInput;
import utils.stream.OpenBoutPool;
import utils.stream.StreamUtils;

/**
 * Utility class to multiplex a series of inputstreams over one IO.
 * 
 * packet format: 1 byte: type (container) 2 bytes: streamid 4 bytes:
 * data length var: data
 */
public class FastMxInputStream implements MultiplexingInput {

	final InputStream instream;

	final Object lock = new Object();

	final HashMap<Integer, FastBoutBuffer> instreams = new HashMap<Integer, FastBoutBuffer>();

	final HashMap<Integer, Object> locks = new HashMap<Integer, Object>();

	boolean closed = false;

	IOException ioexception;

	/**
	 * Creates a multiplexing inputstream.
	 * 
	 * @param in
	 *            The source inputstream
	 * @param readername
	 *            The name the reader thread should get
	 */
	public FastMxInputStream(InputStream in, String readername) {
		this.instream = new BufferedInputStream(in);

		ReaderThread rthread = new ReaderThread(readername);
		rthread.setDaemon(true);
		rthread.start();
	}

	/**
	 * Closes all streams.
	 */
	public void closeAll() {
		// The flag is set before the lock is taken, so getInputStream, which checks it under the
		// lock, also closes any buffer made after this loop runs.
		closed = true;

		synchronized (lock) {
			for (FastBoutBuffer o : instreams.values()) {
				o.setClosed();
			}
		}
	}

	/**
	 * Closes all streams with the given exception.
	 */
	public void closeAll(IOException e) {
		closed = true;
		ioexception = e;

		synchronized (lock) {
			for (FastBoutBuffer o : instreams.values()) {
				o.setClosed(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see utils.progtools.multiplex.MultiplexingInput#getInputStream(short, java.lang.String)
	 */
	@Override
	public InputStream getInputStream(short n, String name) {
		Integer N = Integer.valueOf(n);

		synchronized (lock) {
			FastBoutBuffer in = instreams.get(N);
			if (in == null) {
				in = new FastBoutBuffer(200000, pool);
				instreams.put(N, in);
			}

			// A stream requested after shutdown is closed at once, with the stored exception if
			// one was set.
			if (closed)
				if (ioexception != null)
					in.setClosed(ioexception);
				else
					in.setClosed();

			return in;
		}
	}

	/**
	 * Holds the pooled streams for payloads and compressed packets; they return here through
	 * pool.done.
	 */
	final OpenBoutPool pool = new OpenBoutPool(1000, 10240);

	class ReaderThread extends Thread {
		ThreadGroup tg = null;

		public ReaderThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				byte[] buf = new byte[200000];

				while (!closed) {
					// type byte 9 marks a gzip-compressed packet
					boolean compressed = instream.read() == 9;
					InputStream instream = FastMxInputStream.this.instream;
					OpenByteArrayOutputStream zipper = null;
					// For a compressed packet the next int is the gzip length. Exactly that many
					// bytes are copied into a pooled stream, and the stream id, length and data
					// are then read from a gzip stream over that copy.
					if (compressed) {
						zipper = pool.get();
						int nbytes = StreamUtils.readInt(instream);
						StreamPiper.pipe(instream, zipper, buf, null, false, false, false, nbytes);
						instream = new GZIPInputStream(new ByteArrayInputStream(zipper.getByteArray(), 0, zipper.size()));
					}
					int nstream = StreamUtils.readShort(instream);
					int nbytes = StreamUtils.readInt(instream);

					if (nbytes > 0) {
						OpenByteArrayOutputStream obout = pool.get();

						// Loops because read may return fewer bytes than asked, and caps each read
						// at the remaining length so the next packet's bytes stay unread. Example:
						// nbytes 250000 with the 200000-byte buf reads at most 200000, then at
						// most 50000.
						while (obout.size() < nbytes) {
							int n = instream.read(buf, 0, Math.min(buf.length, nbytes - obout.size()));
							if (n > 0)
								obout.write(buf, 0, n);
							else if (n < 0)
								throw new EOFException();
						}

						if (zipper != null)
							pool.done(zipper);

						Integer Nstream = nstream;
						FastBoutBuffer in;
						synchronized (lock) {
							in = instreams.get(Nstream);
							if (in == null) {
								in = new FastBoutBuffer(200000, pool);
								instreams.put(Nstream, in);
							}
						}
						in.add(obout);
					} else if (zipper != null)
						pool.done(zipper);
					if (compressed)
						instream.close();
				}
			} catch (EOFException e) {
				closeAll();
				if (tg != null)
					tg.uncaughtException(this, e);
			} catch (IOException e) {
				closeAll(e);
				if (tg != null)
					tg.uncaughtException(this, e);
			} catch (Throwable t) {
				t.printStackTrace();
				closeAll(new IOException("unknown error " + t));
				if (tg != null)
					tg.uncaughtException(this, t);
			}
		}
	};

}
