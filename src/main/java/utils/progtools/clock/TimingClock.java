package utils.progtools.clock;

import dortanix.jwutils.JWConstantClock;

/**
 * The program's clock for timeouts and intervals: wall-clock jumps are hidden, so it keeps
 * counting steadily when the system time is changed. It is the same clock as JWConstantClock.
 */
public class TimingClock {

	public static long currentTimeMillis() {
		return JWConstantClock.currentTimeMillis();
	}
}
