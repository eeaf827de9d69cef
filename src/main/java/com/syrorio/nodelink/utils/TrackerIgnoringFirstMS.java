package com.syrorio.nodelink.utils;

import utils.progtools.HistogramTracker;
import utils.progtools.clock.TimingClock;

public abstract class TrackerIgnoringFirstMS extends HistogramTracker {

	public static long IGNORE_FIRST_MS = 20000;
	private final long setupAt = TimingClock.currentTimeMillis();
	public TrackerIgnoringFirstMS(String basePrefix,
			int steps, int min, double exponent, String valsName) {
		super(basePrefix, steps, min, exponent, valsName);
	}

	@Override
	protected boolean disableMeasure( long rtt ) {
		return TimingClock.currentTimeMillis() < setupAt + IGNORE_FIRST_MS;
	}

}
