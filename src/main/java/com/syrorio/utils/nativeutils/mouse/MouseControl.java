package com.syrorio.utils.nativeutils.mouse;

/** Moves the local pointer; native button numbers are LEFT, MIDDLE, RIGHT in that order. */
public abstract class MouseControl {

	public enum SHBUTTONS {
		LEFT, MIDDLE, RIGHT
	}

	/** The button with this native number, or null for one that is not known. */
	public static SHBUTTONS getButtonByOrdinal(int ordinal) {
		SHBUTTONS[] all = SHBUTTONS.values();
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
	}

	public abstract void setMouseCoords(int x, int y);
}
