package valriza.sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * InputStream fed by another thread with data items (T), read out in order without copying them
 * into one buffer. add() blocks while more than the maximum is queued. Subclasses say how long an
 * item is and hand out its bytes.
 */
public abstract class InBuffer<T> extends InputStream {
	private final Object lock = new Object();
	private final ArrayDeque<T> queue = new ArrayDeque<T>();
	private final int maxBuffer;
	private int queued = 0;
	private byte[] buf = null;
	private int bufPos = 0;
	private boolean closed = false;
	private IOException error = null;

	public InBuffer(int max_buffer) {
		this.maxBuffer = max_buffer;
	}

	/** length of an item as queued */
	protected abstract int getDatLen(T dat);

	/** number of valid bytes in the buffer last returned by getUpdatedBuffer */
	protected abstract int getBufLen();

	/** the current buffer is used up and is about to be replaced */
	protected abstract void preBufferChange();

	/** makes the item the current buffer and returns its bytes */
	protected abstract byte[] getUpdatedBuffer(T first);

	public void add(T dat) {
		int len = getDatLen(dat);
		synchronized (lock) {
			while (!closed && queued > 0 && queued + len > maxBuffer) {
				try {
					lock.wait();
				} catch (InterruptedException x) {
					return;
				}
			}
			if (closed) return;
			queue.addLast(dat);
			queued += len;
			lock.notifyAll();
		}
	}

	public void setClosed() {
		synchronized (lock) {
			closed = true;
			lock.notifyAll();
		}
	}

	public void setClosed(IOException e) {
		synchronized (lock) {
			error = e;
			closed = true;
			lock.notifyAll();
		}
	}

	/** @return false at the end of the stream */
	private boolean fill() throws IOException {
		while (buf == null || bufPos >= getBufLen()) {
			if (queue.isEmpty()) {
				if (closed) {
					if (error != null) throw new IOException(error.getMessage(), error);
					return false;
				}
				try {
					lock.wait();
				} catch (InterruptedException x) {
					throw new IOException("Interrupted");
				}
				continue;
			}
			T first = queue.removeFirst();
			queued -= getDatLen(first);
			if (buf != null) preBufferChange();
			buf = getUpdatedBuffer(first);
			bufPos = 0;
			lock.notifyAll();
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		synchronized (lock) {
			if (!fill()) return -1;
			return buf[bufPos++] & 0xff;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		synchronized (lock) {
			if (!fill()) return -1;
			int n = Math.min(len, getBufLen() - bufPos);
			System.arraycopy(buf, bufPos, b, off, n);
			bufPos += n;
			return n;
		}
	}

	@Override
	public int available() {
		synchronized (lock) {
			return (buf == null ? 0 : getBufLen() - bufPos) + queued;
		}
	}

	@Override
	public void close() {
		setClosed();
	}
}
