package utils.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil extends valriza.string.StringUtil {

	/**
	 * Replaces every match of regex; with literal set, regex and replacement are taken as plain
	 * text, so "@Name()" matches itself and '$' in the replacement stays.
	 */
	public static String replaceAllRegex(String s, String regex, String replacement, boolean literal) {
		if (literal) return Pattern.compile(regex, Pattern.LITERAL).matcher(s).replaceAll(Matcher.quoteReplacement(replacement));
		return s.replaceAll(regex, replacement);
	}

	public static String swapAllNoRegex(String s, String find, String replacement) {
		return s.replace(find, replacement);
	}

	/** "true", "yes", "on" or "1", ignoring case and surrounding space */
	public static boolean stringIsTrue(String s) {
		if (s == null) return false;
		s = s.trim().toLowerCase();
		return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
	}
}
