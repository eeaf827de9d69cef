package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativeAudioHandler;
import com.syrorio.utils.nativeutils.NativePluginLoader;

import java.util.function.Supplier;

/** System audio capture (loopback); the native side calls the handler with the format and the data. */
public class NativeWinAudioUtils implements WinNativePlugin {

	public static NativeWinAudioUtils getInstance() {
		return NativePluginLoader.getInstance(NativeWinAudioUtils.class, new Supplier[]{NativeWinAudioUtils::new});
	}

	public NativeWinAudioUtils() {
		NativePluginLoader.throwIfNotWindows();
	}

	public native void initialise(NativeAudioHandler handler);
}
