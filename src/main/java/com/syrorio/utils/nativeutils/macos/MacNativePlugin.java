package com.syrorio.utils.nativeutils.macos;

import com.syrorio.utils.nativeutils.NativePlugin;

/** The macOS native library, one file for all architectures. */
public interface MacNativePlugin extends NativePlugin {
	default PluginLibrary[] getNeededLibNames() {
		return new PluginLibrary[]{new PluginLibrary("libutils_mnative%s%s.dylib")};
	}

	default String getVariant(String arch) {
		return "";
	}

	default String getLoadingErrorMessage() {
		return "Could not load the necessary libraries, screen sharing and control functionalities will not work";
	}
}
