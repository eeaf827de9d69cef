package dortanix;

import java.nio.charset.StandardCharsets;

/**
 * Base of the binary parameterisers: the markers that delimit the block a payload is injected into.
 */
public class JWParameteriser {

	private static final byte[] START_MARKER = "<<JWPARAM_BLOCK_START>>".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] END_MARKER = "<<JWPARAM_BLOCK_END>>".getBytes(StandardCharsets.US_ASCII);

	public byte[] getStartMarker() {
		return START_MARKER.clone();
	}

	public byte[] getEndMarker() {
		return END_MARKER.clone();
	}
}
