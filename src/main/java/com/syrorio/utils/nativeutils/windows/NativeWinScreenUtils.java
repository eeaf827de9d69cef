package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeScreenUtils;

import java.awt.Dimension;
import java.awt.Rectangle;

public class NativeWinScreenUtils extends NativeScreenUtils implements WinNativePlugin {

	public NativeWinScreenUtils() {
		super(false);
		NativePluginLoader.throwIfNotWindows();
	}

	private int[] grab = new int[0];

	@Override
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h) {
		if (grab.length != grab_w * grab_h) grab = new int[grab_w * grab_h];
		if (!nativeGrab(grab_x, grab_y, grab_w, grab_h, grab)) return false;
		updateArray(grab_w, grab_h, grab);
		return true;
	}

	@Override
	public Dimension getPhysicalScreenSize() {
		int[] wh = nativeGetScreenSize();
		return new Dimension(wh[0], wh[1]);
	}

	@Override
	public void startCapture() {
		nativeSetCapture(true);
		super.startCapture();
	}

	@Override
	public void stopCapture() {
		nativeSetCapture(false);
		super.stopCapture();
	}

	private native boolean nativeGrab(int x, int y, int w, int h, int[] dest);
	private native int[] nativeGetScreenSize();
	private native void nativeSetCapture(boolean on);

	/** 0 default, 1 D3D, 2 magnification, 3 GDI. */
	public native void forceWindowsCaptureMode(int mode);
	public native void useCaptureBLTGrabs(boolean b);
	public native boolean loadD3DDepdencies();
	public native void lockD3DCapture();
	public native void unlockD3DCapture();
	public native Rectangle[] fetchDirtyRectangles();
}
