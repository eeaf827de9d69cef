/*
 * Holds a single mutable static flag, false by default.
 */
package utils.switches.oem;

public class OEMSwitches
{
	public static boolean DARK_THEME=false;
}
