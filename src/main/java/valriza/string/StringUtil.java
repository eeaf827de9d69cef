package valriza.string;

public class StringUtil {

	/** equals that treats two nulls as equal */
	public static boolean equalSafe(String a, String b) {
		if (a == null) return b == null;
		return a.equals(b);
	}

	/** Cuts s to at most maxLength characters, ending with the suffix when cut */
	public static String trim(String s, int maxLength, String suffix) {
		if (s == null || s.length() <= maxLength) return s;
		int keep = Math.max(0, maxLength - suffix.length());
		return s.substring(0, keep) + suffix;
	}
}
