package dortanix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import valriza.stream.CFriendlyStreamUtils;

import utils.stream.StreamParameteriser;

/**
 * A parameterisation tool for native SH binaries.
 * It builds a marker-delimited 'unparameterised' block and a payload
 * of key/value strings to inject into it.
 */
public class SHParameteriser extends JWParameteriser {

	/**
	 * The result is start marker, then this many zero bytes, then end marker. For example, 8-byte
	 * markers with 100 bytes of space give 116 bytes.
	 */
	public byte [] getUnparameterisedBlock(int spaceNotIncludingMarkers) throws Exception {
		// Construct a marker and a completely empty byte block, i.e. NUL bytes.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// start marker
		bout.write(getStartMarker());
		// zero-filled space
		for (int i = 0; i < spaceNotIncludingMarkers; i++) bout.write(0);
		// end marker
		bout.write(getEndMarker());

		// return the null injection block
		return bout.toByteArray();
	}


    public StreamParameteriser newStreamParametiser (final Properties props) throws IOException {
		// Keys are turned into text with ""+. Only keys held directly are listed, not defaults,
		// and a value that is not a String comes out null.
		final Object [] keys = props.keySet().toArray();
		String names[] = new String[keys.length];
		String values[] = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			names[i] = ""+ keys[i];
			values[i] = props.getProperty(names[i]);
		}
		return newStreamParametiser(names, values);
    }

	/**
	 * Encode the parameter payload
	 */
	public byte [] getParameterisationPayload (final String names[], final String values[])
			throws IOException {
		// Layout is the pair count, then name and value strings in index order.
		if (names.length != values.length) throw new IOException("Names and values do not match (different sizes)");

		// Construct a block of parameters: a count followed by name/value string pairs
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		CFriendlyStreamUtils.INSTANCE.writeInt(bout, names.length);
		for (int i = 0; i < names.length; i++) {
			CFriendlyStreamUtils.INSTANCE.writeString (bout, names[i]);
			CFriendlyStreamUtils.INSTANCE.writeString (bout, values[i]);
		}
		// return the payload
		return bout.toByteArray();
	}

	public StreamParameteriser newStreamParametiser(final String names[], final String values[]) throws IOException {
		// Only the start marker is passed to locate the block.
		return new StreamParameteriser(this.getStartMarker(), getParameterisationPayload(names, values));
	}

    /**
     * Converts keys and values the same way as newStreamParametiser(Properties).
     */
    public byte [] getParameterisationPayload (final Properties props) throws IOException {
		final Object [] keys = props.keySet().toArray();
		String names[] = new String[keys.length];
		String values[] = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			names[i] = ""+ keys[i];
			values[i] = props.getProperty(names[i]);
		}
		return getParameterisationPayload(names, values);
    }
}
