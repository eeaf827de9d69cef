package com.syrorio.shelp.util;

import java.awt.Toolkit;

/**
 * The OS's double click interval.
 */
public class GetDoubleClickTime {
	public static final long DEFAULT_MILLIS = 500;

	public static long getDoubleClickTimeMillis() {
		try {
			Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
			if (interval instanceof Number && ((Number) interval).longValue() > 0) {
				return ((Number) interval).longValue();
			}
		} catch (Throwable t) {
			// Headless: use the default.
		}
		return DEFAULT_MILLIS;
	}
}
