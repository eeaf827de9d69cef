package com.syrorio.utils.nativeutils;

/**
 * A java-only (that is, with no native implementation) plugin. No library is needed and no variant is used.
 * Provides a no-op loading error message.
 */
public interface JavaOnlyPlugin extends NativePlugin {

	/**
	 * An empty array, so the loader has no library to load for this plugin.
	 */
	@Override
	default PluginLibrary[] getNeededLibNames() {
		return new PluginLibrary[0];
	}

	@Override
	default String getVariant(String libName) { return null; }

	@Override
	default String getLoadingErrorMessage() {
		return "Java plugins should not have loading errors";
	}

}
