/*
 * A ScreenUtil that fails every request: it fetches no array, refuses any grab area update and
 * reports no screen size.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeScreenUtils;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;

public class FailingScreenUtil implements ScreenUtil {
	@Override
	public NonNativeLogicalArray fetchArray(int grab_x, int grab_y, int grab_w, int grab_h, NativeScreenUtils.MutableIntegerArray chunk) {
		return null;
	}

	@Override
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h) {
		return false;
	}

	@Override
	public Dimension getPhysicalScreenSize() {
		return null;
	}
}
