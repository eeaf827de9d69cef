/*
 * Runs StreamPiper.pipe on a thread from the given ThreadManager, so copying from the input stream
 * to the output stream happens in the background. The caller gets back a Future for that task. An
 * IOException raised while piping is swallowed, so the task ends quietly.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

import valriza.stream.StreamPiper;

import utils.progtools.threads.ThreadManager;

public class AsyncStreamPiper {
	
	public static Future<?> pipeAsync(final InputStream in, final OutputStream out, final int bufSize,
			final StreamPiper.StreamStatusListener listener, final boolean flushAtEndOfData, final boolean flushOnEveryWrite,
			final boolean flushOnReadTimeout, ThreadManager threadManager) {
		// Passes -1 as the max argument; StreamPiper.pipe decides what that value means.
		return pipeAsync(in, out, bufSize, listener, flushAtEndOfData, flushOnEveryWrite, flushOnReadTimeout, -1, threadManager);
	}

	public static Future<?> pipeAsync(final InputStream in, final OutputStream out, final int bufSize,
			final StreamPiper.StreamStatusListener listener, final boolean flushAtEndOfData, final boolean flushOnEveryWrite,
			final boolean flushOnReadTimeout, long max, ThreadManager threadManager) {

			return threadManager.runImmediately(() -> {
				try {
					StreamPiper.pipe(in, out, bufSize, listener, flushAtEndOfData, flushOnEveryWrite, flushOnReadTimeout, max);
				} catch (IOException ignored) {}
			});
	}
	
}
