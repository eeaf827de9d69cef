package utils.progtools;

import utils.progtools.clock.TimingClock;

/**
 * Passes errors on at most once per interval; the ones in between are counted and the count is
 * reported with the next error passed on.
 */
public class LimitedErrorHandler {

	public interface ErrorHandler {
		void handleError(String message, Throwable t);
	}

	public static final ErrorHandler STDOUT_HANDLER = (message, t) -> {
		System.out.println(message);
		if (t != null) t.printStackTrace(System.out);
	};

	private final long intervalMS;
	private final ErrorHandler handler;
	private long lastHandled = Long.MIN_VALUE;
	private int suppressed = 0;

	public LimitedErrorHandler(long intervalMS, ErrorHandler handler) {
		this.intervalMS = intervalMS;
		this.handler = handler;
	}

	public void handlerError(String message, Throwable t) {
		int skipped;
		synchronized (this) {
			long now = TimingClock.currentTimeMillis();
			if (lastHandled != Long.MIN_VALUE && now - lastHandled < intervalMS) {
				suppressed++;
				return;
			}
			lastHandled = now;
			skipped = suppressed;
			suppressed = 0;
		}
		if (skipped > 0) message += " (" + skipped + " similar errors suppressed)";
		handler.handleError(message, t);
	}
}
