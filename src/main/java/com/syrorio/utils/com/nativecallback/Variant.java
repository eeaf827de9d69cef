package com.syrorio.utils.com.nativecallback;

import com.syrorio.utils.com.Dispatch;

/**
 * A COM VARIANT handed back by the native side: an Integer, Long, Double (dates), String or
 * Dispatch.
 */
public class Variant {
	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Dispatch variantToDispatch() {
		return (Dispatch) value;
	}

	public int getAsInteger() {
		return ((Number) value).intValue();
	}

	public String getAsString() {
		return value == null ? null : value.toString();
	}

	/** A COM date: days since 30 December 1899. */
	public long getAsDate() {
		return ((Number) value).longValue();
	}
}
