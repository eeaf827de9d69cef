/*
 * Per-platform modifier-key codes: getInstance passes the Windows, Linux and Mac constructors to
 * NativePluginLoader and returns the instance it yields. Each subclass reports the native code of
 * every modifier key.
 */
package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.linux.LinuxKeyModifiers;
import com.syrorio.utils.nativeutils.macos.MacKeyModifiers;
import com.syrorio.utils.nativeutils.windows.WindowsKeyModifiers;

import java.util.function.Supplier;

public abstract class KeyModifierHandling extends KeyModifierBase implements NativePlugin {

	protected KeyModifierHandling() {}

	public static KeyModifierHandling getInstance() {
		return NativePluginLoader.getInstance(KeyModifierHandling.class,
				new Supplier[]{WindowsKeyModifiers::new, LinuxKeyModifiers::new, MacKeyModifiers::new});
	}

	/**
	 * Each subclass must supply one native code per modifier.
	 */
	public abstract int getNativeShift();

	public abstract int getNativeControl();

	public abstract int getNativeMeta();

	public abstract int getNativeAlt();

	public abstract int getNativeAltGr();

	// Native code for the 'windows'/'super' key.
	public abstract int getNativeWindows();

	// Returns -1 by default
	public int transformKeycode(int keycode, boolean isMapped) {
		return -1;
	}

	/**
	 * Each isNative test is exact equality with a single code, so a key matches only if it equals
	 * that one value.
	 */
	public boolean isNativeShift(int t) {
		return t == getNativeShift();
	}

	public boolean isNativeControl(int t) {
		return t == getNativeControl();
	}

	public boolean isNativeMeta(int t) {
		return t == getNativeMeta();
	}

	public boolean isNativeAlt(int t) {
		return t == getNativeAlt();
	}

	public boolean isNativeAltGr(int t) {
		return t == getNativeAltGr();
	}

	public boolean isNativeWindows(int t) {
		return t == getNativeWindows();
	}

}
