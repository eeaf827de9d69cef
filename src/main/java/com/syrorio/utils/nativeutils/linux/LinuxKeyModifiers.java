package com.syrorio.utils.nativeutils.linux;

import com.syrorio.utils.nativeutils.JavaOnlyPlugin;
import com.syrorio.utils.nativeutils.KeyModifierHandling;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/** Native key codes on Linux are X11 keysyms. */
public class LinuxKeyModifiers extends KeyModifierHandling implements JavaOnlyPlugin {

	public LinuxKeyModifiers() {
		NativePluginLoader.throwIfNotLinux();
	}

	@Override
	public int getNativeShift()    { return 0xffe1; }
	@Override
	public int getNativeControl()  { return 0xffe3; }
	@Override
	public int getNativeMeta()     { return 0xffe7; }
	@Override
	public int getNativeAlt()      { return 0xffe9; }
	@Override
	public int getNativeAltGr()    { return 0xfe03; }
	@Override
	public int getNativeWindows()  { return 0xffeb; }
}
