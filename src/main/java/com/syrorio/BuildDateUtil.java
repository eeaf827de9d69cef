package com.syrorio;

/**
 * The magic numbers an agent and its server exchange first to check they speak the same protocol
 * build: one for the customer session socket and one for the patch (nodelink) socket.
 */
public class BuildDateUtil {
	/** The protocol build date, in ms since 1970 (2024-06-01 00:00 UTC). */
	static final long PROTOCOL_BUILD_DATE = 1717200000000L;

	public static long getCustMagicBuildDate() {
		return PROTOCOL_BUILD_DATE ^ 0x43555354L;
	}

	public static long getPatchMagicBuildDate() {
		return PROTOCOL_BUILD_DATE ^ 0x50415443L;
	}
}
