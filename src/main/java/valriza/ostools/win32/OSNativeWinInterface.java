package valriza.ostools.win32;

/**
 * Windows version data read natively, set through OSWinJW.setOSNativeWinInterface.
 */
public interface OSNativeWinInterface
{
	String getOSBuild();

	int getMajorVersion();

	int getMinorVersion();

	byte getProductType();

	short getSuiteMask();

	int getBuildNumber();
}
