package valriza.ostools.unix;

/**
 * Linux data read natively, set through OSLinJW.setOSNativeLinInterface.
 */
public interface OSNativeLinInterface
{
	/**
	 * Kernel release numbers, e.g. {5, 15, 0}; null when unknown.
	 */
	long[] getKernelVersion();
}
