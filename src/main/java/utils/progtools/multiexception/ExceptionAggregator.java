/*
 * Counts thrown exceptions whose simple class name equals the configured name, grouped by message,
 * and prints one summary line per message instead of one line per occurrence. Each aggregator
 * registers its log method once with a single shared ThreadManager, using a 5000 ms period. Each
 * log call prints and clears the counts while holding the map's monitor.
 */
package utils.progtools.multiexception;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import utils.progtools.mutable.MutableInteger;
import utils.progtools.threads.ThreadManager;

/**
 * Aggregates Exceptions of a class so they don't print half a million times
 */
public class ExceptionAggregator {
	private final static ThreadManager manager = new ThreadManager("ExceptionAggregator", 1);
	private final String className;
	private final String description;
	private ScheduledFuture<?> scheduled;
	private final HashMap<String, MutableInteger> exceptionMessageToCount = new HashMap<>();

	/**
	 * Creates the Aggregator for exceptions of the specified class name
	 */
	public ExceptionAggregator(String description, String className) {
		this.description = description;
		this.className = className;
	}

	private void log() {
		synchronized (exceptionMessageToCount) {
			if (exceptionMessageToCount.size() == 0) {
				return;
			}
			for (String message : exceptionMessageToCount.keySet()) {
				MutableInteger mutableInteger = exceptionMessageToCount.get(message);
				int minute = Math.max(1, 0);
				System.out
				.println("[" + className + "] (" + description + ") " + mutableInteger + " '"
						+ message + "' exceptions in the last " + minute + " minute" + (minute > 1 ? "s" : ""));
			}
			exceptionMessageToCount.clear();
		}
	}

	/**
	 * Aggregates the Throwable if it is the correct type
	 *
	 * @return true if the Throwable was correct type and was aggregated
	 */
	public boolean aggregate(Throwable t) {
		// A null throwable reports true without counting anything.
		if (t == null) {
			return true;
		}
		// Matching is by simple name only, so a subclass with a different simple name is not
		// counted.
		String name = t.getClass().getSimpleName();
		if (name.equals(className)) {
			synchronized (exceptionMessageToCount) {
				String message = t.getMessage();
				if (message == null) {
					message = "<none>";
				}
				MutableInteger mutableInteger = exceptionMessageToCount.get(message);
				if (mutableInteger == null) {
					mutableInteger = new MutableInteger(1);
					exceptionMessageToCount.put(message, mutableInteger);
				} else {
					mutableInteger.increment();
				}
				int size = exceptionMessageToCount.size();
				// More than 100 distinct messages triggers an immediate log and clear. log
				// re-enters the monitor already held here.
				if (size > 100) {
					log();
				} else if (size > 0) {
					// Locking on the shared manager keeps each aggregator to one registration,
					// even when calls arrive at the same time.
					synchronized (manager) {
						if (scheduled == null) {
							scheduled = manager.runRepeatedly(this::log, 5000, TimeUnit.MILLISECONDS);
						}
					}
				}
			}
			return true;
		}
		return false;
	}
}
