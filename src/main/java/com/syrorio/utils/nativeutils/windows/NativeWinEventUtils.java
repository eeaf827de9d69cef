package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativeEventUtils;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/** Session and power events, reported by the native library through the NativeEventUtils callbacks. */
public class NativeWinEventUtils extends NativeEventUtils implements WinNativePlugin {
	public NativeWinEventUtils() {
		NativePluginLoader.throwIfNotWindows();
	}

	@Override
	public void initialisePlugin(NativePluginLoader.InitialisationContext context) {
		nativeStartEventMonitoring();
	}

	private native void nativeStartEventMonitoring();
}
