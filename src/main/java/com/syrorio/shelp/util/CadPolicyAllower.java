package com.syrorio.shelp.util;

import utils.ostools.OS;

/**
 * Lets a service send Ctrl+Alt+Del (the secure attention sequence) on Windows, by setting the
 * SoftwareSASGeneration policy.
 */
public class CadPolicyAllower {
	private static final String POLICY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System";
	/** 1 = services may generate the sequence. */
	private static final String ALLOW_SERVICES = "1";

	/**
	 * @return True if the policy now allows it.
	 */
	public static boolean tryForceAllowSAS() {
		if (!OS.isWindows()) {
			return false;
		}
		try {
			String current = WReg.getOrNull(POLICY_KEY, "SoftwareSASGeneration");
			if (ALLOW_SERVICES.equals(current)) {
				return true;
			}
			System.out.println("[CadPolicyAllower] Allowing software SAS generation (was " + current + ")");
			return WReg.set(POLICY_KEY, "SoftwareSASGeneration", ALLOW_SERVICES, "REG_DWORD");
		} catch (Throwable t) {
			System.out.println("[CadPolicyAllower] Unable to set SAS policy: " + t);
			return false;
		}
	}
}
