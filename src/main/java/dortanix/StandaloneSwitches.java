/*
 * Collects feature switches as public static final boolean constants, every one of them set to
 * true. Each is a compile-time constant, so the compiler inlines its value into any class that
 * reads it, and flipping one takes effect only after those readers are recompiled too.
 */
package dortanix;

/**
 * General quick magic switches, marked by product.
 */
public class StandaloneSwitches {
	
	/**
	 * Read by callers only; nothing in this class acts on any switch.
	 */
	public final static boolean v44 = true;
	
	public final static boolean v51 = true;
	
	public final static boolean v52 = true;
	
	public final static boolean SH_allowFailoverUrlOverride = true;
	
	public final static boolean SH_deleteLaunchPropFileAfterRead = true;
	
	public final static boolean SH_encryptLaunchPropFile = true;
	
	public final static boolean SH_guNoEncryptLaunchProps = true;

	public final static boolean SH_updateJreInShimToFixPack200 = true;
	
	public final static boolean SH_failoverOverrideFilePerUpdateUrl = true;
	
	public final static boolean SH_sessionsInTechUiProcess = true;
	
	public final static boolean JW_terminateProcessesBeforeSelfDelete = true;
	
	
	public final static boolean JW_fastWindowsUninstaller = true;
	
	public final static boolean SH_normaliseLocalXmxOverridesFilename = true;
	
	public final static boolean SH_XP_RDP_SUPPORT = true;
	
	/** Use variables in vmargs value, or not */
	public final static boolean JW_vmargs_variables = true;
	
	public final static boolean JW_customJvmArgsViaFork = true;
	
	public final static boolean JW_launchFileCheckForRootPermissions = true;
	
	public final static boolean JW_include_native_java_launcher_in_jre_archive = true;

	public final static boolean SH_terminateWindowsProcUsingTaskillIfNecessary = true;

	
}
