package com.syrorio.shelp.common.utils;

import com.syrorio.sgateway.SGInstallationCheck;
import com.syrorio.sgateway.SimpleGatewayID;

import java.io.File;
import java.io.IOException;

/**
 * Reads the setup of the remote access service installed on this machine.
 */
public class SgSetupUtilityBase {
	public static final String SGID_FILE = "sgid";

	/**
	 * @return The ID of this machine's remote access service, as the server names it.
	 * @throws IOException If no service is installed or its ID can't be read.
	 */
	public static String getServiceSgidString() throws IOException {
		File sgid = new File(SGInstallationCheck.getStandardSgMasterFolder(), SGID_FILE);
		return Long.toString(SimpleGatewayID.loadOnlyID(sgid));
	}
}
