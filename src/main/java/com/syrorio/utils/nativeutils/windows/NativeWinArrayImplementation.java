package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativeArrayImplementation;
import com.syrorio.utils.nativeutils.NativePluginLoader;

public class NativeWinArrayImplementation extends NativeArrayImplementation implements WinNativePlugin {
	public NativeWinArrayImplementation() {
		NativePluginLoader.throwIfNotWindows();
	}
}
