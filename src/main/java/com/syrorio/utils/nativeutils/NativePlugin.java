package com.syrorio.utils.nativeutils;

/**
 * A platform implementation that {@link NativePluginLoader} may pick: it names the native
 * libraries it needs and is set up once they are loaded.
 */
public interface NativePlugin {

	/** A native library file; the name may hold two %s, filled with the architecture and the variant. */
	public static class PluginLibrary {
		public final String nameFormat;

		public PluginLibrary(String nameFormat) {
			this.nameFormat = nameFormat;
		}

		public String getFileName(String arch, String variant) {
			return String.format(nameFormat, arch, variant == null ? "" : variant);
		}

		public String toString() {
			return nameFormat;
		}
	}

	public PluginLibrary[] getNeededLibNames();

	public String getVariant(String arch);

	public String getLoadingErrorMessage();

	/** Called once the libraries are loaded; throwing here makes the loader try the next candidate. */
	default void initialisePlugin(NativePluginLoader.InitialisationContext context) {
	}
}
