/*
 * Describes Windows. The no-argument constructor derives a release variant from the os.version and
 * os.name properties, the system architecture from the environment, and version numbers from a
 * native interface if one was set beforehand. The static is* helpers answer release questions
 * about whatever OSJW.detect() returns, and getOSIdentifier formats the native numbers. Setting
 * the native interface calls OSJW.detect(false,true) and then notifies a registered listener.
 */
package valriza.ostools.win32;

import valriza.ostools.OSArch;
import valriza.ostools.OSJW;
import valriza.ostools.OSType;
import valriza.string.CharStackJW;

import dortanix.proguard.KeepMethod;

public class OSWinJW extends OSJW
{
	/**
	 * These fields are filled only when a native interface is set before construction; otherwise
	 * they stay 0 or null.
	 */
	protected String nativeBuild;
	protected int nativeMajorVersion;
	protected int nativeMinorVersion;
	protected byte nativeProductType;
	protected short nativeSuiteMask;
	protected int nativeBuildNumber;

	@SuppressWarnings("WeakerAccess")
	public OSWinJW(int variant, OSArch architectureJRE, OSArch architectureSystem) {
		super(OSType.WINDOWS,variant,architectureJRE,architectureSystem);
	}

	@SuppressWarnings("ConstantConditions")
	public OSWinJW() {
		var name = System.getProperty("os.name");
		if(name == null) {name = "";}
		name = name.toLowerCase().trim();
		var os_version = System.getProperty("os.version");
		if(os_version == null) {os_version = "";}
		os_version = os_version.toLowerCase().trim();


		base_type = OSType.WINDOWS;
		// variants: 1 = Vista, 7 = Windows 7, 6 = Windows 8/8.1, 8 = later, 5 = pre-XP, 4 = 2003, 3 = XP
		try {
			// "6.0" gives 1, "6.1" gives 7, "6.2" or "6.3" gives 6, and "10.0" gives 8. "5.0"
			// gives 5, "5.1" gives 3, and "5.2" gives 4 only when os.name contains "2003". Majors
			// 0 to 2 leave variant untouched.
			int[] version = getMajorMinorVersionNumber(os_version);
			if(version[0] == 6 && version[1] == 0) {
				variant = 1;
			} else if(version[0] == 6 && version[1] == 1) {
				variant = 7;
			} else if(version[0] >= 7) {
				variant = 8;
			} else if(version[0] >= 6) {
				variant = 6;
			} else if((version[0] == 3) || (version[0] == 4) || ((version[0] == 5) && (version[1] == 0))) {
				variant = 5;
			} else if((version[0] == 5) && (name.contains("2003"))) {
				variant = 4;
			} else if(version[0] == 5) {
				variant = 3;
			}
		} catch (Exception ex) {
			// This branch is reached when parsing throws and falls back to string prefixes: "6.0",
			// "6.1" and "6.3" are matched exactly, and any other version starting with 6 to 10
			// counts as 8.
			ex.printStackTrace();
			if(os_version.startsWith("6") || os_version.startsWith("7") || os_version.startsWith("8")
					|| os_version.startsWith("9") || os_version.startsWith("10")) {//NON-NLS

				switch(os_version) {
					case "6.0": variant = 1; break;//NON-NLS
					case "6.1": variant = 7; break;//NON-NLS
					case "6.3": variant = 6; break;//NON-NLS
					default: variant = 8;
				}

			} else if((os_version.startsWith("3")) || (os_version.startsWith("4")) || (os_version.startsWith("5.0"))) {//NON-NLS
				variant = 5;
			} else if(name.contains("2003")) {
				variant = 4;
			} else {
				variant = 3;
			}
		}
		// The ProgramFiles(x86) variable exists only on 64-bit Windows, so it marks a 64-bit
		// system even under a 32-bit JRE; ARM versus Intel follows the JRE.
		boolean is64bitSystem = System.getenv("ProgramFiles(x86)") != null;
		if(is64bitSystem) {
			if(architectureJRE.isArm()) {architectureSystem = OSArch.ARM_64;} else {architectureSystem = OSArch.INTEL_64;}
		} else {
			if(architectureJRE.isArm()) {architectureSystem = OSArch.ARM_32;} else {architectureSystem = OSArch.INTEL_32;}
		}
		
		if(valriza.ostools.win32.OSWinJW.nativeWinInterface != null) {
			nativeBuild = valriza.ostools.win32.OSWinJW.nativeWinInterface.getOSBuild();
			nativeMajorVersion = valriza.ostools.win32.OSWinJW.nativeWinInterface.getMajorVersion();
			nativeMinorVersion = valriza.ostools.win32.OSWinJW.nativeWinInterface.getMinorVersion();
			nativeProductType = valriza.ostools.win32.OSWinJW.nativeWinInterface.getProductType();
			nativeSuiteMask = valriza.ostools.win32.OSWinJW.nativeWinInterface.getSuiteMask();
			nativeBuildNumber = valriza.ostools.win32.OSWinJW.nativeWinInterface.getBuildNumber();
		}
	}
	
	@Override
	public String getOSIdentifier() {
		StringBuilder builder = new StringBuilder();
		builder.append("w");//NON-NLS
		builder.append(nativeMajorVersion);
		builder.append("-");//NON-NLS
		builder.append(nativeMinorVersion);
		builder.append("-");//NON-NLS
		builder.append(nativeBuildNumber);
		return builder.toString();
	}

	private static OSNativeWinInterface nativeWinInterface;
	private static OSNativeWinInterfaceListener osNativeWinInterfaceListener;

	/**
	 * The listener learns of the new interface only after detect has run.
	 */
	public static void setOSNativeWinInterface(OSNativeWinInterface nativeWinInterface) {
		OSWinJW.nativeWinInterface = nativeWinInterface;
		OSJW.detect(false,true);
		if(osNativeWinInterfaceListener != null) {osNativeWinInterfaceListener.setNativeWinInterface(nativeWinInterface);}
	}

	@KeepMethod
	public static OSNativeWinInterface getOSNativeWinInterface() { return nativeWinInterface; }
	
	@KeepMethod
	public static void setOSNativeWinInterfaceListener(OSNativeWinInterfaceListener listener) {
		osNativeWinInterfaceListener = listener;
	}

	/**
	 * True for variants 1, 6, 7 and 8; false for 3, 4 and 5.
	 */
	public static boolean isVariantVistaOrAbove(int variant) {
		return((variant == 1) ||
				(variant == 6) ||
				(variant == 8) ||
				(variant == 7));
	}

	/**
	 * Same set as above but without Vista (1).
	 */
	public static boolean isVariantWindows7OrAbove(int variant) {
		return(variant == 7) ||
				(variant == 6) ||
				(variant == 8);
	}

	/**
	 * Returns false whenever the detected OS is not an OSWinJW, as does each static check below.
	 */
	public static boolean isWindowsVistaOrAbove() {
		var detect = OSJW.detect();
		return(detect instanceof OSWinJW) && (((OSWinJW)detect).isVistaOrAbove());
	}

	public static boolean isWindowsXpOr2003() {
		var detect = OSJW.detect();
		return(detect instanceof OSWinJW) && (((OSWinJW)detect).isXpOr2003());
	}

	public static boolean isWindows7OrAbove() {
		var detect = OSJW.detect();
		return(detect instanceof OSWinJW) && (((OSWinJW)detect).is7OrAbove());
	}

	public static boolean isWindowsPreXp() {
		var detect = OSJW.detect();
		return(detect instanceof OSWinJW) && (((OSWinJW)detect).isPreXp());
	}

	public boolean isVistaOrAbove() {return OSWinJW.isVariantVistaOrAbove(variant);}
	public boolean is7OrAbove() {return OSWinJW.isVariantWindows7OrAbove(variant);}
	public boolean isXpOr2003() {return(variant == 3) || (variant == 4);}
	public boolean isPreXp() {return variant == 5;}

	/**
	 * "6.1" gives {6,1}, and "10" with no dot gives {10,0}.
	 */
	protected static int[] getMajorMinorVersionNumber(String version) {
		int[] result = new int[2];
		CharStackJW stack = new CharStackJW(version);
		result[0] = (int)stack.popInteger();
		if(stack.peek() == '.') {
			stack.pop();
			result[1] = (int)stack.popInteger();
		}
		return result;
	}

}
