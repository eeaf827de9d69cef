package com.syrorio.utils.nativeutils.linux;

import com.syrorio.utils.nativeutils.NativeArrayImplementation;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/** Needs the Linux native library, which is not shipped: the loader then reports no native arrays. */
public class NativeLinArrayImplementation extends NativeArrayImplementation {
	public NativeLinArrayImplementation() {
		NativePluginLoader.throwIfNotLinux();
	}

	@Override
	public PluginLibrary[] getNeededLibNames() {
		return new PluginLibrary[]{new PluginLibrary("libutils_lnative%s%s.so")};
	}

	@Override
	public String getVariant(String arch) {
		return "";
	}

	@Override
	public String getLoadingErrorMessage() {
		return "Native arrays unavailable, non-native filtering will be used";
	}
}
