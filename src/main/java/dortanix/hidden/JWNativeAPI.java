package dortanix.hidden;

import java.io.File;

import valriza.ostools.OSJW;
import valriza.ostools.unix.OSLinJW;
import valriza.ostools.win32.OSWinJW;

import dortanix.jwutils.JWLinuxOS;
import dortanix.jwutils.JWWindowsOS;

/**
 * Base of the per-OS native APIs. Windows and macOS have a native library; on other systems, or
 * while no library is loaded, the JDK does the work where it can.
 */
public class JWNativeAPI {

	private static JWNativeAPI instance = null;
	private static volatile boolean libraryLoaded = false;

	protected JWNativeAPI() {
	}

	public static synchronized JWNativeAPI getInstance() {
		if (instance == null) {
			if (OSJW.isWindows()) instance = new JWWindowsNativeAPI();
			else if (OSJW.isMacOS()) instance = new JWMacOSNativeAPI();
			else instance = new JWNativeAPI();
		}
		return instance;
	}

	/**
	 * The file name of this OS's native library.
	 * @param matchJvmBits whether to pick the 64 bit build when this JVM is 64 bit
	 */
	public static String getAppropriateLibName(boolean matchJvmBits) {
		String bits = matchJvmBits && "64".equals(System.getProperty("sun.arch.data.model")) ? "64" : "";
		if (OSJW.isWindows()) return "jwnative_win" + bits + ".dll";
		if (OSJW.isMacOS()) return "libjwnative_mac.jnilib";
		return "libjwnative_linux" + bits + ".so";
	}

	/**
	 * Loads the native library from the given folder, where this OS has one.
	 * @return whether a library is loaded
	 */
	public static synchronized boolean loadLibraryFrom(File directory) {
		if (libraryLoaded) return true;
		if (!OSJW.isWindows() && !OSJW.isMacOS()) {
			System.out.println("[JWNativeAPI] No native library on this OS, using the JDK");
			if (OSJW.isLinux()) OSLinJW.setOSNativeLinInterface(JWLinuxOS.getLinuxInstance());
			return false;
		}
		File lib = new File(directory, getAppropriateLibName(true));
		if (!lib.exists()) lib = new File(directory, getAppropriateLibName(false));
		System.load(lib.getAbsolutePath());
		libraryLoaded = true;
		System.out.println("[JWNativeAPI] Loaded " + lib);
		if (OSJW.isWindows()) OSWinJW.setOSNativeWinInterface(JWWindowsOS.getWindowsInstance());
		return true;
	}

	public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	private native boolean nativeSetCurrentDirectory(String path);

	/**
	 * Changes the process's working directory. The JVM can't do that itself, so without the native
	 * library this returns false.
	 */
	public boolean setCurrentDirectory(String path) {
		if (!libraryLoaded) return false;
		return nativeSetCurrentDirectory(path);
	}

	public int getProcessID() {
		return (int) ProcessHandle.current().pid();
	}
}
