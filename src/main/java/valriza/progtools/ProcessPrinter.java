package valriza.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a process's stdout and stderr to the given streams on two daemon threads, so the
 * process never stalls on a full pipe.
 */
public class ProcessPrinter {
	private final Process process;

	public ProcessPrinter(Process process, OutputStream out, OutputStream err) {
		this.process = process;
		start(process.getInputStream(), out, "ProcessPrinter-out");
		start(process.getErrorStream(), err, "ProcessPrinter-err");
	}

	private static void start(final InputStream in, final OutputStream out, String name) {
		Thread t = new Thread(name) {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						synchronized (out) {
							out.write(buf, 0, n);
							out.flush();
						}
					}
				} catch (IOException x) {
					// the process ended or its pipe closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** whether the process is still running */
	public boolean isAlive() {
		return process.isAlive();
	}
}
