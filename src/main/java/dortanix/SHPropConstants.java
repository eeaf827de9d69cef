/*
 * Holds two property-name string constants for other code to share; the class keeps no state.
 */
package dortanix;

/**
 * Some magic property names
 */
public class SHPropConstants {
	
	public static final String PROP_DEFAULT_RA_URL_PROTOCOL = "def_ra_url_protocol";
	public static final String PROP_SPLASH_IMAGE_BORDER = "splash_buffer";
		
	public SHPropConstants() {
	}

	
}
