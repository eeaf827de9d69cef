package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.macos.NativeMacScreenUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinScreenUtils;
import com.syrorio.utils.screenutil.IntArrayScreenUtil;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The platform's screen capture. It also holds whether capture (screen sharing) is running and
 * tells listeners when that changes. Without a native library the grab is done with Robot.
 */
public abstract class NativeScreenUtils extends IntArrayScreenUtil implements NativePlugin {

	/** A reusable pixel buffer handed to fetchArray. */
	public static class MutableIntegerArray {
		public int[] array = new int[0];

		public int[] ensureSize(int size) {
			if (array.length < size) array = new int[size];
			return array;
		}
	}

	private static NativeScreenUtils fallback;

	public static NativeScreenUtils getInstance() {
		NativeScreenUtils n = NativePluginLoader.getInstance(NativeScreenUtils.class,
				new Supplier[]{NativeWinScreenUtils::new, NativeMacScreenUtils::new});
		if (n != null) return n;
		synchronized (NativeScreenUtils.class) {
			if (fallback == null) fallback = new RobotScreenUtils();
			return fallback;
		}
	}

	private volatile boolean captureReady;
	private final ArrayList<Consumer<Boolean>> captureListeners = new ArrayList<Consumer<Boolean>>();

	protected NativeScreenUtils(boolean captureReady) {
		this.captureReady = captureReady;
	}

	public void addCaptureListener(Consumer<Boolean> listener) {
		synchronized (captureListeners) {
			captureListeners.add(listener);
		}
	}

	@Override
	public boolean isCaptureReady() {
		return captureReady;
	}

	@Override
	public void startCapture() {
		setCaptureReady(true);
	}

	@Override
	public void stopCapture() {
		setCaptureReady(false);
	}

	protected void setCaptureReady(boolean ready) {
		if (captureReady == ready) return;
		captureReady = ready;
		Consumer<Boolean>[] all;
		synchronized (captureListeners) {
			all = captureListeners.toArray(new Consumer[0]);
		}
		for (Consumer<Boolean> l : all) {
			try {
				l.accept(ready);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/** Java-only capture of the default screen. */
	static class RobotScreenUtils extends NativeScreenUtils implements JavaOnlyPlugin {
		private Robot robot;

		RobotScreenUtils() {
			super(true);
		}

		@Override
		public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h) {
			try {
				if (robot == null) robot = new Robot();
				BufferedImage img = robot.createScreenCapture(new Rectangle(grab_x, grab_y, grab_w, grab_h));
				updateArray(grab_w, grab_h, img.getRGB(0, 0, grab_w, grab_h, null, 0, grab_w));
				return true;
			} catch (Exception x) {
				System.out.println("[NativeScreenUtils] Robot grab failed: " + x);
				return false;
			}
		}

		@Override
		public Dimension getPhysicalScreenSize() {
			if (GraphicsEnvironment.isHeadless()) return null;
			return Toolkit.getDefaultToolkit().getScreenSize();
		}
	}
}
