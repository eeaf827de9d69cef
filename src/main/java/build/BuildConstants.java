package build;

/**
 * Names fixed at build time.
 */
public class BuildConstants {
	/** Bundle name of the remote access service app. */
	public static final String BUNDLE_SG_SERVICE = "Remote Access";
}
