package dortanix.updater;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads a URL and tells its listeners how many bytes have arrived out of the total.
 */
public class DownloaderInputStream extends FilterInputStream {

	public interface ProgressListener {
		public void progressChanged(long bytesDownloaded, long totalBytes);
	}

	private final CopyOnWriteArrayList<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
	private final long total;
	private long count = 0;

	public DownloaderInputStream(URL url) throws IOException {
		this(url.openConnection());
	}

	private DownloaderInputStream(URLConnection connection) throws IOException {
		super(connection.getInputStream());
		total = connection.getContentLengthLong();
		System.out.println("[DownloaderInputStream] Downloading " + connection.getURL() + " (" + total + " bytes)");
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) progressed(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) progressed(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		if (skipped > 0) progressed(skipped);
		return skipped;
	}

	private void progressed(long n) {
		count += n;
		// Without a content length the total is unknown, so no progress is reported.
		if (total <= 0) return;
		for (ProgressListener l : listeners) {
			l.progressChanged(count, total);
		}
	}
}
