package valriza.winutils;

/**
 * WMI queries and registry reads; hives are named as "HKLM", "HKCU" and so on.
 */
public interface WMIProvider
{
	/**
	 * Null when the query fails.
	 */
	WMIResults queryWMI(String wmiQuery);

	/**
	 * Null when the value does not exist.
	 */
	String regGet(String hive, String subkey, String valueName);

	/**
	 * Names of the subkeys.
	 */
	String[] regGetChildren(String hive, String subkey);
}
