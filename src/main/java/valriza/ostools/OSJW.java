/*
 * Describes an operating system by base type, variant number, JRE architecture and system
 * architecture, and detects the current one from os.name, caching the result in a static field.
 * The protected constructor assumes the system architecture equals the JRE's, and subclasses may
 * refine it. The static is* helpers test the cached detection, while the is*Instance methods test
 * this object. generate rebuilds an instance from stored values, and asString and asArray convert
 * dotted version strings to and from int arrays.
 */
package valriza.ostools;

import valriza.ostools.osx.OSMacJW;
import valriza.ostools.unix.OSLinJW;
import valriza.ostools.win32.OSWinJW;

import java.util.Objects;

public abstract class OSJW
{
	public static final int VARIANT_UNKNOWN=-1;
	/**
	 * Cached result of detect; replaced only when it is still null or redetect is true.
	 */
	private static OSJW LOCAL_INSTANCE=null;
	protected OSType base_type = OSType.ALL;
	protected int variant=VARIANT_UNKNOWN;
	protected OSArch architectureJRE;
	protected OSArch architectureSystem;
	
	/**
	 * Runs before any subclass constructor body, so a subclass sees the JRE architecture copied
	 * into architectureSystem and may overwrite it.
	 */
	protected OSJW()
	{
		architectureJRE=OSArch.detectJRE();
		architectureSystem=architectureJRE;
	}

	public OSJW(OSType baseType, int variant, OSArch architectureJRE, OSArch architectureSystem)
	{
		this.base_type=baseType;
		this.variant=variant;
		this.architectureSystem = architectureSystem;
		this.architectureJRE=architectureJRE;
	}

	public static OSJW detect()
	{
		return detect(false);
	}

	public static OSJW detect(boolean silent)
	{
		return detect(silent,false);
	}
	public static OSJW detect(boolean silent, boolean redetect)
	{
		if(LOCAL_INSTANCE !=null && !redetect)
			return LOCAL_INSTANCE;

		String osname = System.getProperty("os.name");
		if(osname ==null)
			osname ="";
		osname = osname.toLowerCase().trim();
		
		// Order matters: "darwin" contains "win", so it is excluded here and falls to the macOS
		// test; names matching nothing, including an empty os.name, yield OSUnknownJW.
		if(osname.contains("win") && !osname.contains("darwin"))
			LOCAL_INSTANCE = new OSWinJW();
		else if(osname.contains("mac") || osname.contains("darwin"))
			LOCAL_INSTANCE = new OSMacJW();
		else if(osname.contains("lin"))
			LOCAL_INSTANCE = new OSLinJW();
		else
			LOCAL_INSTANCE = new OSUnknownJW();
		
		// Prints through toString, so a JRE and system architecture mismatch appears in the
		// message.
		if (silent==false)
			System.out.println("[OSJW] Detected "+LOCAL_INSTANCE);
		
		return LOCAL_INSTANCE;
	}

	/**
	 * architectureJRE is ignored, so a 32-bit JRE and a 64-bit JRE on the same system compare
	 * equal. hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof OSJW)
		{
			OSJW o2 = (OSJW)o;
			return o2.base_type==base_type && o2.variant == variant && o2.architectureSystem==architectureSystem;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(base_type, variant, architectureSystem);
	}

	public String getName()
	{
		return getBaseName();
	}

	public String getBaseName()
	{
		return base_type.toString();
	}
	
	@Override
	public String toString()
	{
		// When the two differ, a 64-bit Intel JRE on Arm hardware under macOS gives "macOS
		// (Intel/64 on Arm/64)".
		if (architectureSystem==architectureJRE)
			return getName();
		
		return getName()+" ("+architectureJRE+" on "+architectureSystem+")";
	}

	public static boolean isWindows()
	{
		return detect() instanceof OSWinJW;
	}
	public static boolean isLinux()
	{
		return detect() instanceof OSLinJW;
	}
	public static boolean isMacOS()
	{
		return detect() instanceof OSMacJW;
	}
	
	public boolean isWindowsInstance()
	{
		return this instanceof OSWinJW;
	}
	
	public boolean isMacOSInstance()
	{
		return this instanceof OSMacJW;
	}
	
	public boolean isLinuxInstance()
	{
		return this instanceof OSLinJW;
	}
	
	public boolean isARMJRE()
	{
		return architectureJRE.isArm();
	}
	
	public boolean isARMSystem()
	{
		return architectureSystem.isArm();
	}
	
	public boolean is64BitJRE()
	{
		return architectureJRE.is64Bit();
	}
	
	public boolean is64BitSystem()
	{
		return architectureSystem.is64Bit();
	}
	
	public OSType getType()
	{
		return base_type;
	}

	/**
	 * ALL returns the shared OSAnyJW.INSTANCE whatever the other arguments are, and IOS and
	 * ANDROID have no case, so they fall to default and become OSUnknownJW.
	 */
	public static OSJW generate(OSType baseType, int variant, OSArch architectureJRE, OSArch architectureSystem)
	{
		OSJW result;
		switch (baseType)
		{
		default:
		case UNKNOWN:
			result= new OSUnknownJW(variant,architectureJRE,architectureSystem);
			break;
		case WINDOWS:
			result= new OSWinJW(variant,architectureJRE,architectureSystem);
			break;
		case MACOS:
			result= new OSMacJW(variant,architectureJRE,architectureSystem);
			break;
		case LINUX:
			result= new OSLinJW(variant,architectureJRE,architectureSystem);
			break;
		case ALL:
			result= OSAnyJW.INSTANCE;
			break;
		}
		return result;
	}		

	/**
	 * Joins parts with dots, e.g. {14,2,1} gives "14.2.1"; null gives an empty string.
	 */
	protected static String asString(int[] arr)
	{
		if (arr==null)
			return "";
		
		StringBuilder builder=new StringBuilder();
		for (int i=0;i<arr.length;i++)
		{
			if (i>0)
				builder.append(".");
			builder.append(arr[i]);
		}
		return builder.toString();
	}
	
	/**
	 * Pads with zeros to minLength, e.g. "14.2" with minLength 3 gives {14,2,0}, and an empty
	 * string gives minLength zeros; a non-numeric part stops parsing there after printing the
	 * stack trace, leaving that entry and later ones zero.
	 */
	protected static int[] asArray(String versionString,int minLength)
	{
		if (versionString.length()==0)
			return new int[minLength];
		
		String[] versionSplit = versionString.split("\\.");
		int[] result = new int[Math.max(versionSplit.length, minLength)];
		try
		{
			for (int i = 0; i < versionSplit.length; i++)
				result[i] = Integer.parseInt(versionSplit[i]);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return result;
	}

	public OSArch getArchitectureSystem()
	{
		return architectureSystem;
	}

	public abstract String getOSIdentifier();

	/**
	 * Takes the OS family from the detected system rather than this instance, and the architecture
	 * from this instance, e.g. "macos-arm-64"; unknown parts stay empty, so an unknown OS on an
	 * unknown CPU gives "-".
	 */
	public String getPlatformIdentifier()
	{
		StringBuilder builder=new StringBuilder();
		if (isWindows())
			builder.append("windows");
		else if (isLinux())
			builder.append("linux");
		else if (isMacOS())
			builder.append("macos");

		builder.append("-");

		switch (getArchitectureSystem())
		{
			case INTEL_64:
				builder.append("intel-64");
				break;

			case INTEL_32:
				builder.append("intel-32");
				break;

			case ARM_32:
				builder.append("arm-32");
				break;

			case ARM_64:
				builder.append("arm-64");
				break;
			case UNKNOWN:
				break;
		}

		return builder.toString();
	}
}
