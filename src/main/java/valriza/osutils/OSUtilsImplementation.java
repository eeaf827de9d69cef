/*
 * Declares the per-platform kill operation; the kill-based implementations return null on success
 * and error text otherwise.
 */
package valriza.osutils;

public interface OSUtilsImplementation {
	public String killProcess(final String pid);
}
