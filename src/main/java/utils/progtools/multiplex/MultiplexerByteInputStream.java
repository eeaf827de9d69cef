/*
 * Turns byte chunks pushed by a producer into a blocking InputStream, with datas_LOCK guarding the
 * queue and its counters. addData appends chunks and waits while the buffer is over its limit.
 * read moves the next chunk into curData once the current one is used up, waiting for data if
 * needed, and copies out at most the rest of that chunk. setClosed wakes waiting readers, which
 * drain what is buffered and then see -1 or the stored IOException.
 */
package utils.progtools.multiplex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedList;

public class MultiplexerByteInputStream extends InputStream {
	private final Object datas_LOCK = new Object();
	private LinkedList<byte[]> datas = new LinkedList<byte[]>();
	/**
	 * Counts bytes in queued chunks only. The unread tail of curData is counted separately as
	 * curData.length - curDataPtr.
	 */
	private int lenBytes = 0;
	private byte[] curData = new byte[0];
	private int curDataPtr = 0;
	private boolean isClosed = false;
	private IOException fatalerror = null;
	private boolean waitingForData = false;
	private boolean waitingForSpace = false;
	private int maximum_buf = 100000; // max bytes to buffer
	private String name = "Unknown Stream";
	private boolean verboseMaxouts = false;

	public void setName(String name) {
		this.name = name;
	}

	public MultiplexerByteInputStream() {
	}

	public MultiplexerByteInputStream(int maximum_buffer, boolean verboseMaxouts) {
		maximum_buf = maximum_buffer;
		this.verboseMaxouts = verboseMaxouts;
	}

	private void waitUntilData() {
		// Runs with datas_LOCK held, since wait releases it. On interrupt it restores the flag and
		// returns, so read can throw InterruptedIOException.
		while (lenBytes <= 0 && !isClosed) {
			try {
				waitingForData = true;
				datas_LOCK.wait();
				waitingForData = false;
			} catch (InterruptedException e) {
				waitingForData = false;
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void setClosed() {
		isClosed = true;
		synchronized (datas_LOCK) {
			if (waitingForData) {
				datas_LOCK.notifyAll();
			}
		}
	}

	public void setClosed(IOException t) {
		isClosed = true;
		fatalerror = t;
		synchronized (datas_LOCK) {
			if (waitingForData) {
				datas_LOCK.notifyAll();
			}
		}
	}

	private void throwError() throws IOException {
		if (fatalerror != null) {
			throw new IOException(fatalerror.getMessage(), fatalerror);
		}
	}

	@Override
	public int read() throws IOException {
		byte[] dat = new byte[1];
		int count;
		// Loops while the array read returns zero, then masks the byte so the result stays in 0 to
		// 255.
		while ((count = read(dat)) == 0) {
		}
		if (count == -1) {
			return -1;
		}
		return 0xFF & dat[0];
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int length) throws IOException {
		synchronized (datas_LOCK) {
			// End of stream only once both the queue and the current chunk are drained
			if (isClosed && lenBytes == 0 && curDataPtr >= curData.length) {
				throwError();
				return -1;
			}
			fetchData();
			// Checked again because waitUntilData also returns when the stream closes with nothing
			// left.
			if (isClosed && lenBytes == 0 && curDataPtr >= curData.length) {
				throwError();
				return -1;
			}
			if (curDataPtr >= curData.length && Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException();
			}
			int tmplen = curData.length - curDataPtr;
			if (tmplen <= length) {
				System.arraycopy(curData, curDataPtr, b, off, tmplen);
				curDataPtr += tmplen;
				return tmplen;
			} else {
				System.arraycopy(curData, curDataPtr, b, off, length);
				curDataPtr += length;
				return length;
			}

		}
	}

	private void fetchData() {
		if (curDataPtr >= curData.length) {
			waitUntilData();

			if (lenBytes > 0) {
				curData = datas.removeFirst();
				lenBytes -= curData.length;
				curDataPtr = 0;
			}

			// Taking a chunk frees space, so blocked writers are woken to recheck the limit.
			if (waitingForSpace) {
				datas_LOCK.notifyAll();
			}
		}
	}

	public void addData(byte[] dat) {
		if (dat.length > 0) {
			synchronized (datas_LOCK) {

				// Waits only while something is queued, so one chunk larger than the limit still
				// enters an empty queue, and a negative limit never waits. With the default 100000
				// and 60000 queued, a 50000-byte chunk waits. Interrupts are ignored and the
				// condition is checked again.
				while ((dat.length + lenBytes + (curData.length - curDataPtr)) > maximum_buf && lenBytes > 0
						&& maximum_buf >= 0) {
					waitingForSpace = true;
					try {
						if (verboseMaxouts) {
							System.out.println("*********** InBuffer waiting for space (" + name + ") ************");
						}
						datas_LOCK.wait();
						if (verboseMaxouts) {
							System.out.println("*********** InBuffer started again (" + name + ") ************");
						}
					} catch (InterruptedException e) {
					}
					waitingForSpace = false;
				}

				datas.addLast(dat);
				lenBytes += dat.length;

				if (waitingForData) {
					datas_LOCK.notify();
				}
			}
		}
	}

}
