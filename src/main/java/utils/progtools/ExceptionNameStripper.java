package utils.progtools;

import java.util.regex.Pattern;

/**
 * Readable text for an exception: "java.net.SocketException: Connection reset" becomes
 * "SocketException: Connection reset", package names of exceptions inside the message included.
 */
public class ExceptionNameStripper {

	private static final Pattern QUALIFIED = Pattern.compile("\\b(?:[a-z_$][\\w$]*\\.)+([A-Z][\\w$]*(?:Exception|Error))");

	public static String toFriendly(Throwable t) {
		if (t == null) return "";
		return QUALIFIED.matcher(t.toString()).replaceAll("$1");
	}
}
