package valriza.string;

import java.text.Normalizer;

public class StringNormaliser {

	/**
	 * Keeps only letters and digits.
	 * @param keepAccents false strips accents (e.g. "é" becomes "e") before filtering
	 * @param keepCase false lower-cases the result
	 */
	public static String normaliseToCharsAndDigits(String s, boolean keepAccents, boolean keepCase) {
		if (s == null) return null;
		if (!keepAccents) s = Normalizer.normalize(s, Normalizer.Form.NFD);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c)) sb.append(keepCase ? c : Character.toLowerCase(c));
		}
		return sb.toString();
	}
}
