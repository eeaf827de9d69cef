package valriza.progtools.time;

/** Timing of one named timer: the last and total stopped times (ms) and the number of stops */
public class TimeValue {
	/** Wall clock measuring from its last reset */
	public static class Lap {
		private long start = System.currentTimeMillis();

		public void reset() {
			start = System.currentTimeMillis();
		}

		/** ms since the last reset or lap; restarts the measurement */
		public long lap() {
			long now = System.currentTimeMillis();
			long t = now - start;
			start = now;
			return t;
		}
	}

	public final Lap time = new Lap();
	public long lastTime = 0;
	public long totalTime = 0;
	public long calls = 0;
}
