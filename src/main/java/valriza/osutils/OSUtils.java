package valriza.osutils;

import valriza.ostools.OSJW;

/**
 * INSTANCE is the OSUtilsImplementation for the running platform.
 */
public class OSUtils
{
	public static final OSUtilsImplementation INSTANCE=create();

	private static OSUtilsImplementation create()
	{
		if (OSJW.isWindows())
			return new WindowsOSUtils();
		if (OSJW.isMacOS())
			return new MacOSUtils();
		return new LinuxOSUtils();
	}
}
