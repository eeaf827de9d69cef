/*
 * Ends the JVM after logging the exit code and a caller tag, pausing about 100 ms between the log
 * line and System.exit.
 */
package utils.progtools;

import utils.progtools.threads.ThreadUtils;

public class SafeSystem {
	public enum SafeSystemIDs {
		GENERAL,
		SG_PORT_CLIENT_TERMINATE,
		MULTI_GUI_EXIT_THREAD,
		MOUSE_MOVER,
		TESTING,
		RESTART,
		MAC_OS_PERMISSIONS,
		PROCESS_CACHE, COMMON_HELP_UTIL, AUTOMATIC_CUSTOMER, COMMAND_RUNNER
	}
	public static void exit(int val, SafeSystemIDs type) {
		System.out.println("SafeSystem Exit("+val+"/"+type+")");
		ThreadUtils.safeSleep(100);
		System.exit(val);
	}
	public static void exit(int val) {
		exit(val, SafeSystemIDs.GENERAL);
	}
}
