package com.syrorio.utils.nativeutils.macos;

import com.syrorio.utils.nativeutils.NativeArrayImplementation;
import com.syrorio.utils.nativeutils.NativePluginLoader;

public class NativeMacArrayImplementation extends NativeArrayImplementation implements MacNativePlugin {
	public NativeMacArrayImplementation() {
		NativePluginLoader.throwIfNotMac();
	}
}
