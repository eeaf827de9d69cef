/*
 * Enumerates OS families with numeric indices and display names, where ALL stands for every
 * platform.
 */
package valriza.ostools;

public enum  OSType
{
	 	/**
	 	 * getIndex and fromIndex exchange these numbers, so changing one alters which constant
	 	 * fromIndex returns for it.
	 	 */
	 	ALL(-1)
	,	WINDOWS(0)
	,	MACOS(1)
	,	LINUX(2)
	,	UNKNOWN(3)
	,	IOS(4)
	,	ANDROID(5)

	;
	private final int index;
	
	private OSType(int index)
	{
		this.index=index;
	}
	
	public int getIndex()
	{
		return index;
	}

	/**
	 * An unmatched index maps to UNKNOWN rather than null.
	 */
	public static OSType fromIndex(int index)
	{
		for (OSType type : OSType.values())
			if (type.index==index)
				return type;

		return UNKNOWN;
	}
	
	@Override
	public String toString()
	{
		switch (this)
		{
		case WINDOWS:
			return "Windows";
		case MACOS:
			return "macOS";
		case LINUX:
			return "Linux";
		case IOS:
			return "iOS";
		case ANDROID:
			return "Android";
		case ALL:
			return "All Platforms";
		case UNKNOWN:
		default:
			return "Unknown";
		}
	}
}
