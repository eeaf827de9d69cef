/*
 * Classifies lowercased file names by substring markers, as 32-bit, as 64-bit, or as containing
 * "_os_".
 */
package dortanix.compression.splitcompressor;

public class SearchConfig {
	public static boolean is32Bit(String wholeFileNameLowercase) {
		return isBit(wholeFileNameLowercase, 32);
	}

	public static boolean is64Bit(String wholeFileNameLowercase) {
		return isBit(wholeFileNameLowercase, 64);
	}

	public static boolean isAUXArchive(String filenameLowercase) {
		return filenameLowercase.contains("_os_");
	}

	/**
	 * True when any of six platform markers followed by the bit width appears; for example,
	 * "app-linux64.tar" matches for 64 through "-linux64".
	 */
	private static boolean isBit(String wholeFileNameLowercase, int bit) {
		return wholeFileNameLowercase.contains("_jwmac" + bit) || wholeFileNameLowercase.contains("_jwlin" + bit)
				|| wholeFileNameLowercase.contains("-linux" + bit) || wholeFileNameLowercase.contains("-macos" + bit)
				|| wholeFileNameLowercase.contains("-windows" + bit) || wholeFileNameLowercase.contains("linuxwrapper" + bit);
	}
}
