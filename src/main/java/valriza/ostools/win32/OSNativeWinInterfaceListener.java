package valriza.ostools.win32;

/**
 * Told when OSWinJW gets a new native interface.
 */
public interface OSNativeWinInterfaceListener
{
	void setNativeWinInterface(OSNativeWinInterface nativeWinInterface);
}
