package com.syrorio.utils.network;

import java.io.IOException;

import utils.osstats.ip.IPStatsResult;
import utils.osstats.ip.IpStats;

/** This machine's IP and MAC address pairs; the work is done by {@link IpStats}. */
public class SHIpStats extends IpStats {
	/**
	 * The pairs, or none when the lookup fails (callers report what they can).
	 */
	public static IPStatsResult[] getIpMacPairs() {
		try {
			return IpStats.getIpMacPairs();
		} catch (IOException x) {
			System.out.println("[SHIpStats] Unable to list IP/MAC pairs: " + x);
			return new IPStatsResult[0];
		}
	}
}
