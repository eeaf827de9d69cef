package utils.progtools;

import java.util.TreeMap;

import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadUtils;

/**
 * A polling wait that grows longer the longer polling has gone on: sleep() waits the initial
 * time, then the wait of the latest tier whose start has passed.
 */
public class IncreasingWait {

	private final long started = TimingClock.currentTimeMillis();
	private final long initialWait;
	/** time since creation to the wait from then on */
	private final TreeMap<Long, Long> tiers = new TreeMap<>();

	public IncreasingWait(long initialWaitMS) {
		this.initialWait = initialWaitMS;
	}

	public void addTier(long afterMS, long waitMS) {
		tiers.put(afterMS, waitMS);
	}

	private long currentWait() {
		java.util.Map.Entry<Long, Long> tier = tiers.floorEntry(TimingClock.currentTimeMillis() - started);
		return tier == null ? initialWait : tier.getValue();
	}

	public void sleep() {
		ThreadUtils.safeSleep(currentWait());
	}
}
