/*
 * Splits one stream of framed records into blocking streams, one per channel. A daemon reader
 * thread started by the constructor reads a short channel number and a byte block for each frame
 * with StreamUtils. It finds or creates that channel's MultiplexerByteInputStream under lock and
 * pushes the block into it, and getInputStream returns the same object for a channel. On end of
 * stream or failure every channel is closed, carrying the IOException if there is one, so readers
 * drain buffered data before seeing it.
 */
package utils.progtools.multiplex;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import utils.stream.StreamUtils;

/**
 * Reads multiple channels from a single stream
 */
public class MultiplexerInputStream implements MultiplexingInput {
	final InputStream instream;
	private final Object lock = new Object();
	final HashMap<Integer, MultiplexerByteInputStream> instreams = new HashMap<>();
	boolean closed = false;
	IOException ioexception;
	final int MAXBUF = 200000;
	/** when false, data for a channel nobody has asked for yet is dropped */
	boolean autoCreateChannels = true;

	public MultiplexerInputStream(InputStream in, String readername) {
		instream = new BufferedInputStream(in);

		ReaderThread rthread = new ReaderThread(readername);
		rthread.setDaemon(true);
		rthread.start();
	}

	boolean printBufferFills = false;

	public void setAutoCreateChannels(boolean autoCreate) {
		autoCreateChannels = autoCreate;
	}

	public void closeAll() {
		closed = true;
		synchronized (lock) {
			for (MultiplexerByteInputStream o : instreams.values()) {
				o.setClosed();
			}
		}
		try {
			instream.close();
		} catch (IOException ioException) {
			ioexception = ioException;
		}
	}

	public void closeAll(IOException e) {
		ioexception = e;
		closeAll();
	}

	@Override
	public InputStream getInputStream(short n, String name) {
		Integer N = (int) n;
		synchronized (lock) {
			MultiplexerByteInputStream in = instreams.get(N);
			if (in == null) {
				in = new MultiplexerByteInputStream(MAXBUF, printBufferFills);
				instreams.put(N, in);
			}

			in.setName(name + "-" + N);

			// A channel fetched after closing is marked closed at once with the same stored error,
			// so its reader does not wait forever.
			if (closed) {
				if (ioexception != null) {
					in.setClosed(ioexception);
				} else {
					in.setClosed();
				}
			}

			return in;
		}
	}

	class ReaderThread extends Thread {
		ThreadGroup tg = null;

		public ReaderThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				while (!closed) {
					int n = StreamUtils.readShort(instream);
					byte[] dat = StreamUtils.readNBytes(instream, 500_000_000);
					if (dat.length > 0) {
						Integer N = n;
						MultiplexerByteInputStream in;
						synchronized (lock) {
							in = instreams.get(N);
							if (in == null) {
								if (!autoCreateChannels) continue;
								in = new MultiplexerByteInputStream(MAXBUF, printBufferFills);
								in.setName(Thread.currentThread().getName() + "-" + N);
								instreams.put(N, in);
							}
						}
						// Called outside lock. When this channel's buffer is full the reader
						// thread blocks here, which stalls every channel until this consumer
						// reads.
						in.addData(dat);
					}
				}
			} catch (EOFException e) {
				// End of stream closes without an error, so readers get -1 after the buffered
				// data.
				closeAll();
				if (tg != null) {
					tg.uncaughtException(this, e);
				}
			} catch (IOException e) {
				closeAll(e);
				if (tg != null) {
					tg.uncaughtException(this, e);
				}
			} catch (Throwable t) {
				closeAll(new IOException("unknown error "));
				if (tg != null) {
					tg.uncaughtException(this, t);
				}
			}
		}
	}
}
