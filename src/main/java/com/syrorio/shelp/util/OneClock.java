package com.syrorio.shelp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import valriza.progtools.CheapTimingProvider;

/**
 * Time stamps for log lines: the wall clock to the millisecond, the same on every end.
 */
public class OneClock implements CheapTimingProvider {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public synchronized String getCheapTime() {
		return format.format(new Date());
	}
}
