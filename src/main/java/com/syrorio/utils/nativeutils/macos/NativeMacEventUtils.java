package com.syrorio.utils.nativeutils.macos;

import com.syrorio.utils.nativeutils.NativeEventUtils;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/** Session and power events, reported by the native library through the NativeEventUtils callbacks. */
public class NativeMacEventUtils extends NativeEventUtils implements MacNativePlugin {
	public NativeMacEventUtils() {
		NativePluginLoader.throwIfNotMac();
	}

	@Override
	public void initialisePlugin(NativePluginLoader.InitialisationContext context) {
		nativeStartEventMonitoring();
	}

	private native void nativeStartEventMonitoring();
}
