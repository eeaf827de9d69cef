package valriza.string.encoding;

public class HexData {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** Two upper-case hex digits per byte */
	public static String byteArrayToHexString(byte[] dat) {
		char[] c = new char[dat.length * 2];
		for (int i = 0; i < dat.length; i++) {
			c[i * 2] = DIGITS[(dat[i] >> 4) & 0xf];
			c[i * 2 + 1] = DIGITS[dat[i] & 0xf];
		}
		return new String(c);
	}

	/** Either case; IllegalArgumentException on an odd length or a non-hex character */
	public static byte[] hexStringToByteArray(String hex) {
		if (hex.length() % 2 != 0) throw new IllegalArgumentException("Odd hex length " + hex.length());
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid hex at " + (i * 2));
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
