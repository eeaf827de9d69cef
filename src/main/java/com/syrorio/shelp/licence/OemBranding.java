package com.syrorio.shelp.licence;

import build.BuildConstants;

/**
 * Names of the branded apps, lower case as they are compared.
 */
public class OemBranding {
	public static final String OEM_ACCESS_APP_NAME = BuildConstants.BUNDLE_SG_SERVICE.toLowerCase();
}
