package valriza.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Watches a dedicated channel pair: sends a ping byte several times per timeout and reads the
 * other side's pings. The listener hears once when the input ends, a write fails, or nothing
 * arrives for timeoutMS.
 */
public class StreamCloseDetector {
	private final StreamCloseListener listener;
	private final long timeoutMS;
	private volatile long lastHeard = System.currentTimeMillis();
	private volatile boolean done = false;

	public StreamCloseDetector(final InputStream in, final OutputStream out, StreamCloseListener listener, long timeoutMS) {
		this.listener = listener;
		this.timeoutMS = timeoutMS;
		Thread reader = new Thread("StreamCloseDetector-reader") {
			@Override
			public void run() {
				try {
					while (!done) {
						if (in.read() == -1) {
							closed("end of stream");
							return;
						}
						lastHeard = System.currentTimeMillis();
					}
				} catch (IOException x) {
					closed("read failed: " + x.getMessage());
				}
			}
		};
		Thread pinger = new Thread("StreamCloseDetector-pinger") {
			@Override
			public void run() {
				long interval = Math.max(10, StreamCloseDetector.this.timeoutMS / 4);
				while (!done) {
					try {
						out.write(1);
						out.flush();
					} catch (IOException x) {
						closed("write failed: " + x.getMessage());
						return;
					}
					if (System.currentTimeMillis() - lastHeard > StreamCloseDetector.this.timeoutMS) {
						closed("nothing heard for " + StreamCloseDetector.this.timeoutMS + "ms");
						return;
					}
					try {
						Thread.sleep(interval);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		reader.setDaemon(true);
		pinger.setDaemon(true);
		reader.start();
		pinger.start();
	}

	private void closed(String reason) {
		synchronized (this) {
			if (done) return;
			done = true;
		}
		listener.streamClosed(reason);
	}
}
