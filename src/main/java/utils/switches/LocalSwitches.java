/*
 * Holds public static boolean flags, all false by default, that other code can read or set at
 * runtime; none of them is read in this class, and since they are plain non-volatile fields, a
 * change made on one thread has no guaranteed visibility on another.
 */
package utils.switches;

public class LocalSwitches
{
	public static boolean DEV_acculogCountAlertAndToolBehaviour=false;
	public static boolean DEV_acculogDebugSgLoadGen=false;
	public static boolean DEV_acculogDebugSgLoadGenVerifySecMsg=false;
	public static boolean DEV_acculogAlertPropagation=false;
	public static boolean DEV_acculogRttLag=false;
	public static boolean DEV_acculogPipeline=false;
	public static boolean DEV_acculogSessionLaunch=false;
	public static boolean DEV_acculogSessionClosure=false;
	public static boolean DEV_acculogToolPermissions=false;
	public static boolean DEV_acculogScheduledTools=false;
	public static boolean DEV_acculogScheduledToolScheduling=false;
	public static boolean DEV_acculogToolsAndScriptingAPI=false;
	public static boolean DEV_acculogRemoteWork=false;
	public static boolean DEV_acculogToolApiRelocate=false;
	public static boolean DEV_acculogCondenser=false;
	public static boolean DEV_dumpRttSpikes=false;
	public static boolean DEV_allowRemoteWorkLoginInTechUi=false;
	public static boolean DEBUG_NEVER_ON_PRODUCTION=false;
}
