package utils.switches;

/**
 * Global runtime switches; the ones defaulting to true enable behaviour that must be turned off
 * explicitly.
 */
public class Switches 
{
	public static boolean SH_restartRaServiceOnWindowsUpdate=true;

	public static boolean SH_spaceReports=true;
	
	// machine update switches
	public static boolean SHFTP_forceHttpShServerUrl=false; // for re-writing HTTPS to HTTP for queries in HttpsComs
	public static boolean SHFTP_doNotOverrideSgUpdateUrl=false;
	public static boolean SHFTP_forceMachineUpdatesAlways=false; // causes SH_update.xml to be shipped even if it is the same version as what rainstaller.exe is
	public static boolean SHFTP_acceptAnyTechVersion=false;
	public static boolean SHFTP_uploadJwConvertedSSuiteBuild=false;
	public static boolean SHFTP_noEncryptionOnLocalTransfers=false;
	public static boolean SH_macosDaemonSecurity=true;
}
