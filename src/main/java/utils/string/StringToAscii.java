package utils.string;

public class StringToAscii {

	/** One byte per character; characters outside ASCII become '?' */
	public static byte[] stringToAsciiBytes(CharSequence s) {
		byte[] out = new byte[s.length()];
		for (int i = 0; i < out.length; i++) {
			char c = s.charAt(i);
			out[i] = c < 128 ? (byte) c : (byte) '?';
		}
		return out;
	}
}
