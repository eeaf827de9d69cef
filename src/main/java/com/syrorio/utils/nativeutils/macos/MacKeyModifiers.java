package com.syrorio.utils.nativeutils.macos;

import com.syrorio.utils.nativeutils.JavaOnlyPlugin;
import com.syrorio.utils.nativeutils.KeyModifierHandling;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/** Native key codes on macOS are virtual key codes; Command is Meta and there is no AltGr. */
public class MacKeyModifiers extends KeyModifierHandling implements JavaOnlyPlugin {

	public MacKeyModifiers() {
		NativePluginLoader.throwIfNotMac();
	}

	@Override
	public int getNativeShift()    { return 56; }
	@Override
	public int getNativeControl()  { return 59; }
	@Override
	public int getNativeMeta()     { return 55; }
	@Override
	public int getNativeAlt()      { return 58; }
	@Override
	public int getNativeAltGr()    { return -1; }
	@Override
	public int getNativeWindows()  { return -1; }
}
