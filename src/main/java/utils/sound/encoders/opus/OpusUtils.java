package utils.sound.encoders.opus;

public class OpusUtils {

	/**
	 * Reads length/2 little-endian 16-bit samples starting at offset; an odd trailing byte is
	 * ignored, and output must hold at least length/2 entries.
	 */
	public static void BytesToShorts(byte[] input, int offset, int length, short[] output) {
		for (int c = 0; c < length/2; c++) {
			short low = (short) (input[c * 2 + offset] & 0xff);         // mask to ignore sign
			short high = (short) (input[c * 2 + 1 + offset] << 8);  // no mask, high byte keeps its sign
			output[c] = (short) (low | high);
		}
	}

}
