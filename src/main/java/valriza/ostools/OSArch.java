/*
 * Enumerates CPU architectures with numeric indices, detects the running JRE's architecture from
 * the os.arch property, and gives labels and family and bitness tests.
 */
package valriza.ostools;

public enum  OSArch
{
	 	UNKNOWN(-1)
	,	INTEL_32(1)
	,	INTEL_64(2)
	,	ARM_32(3)
	,	ARM_64(4)
	;
	private final int index;
	
	private OSArch(int index)
	{
		this.index=index;
	}

	public static OSArch fromIndex(int index)
	{
		for (OSArch type : OSArch.values())
			if (type.index==index)
				return type;

		// An index matching no constant yields null, unlike OSType.fromIndex, which falls back to
		// UNKNOWN.
		return null;
	}
	
	public static OSArch detectJRE()
	{
		// Any os.arch containing "arm" or "aarch64" counts as Arm, and bitness only looks for
		// "64", so "amd64" gives INTEL_64, "x86" gives INTEL_32, and detection never returns
		// UNKNOWN.
		boolean isARMJRE=System.getProperty("os.arch").toLowerCase().contains("arm")
								||
								System.getProperty("os.arch").toLowerCase().contains("aarch64");
		boolean is64Bit=System.getProperty("os.arch").contains("64");
		if (isARMJRE)
		{
			if (is64Bit)
				return ARM_64;
			else
				return ARM_32;
		}
		else
		{
			if (is64Bit)
				return INTEL_64;
			else
				return INTEL_32;
		}
	}
	
	@Override
	public String toString()
	{
		switch (this)
		{
		case INTEL_32:
			return "Intel/32";
		case INTEL_64:
			return "Intel/64";
		case ARM_32:
			return "Arm/32";
		case ARM_64:
			return "Arm/64";
		case UNKNOWN:
		default:
			return "Unknown";
		}
	}
	
	public String getBitString()
	{
		switch (this)
		{
		case INTEL_32:
		case ARM_32:
			return "32";
		case INTEL_64:
		case ARM_64:
			return "64";
		case UNKNOWN:
		default:
			return "";
		}
	}

	public int getIndex()
	{
		return index;
	}
	
	public boolean isIntel()
	{
		return this==INTEL_32 || this==INTEL_64;
	}
	
	public boolean isArm()
	{
		return this==ARM_32 || this==ARM_64;
	}
	
	public boolean is64Bit()
	{
		return this==ARM_64 || this==INTEL_64;
	}
}
