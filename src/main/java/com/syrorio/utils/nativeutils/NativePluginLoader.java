package com.syrorio.utils.nativeutils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Supplier;

/**
 * Picks, once per plugin type, the first candidate that can be built on this platform and whose
 * native libraries load, and keeps it. Returns null when none can: callers then use their
 * Java fallbacks.
 */
public class NativePluginLoader {

	public enum InitialisationContext {
		DEFAULT,
		REMOTE
	}

	private static final Object LOCK = new Object();
	private static final HashMap<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
	private static final HashSet<Class<?>> failed = new HashSet<Class<?>>();
	private static final HashSet<String> loadedLibs = new HashSet<String>();

	static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
	}

	public static boolean isLinux() {
		return OS_NAME.startsWith("linux");
	}

	public static void throwIfNotWindows() {
		if (!isWindows()) throw new UnsupportedOperationException("Windows only");
	}

	public static void throwIfNotMac() {
		if (!isMac()) throw new UnsupportedOperationException("macOS only");
	}

	public static void throwIfNotLinux() {
		if (!isLinux()) throw new UnsupportedOperationException("Linux only");
	}

	@SafeVarargs
	public static <T extends NativePlugin> T getInstance(Class<T> type, Supplier<? extends T>... candidates) {
		return getInstance(type, InitialisationContext.DEFAULT, candidates);
	}

	@SafeVarargs
	public static <T extends NativePlugin> T getInstance(Class<T> type, InitialisationContext context, Supplier<? extends T>... candidates) {
		synchronized (LOCK) {
			Object have = instances.get(type);
			if (have != null) return type.cast(have);
			if (failed.contains(type)) return null;
			for (Supplier<? extends T> candidate : candidates) {
				T plugin;
				try {
					plugin = candidate.get();
				} catch (Throwable t) {
					// not for this platform
					continue;
				}
				try {
					for (NativePlugin.PluginLibrary lib : plugin.getNeededLibNames()) {
						load(lib.getFileName(getArch(), plugin.getVariant(getArch())));
					}
					plugin.initialisePlugin(context);
				} catch (Throwable t) {
					System.out.println("[NativePluginLoader] " + plugin.getClass().getSimpleName() + " unavailable: " + t);
					System.out.println("[NativePluginLoader] " + plugin.getLoadingErrorMessage());
					continue;
				}
				System.out.println("[NativePluginLoader] Using " + plugin.getClass().getName() + " for " + type.getSimpleName());
				instances.put(type, plugin);
				return plugin;
			}
			System.out.println("[NativePluginLoader] No " + type.getSimpleName() + " for this platform");
			failed.add(type);
			return null;
		}
	}

	/** "64" or "32", the architecture part of library names. */
	public static String getArch() {
		return System.getProperty("os.arch", "").contains("64") ? "64" : "32";
	}

	/** Loads a library file from the working folder or the java.library.path. */
	static void load(String fileName) {
		if (loadedLibs.contains(fileName)) return;
		String path = System.getProperty("java.library.path", "");
		String[] dirs = (System.getProperty("user.dir") + File.pathSeparator + path).split(File.pathSeparator);
		for (String dir : dirs) {
			File f = new File(dir, fileName);
			if (f.isFile()) {
				System.load(f.getAbsolutePath());
				loadedLibs.add(fileName);
				return;
			}
		}
		throw new UnsatisfiedLinkError("No " + fileName + " in " + path);
	}
}
