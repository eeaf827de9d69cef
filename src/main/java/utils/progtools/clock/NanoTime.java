package utils.progtools.clock;

/**
 * Monotonic timestamps from System.nanoTime, measured in milliseconds.
 */
public class NanoTime {

	public static long getTimestamp() {
		return System.nanoTime();
	}

	public static long getMSSince(long timestamp) {
		return (System.nanoTime() - timestamp) / 1000000L;
	}
}
