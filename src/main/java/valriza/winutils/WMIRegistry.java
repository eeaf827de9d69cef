package valriza.winutils;

/**
 * Holds the WMIProvider; unless one is set, the native Windows API of the dortanix layer is used.
 */
public class WMIRegistry
{
	private static final String NATIVE_PROVIDER="dortanix.hidden.JWWindowsNativeAPI";

	private static WMIProvider provider;

	public static synchronized void setProvider(WMIProvider wmiProvider)
	{
		provider=wmiProvider;
	}

	/**
	 * Throws when no provider is set and the native API cannot be had.
	 */
	public static synchronized WMIProvider getProvider()
	{
		if (provider==null)
		{
			// looked up by name: that layer builds on this one
			try
			{
				provider=(WMIProvider)Class.forName(NATIVE_PROVIDER).getMethod("getInstance").invoke(null);
			}
			catch (Exception x)
			{
				throw new IllegalStateException("No WMI provider: "+x,x);
			}
		}
		return provider;
	}
}
