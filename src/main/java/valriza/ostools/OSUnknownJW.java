/*
 * Represents an unrecognized OS with identifier "u"; the no-argument constructor, which detect
 * uses, sets both architectures to UNKNOWN, while the other keeps the given variant and
 * architectures.
 */
package valriza.ostools;

public class OSUnknownJW extends OSJW
{
	public static final OSJW INSTANCE=new OSUnknownJW();

	public OSUnknownJW()
	{
		super(OSType.UNKNOWN,OSJW.VARIANT_UNKNOWN,OSArch.UNKNOWN,OSArch.UNKNOWN);
	}
	@Override
	public String getOSIdentifier()
	{
		return "u";
	}

	public OSUnknownJW(int variant, OSArch architectureJRE, OSArch architectureSystem)
	{
		super(OSType.UNKNOWN,variant,architectureJRE,architectureSystem);
	}
	
}
