package valriza.string.encoding;

/** Standard Base64 (RFC 4648, padded) through java.util.Base64 */
public class Base64 {
	public static final Base64 INSTANCE = new Base64();

	public String byteArrayToBase64(byte[] dat) {
		return java.util.Base64.getEncoder().encodeToString(dat);
	}

	public StringBuilder byteArrayToBase64SB(byte[] dat) {
		return new StringBuilder(byteArrayToBase64(dat));
	}

	/** Whitespace is ignored; IllegalArgumentException on invalid data */
	public byte[] base64ToByteArray(String s) {
		return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}
}
