/*
 * Represents the catch-all platform: base type ALL, unknown variant and architectures, and
 * identifier "a".
 */
package valriza.ostools;

public class OSAnyJW extends OSJW
{
	public static final OSJW INSTANCE=new OSAnyJW();
	
	public OSAnyJW()
	{
		super(OSType.ALL,OSJW.VARIANT_UNKNOWN,OSArch.UNKNOWN,OSArch.UNKNOWN);
	}

	@Override
	public String getOSIdentifier()
	{
		return "a";
	}
}
