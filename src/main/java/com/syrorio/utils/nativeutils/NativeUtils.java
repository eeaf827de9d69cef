package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.util.function.Supplier;

/**
 * General operating system calls of the native library (Windows only); null elsewhere.
 */
public abstract class NativeUtils implements NativePlugin {

	public static NativeUtils getInstance() {
		return NativePluginLoader.getInstance(NativeUtils.class, new Supplier[]{NativeWinUtils::new});
	}

	public static boolean isAvailable() {
		return getInstance() != null;
	}

	/** Checks a local account's user name and password against the operating system. */
	public native boolean verifyUserCredentials(String username, String password);
}
