/*
 * Describes Linux and builds its identifier from kernel version numbers, which come from an
 * optional native interface that all instances share.
 */
package valriza.ostools.unix;

import valriza.ostools.OSArch;
import valriza.ostools.OSJW;
import valriza.ostools.OSType;

public class OSLinJW extends OSJW
{
	private static OSNativeLinInterface nativeLinInterface;

	@SuppressWarnings("WeakerAccess")
	public OSLinJW(int variant, OSArch architectureJRE, OSArch architectureSystem) {
		super(OSType.LINUX,variant,architectureJRE,architectureSystem);
	}

	/**
	 * Takes the system architecture to be the same as the JRE's.
	 */
	@SuppressWarnings("ConstantConditions")
	public OSLinJW() {
		base_type = OSType.LINUX;
		architectureSystem = architectureJRE;
	}

	/**
	 * The interface is held in a static field, so every later getOSIdentifier call on any instance
	 * uses it.
	 */
	public static void setOSNativeLinInterface(OSNativeLinInterface nativeLinInterface) {
		OSLinJW.nativeLinInterface = nativeLinInterface;
		OSJW.detect(false,true);
	}

	@Override
	public String getOSIdentifier() {
		StringBuilder builder = new StringBuilder();
		builder.append("l");//NON-NLS
		if(nativeLinInterface != null) {
			long[] kernelVersion = nativeLinInterface.getKernelVersion();
			if(kernelVersion != null) {
				for(int i = 0; i<kernelVersion.length; i++) {
					if(i > 0) {
						builder.append("-");//NON-NLS
					}
					builder.append(kernelVersion[i]);
				}
			}
		}

		return builder.toString();
	}
}
