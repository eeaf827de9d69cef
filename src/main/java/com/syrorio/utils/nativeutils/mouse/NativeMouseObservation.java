package com.syrorio.utils.nativeutils.mouse;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/** Reads where the pointer of this machine's desktop is. */
public class NativeMouseObservation {

	private static final NativeMouseObservation INSTANCE = new NativeMouseObservation();

	public static NativeMouseObservation getInstance() {
		return INSTANCE;
	}

	/** The pointer location, or null when it cannot be read (no display). */
	public Point getPointer() {
		if (GraphicsEnvironment.isHeadless()) return null;
		try {
			PointerInfo info = MouseInfo.getPointerInfo();
			return info == null ? null : info.getLocation();
		} catch (Exception x) {
			return null;
		}
	}
}
