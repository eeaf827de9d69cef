package com.syrorio.utils.screenutil;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeScreenUtils;

import java.awt.Dimension;

/**
 * A source of screen pixels: updateGrabArea captures an area, fetchArray then reads parts of it
 * with coordinates relative to that area.
 */
public interface ScreenUtil {
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h);

	/** Fills chunk with the pixels of the given part of the grab area and returns a view over them. */
	public NonNativeLogicalArray fetchArray(int grab_x, int grab_y, int grab_w, int grab_h, NativeScreenUtils.MutableIntegerArray chunk);

	public Dimension getPhysicalScreenSize();

	/** Whether capture is running; a utility with nothing to start is always ready. */
	default boolean isCaptureReady() {
		return true;
	}

	default void startCapture() {
	}

	default void stopCapture() {
	}
}
