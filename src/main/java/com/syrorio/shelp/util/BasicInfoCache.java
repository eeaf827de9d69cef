package com.syrorio.shelp.util;

import utils.osstats.types.BasicInfo;

/**
 * Loads this machine's hardware details into the process-wide cache ahead of use, as reading
 * them can take seconds.
 */
public class BasicInfoCache {
	public static BasicInfo reloadBasicInfo() {
		long t = System.currentTimeMillis();
		BasicInfo info = BasicInfo.getBasicInfo(false);
		System.out.println("[BasicInfoCache] Hardware details " + (info == null || info.isBlank() ? "not available" : "loaded")
				+ " in " + (System.currentTimeMillis() - t) + "ms");
		return info;
	}
}
