/*
 * Lists the startup-message parameter names for technician and customer client apps, each list
 * being the common names followed by role-specific ones. getAllParameters merges both once, drops
 * duplicates such as "technician", and caches the result.
 */
package com.syrorio.shelp.common;

import java.util.Collections;
import java.util.HashSet;

import utils.progtools.arrays.ArrayUtils;

/**
 * Parameters that can be contained in a startup message to client app.
 */
public class SHParameters {

	private static String[] ALL_PARAMETERS;
	public static String[] getAllParameters() {
		if (ALL_PARAMETERS!=null)
			return ALL_PARAMETERS;
		HashSet<String> uniqueSet = new HashSet<>();//unique set
		Collections.addAll(uniqueSet, TECHNICIAN_PARAMETERS);
		Collections.addAll(uniqueSet, CUSTOMER_PARAMETERS);
		// The array follows HashSet iteration order, not declaration order.
		ALL_PARAMETERS = uniqueSet.toArray(new String[0]);
		return ALL_PARAMETERS;
	}
	
	/**
	 * Must stay declared before the two lists below, because static fields initialise in textual
	 * order and moving it after them would pass null to concat.
	 */
	private static final String[] COMMON_PARAMETERS = {
		"width","height",
		"language",
		"debug_logging",
		"show_no_ui",
		"logging_mute"
	};
	
	public static final String[] TECHNICIAN_PARAMETERS = ArrayUtils.concat(COMMON_PARAMETERS,new String[] {
			"technician","password",
			"machine","machinepwd",
			"mode",
			"machine_filter",
			"customer_filter"
	});
	
	public static final String[] CUSTOMER_PARAMETERS = ArrayUtils.concat(COMMON_PARAMETERS,new String[] {
			"connectnow",
			"filetransfer",
			"remotedesktop",
			"chat",
			"technician",
			"techniciangroup",
			"invite",
			
			"requestelevation",
			"details_width",
			"details_height",
			"disclaimer_width",
			"disclaimer_height",
			"delete",
			"disableuac",
	});
}
