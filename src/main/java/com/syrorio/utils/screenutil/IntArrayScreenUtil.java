package com.syrorio.utils.screenutil;

import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeScreenUtils;

/**
 * A ScreenUtil whose grab lands in an int array of ARGB pixels, one row after another; subclasses
 * grab and hand the array to updateArray.
 */
public abstract class IntArrayScreenUtil implements ScreenUtil {
	private int[] pixels = new int[0];
	private int width, height;

	protected synchronized void updateArray(int w, int h, int[] data) {
		width = w;
		height = h;
		pixels = data;
	}

	@Override
	public synchronized NonNativeLogicalArray fetchArray(int grab_x, int grab_y, int grab_w, int grab_h, NativeScreenUtils.MutableIntegerArray chunk) {
		int[] dest = chunk.ensureSize(grab_w * grab_h);
		for (int y = 0; y < grab_h; y++) {
			int sy = grab_y + y;
			if (sy < 0 || sy >= height) continue;
			int x0 = Math.max(0, grab_x), x1 = Math.min(width, grab_x + grab_w);
			if (x1 > x0) System.arraycopy(pixels, sy * width + x0, dest, y * grab_w + (x0 - grab_x), x1 - x0);
		}
		return new NonNativeLogicalArray(grab_w, grab_h, dest, grab_w, 0);
	}
}
