package com.syrorio.utils.nativeutils.mouse;

import com.syrorio.utils.nativeutils.JavaOnlyPlugin;
import com.syrorio.utils.nativeutils.NativePluginLoader;

import java.awt.Robot;
import java.util.function.Supplier;

/** Moves the pointer of this machine's desktop through java.awt.Robot. */
public class NativeMouseControl extends MouseControl implements JavaOnlyPlugin {

	public static NativeMouseControl getInstance() {
		return NativePluginLoader.getInstance(NativeMouseControl.class, new Supplier[]{NativeMouseControl::new});
	}

	public static boolean isAvailable() {
		return getInstance() != null;
	}

	private final Robot robot;

	public NativeMouseControl() {
		try {
			robot = new Robot();
		} catch (Exception x) {
			throw new UnsupportedOperationException("No pointer control: " + x);
		}
	}

	@Override
	public void setMouseCoords(int x, int y) {
		robot.mouseMove(x, y);
	}
}
