package valriza.string;

/**
 * Parser over a character sequence: each pop consumes characters from the front. Where a pop
 * takes a boolean, true returns the consumed text and false just skips it (returning null).
 */
public class CharStackJW {
	protected final char[] chars;
	protected int pos = 0;

	public CharStackJW(String s) {
		this(s.toCharArray());
	}

	public CharStackJW(char[] chars) {
		this.chars = chars;
	}

	public boolean isEmpty() {
		return pos >= chars.length;
	}

	/** next character without consuming it, or 0 when empty */
	public char peek() {
		return isEmpty() ? 0 : chars[pos];
	}

	/** StringIndexOutOfBoundsException when empty */
	public char pop() {
		if (isEmpty()) throw new StringIndexOutOfBoundsException("CharStack is empty");
		return chars[pos++];
	}

	private String take(int from, boolean keep) {
		return keep ? new String(chars, from, pos - from) : null;
	}

	public void popWhitespace() {
		while (!isEmpty() && Character.isWhitespace(chars[pos])) pos++;
	}

	/** characters up to the next whitespace */
	public String popText(boolean keep) {
		int from = pos;
		while (!isEmpty() && !Character.isWhitespace(chars[pos])) pos++;
		return take(from, keep);
	}

	/** rest of the line without its line ending, which is consumed */
	public String popLine(boolean keep) {
		int from = pos;
		while (!isEmpty() && chars[pos] != '\n' && chars[pos] != '\r') pos++;
		String s = take(from, keep);
		if (!isEmpty() && chars[pos] == '\r') pos++;
		if (!isEmpty() && chars[pos] == '\n') pos++;
		return s;
	}

	/** letters, digits, '_', '$' and '.' (class names, also IP addresses) */
	public String popJavaFullClassname(boolean keep) {
		int from = pos;
		while (!isEmpty() && (Character.isJavaIdentifierPart(chars[pos]) || chars[pos] == '.') && !Character.isIdentifierIgnorable(chars[pos])) pos++;
		return take(from, keep);
	}

	/** true when the next character starts a number (digit, or sign/point followed by a digit) */
	public boolean isNextNumber() {
		if (isEmpty()) return false;
		char c = chars[pos];
		if (Character.isDigit(c)) return true;
		return (c == '-' || c == '.') && pos + 1 < chars.length && Character.isDigit(chars[pos + 1]);
	}

	/** optional '-' then digits; NumberFormatException if there are none */
	public long popInteger() {
		int from = pos;
		if (!isEmpty() && chars[pos] == '-') pos++;
		while (!isEmpty() && Character.isDigit(chars[pos])) pos++;
		try {
			return Long.parseLong(new String(chars, from, pos - from));
		} catch (NumberFormatException x) {
			pos = from;
			throw x;
		}
	}

	/** optional '-', digits and one decimal point; NumberFormatException if there are no digits */
	public double popNumber() {
		int from = pos;
		if (!isEmpty() && chars[pos] == '-') pos++;
		boolean point = false;
		while (!isEmpty() && (Character.isDigit(chars[pos]) || (chars[pos] == '.' && !point))) {
			if (chars[pos] == '.') point = true;
			pos++;
		}
		try {
			return Double.parseDouble(new String(chars, from, pos - from));
		} catch (NumberFormatException x) {
			pos = from;
			throw x;
		}
	}

	/**
	 * Consumes through the first of the delimiters found. Returns the text before it when keep is
	 * set; when none is found the rest is consumed and null returned.
	 */
	public String popUntil(String[] delimiters, boolean keep) {
		int from = pos;
		for (int i = pos; i < chars.length; i++) {
			for (String d : delimiters) {
				if (matches(i, d)) {
					pos = i;
					String s = take(from, keep);
					pos = i + d.length();
					return s;
				}
			}
		}
		pos = chars.length;
		return null;
	}

	private boolean matches(int at, String d) {
		if (d.length() == 0 || at + d.length() > chars.length) return false;
		for (int j = 0; j < d.length(); j++) if (chars[at + j] != d.charAt(j)) return false;
		return true;
	}

	public String popUntil(String delimiter, boolean keep) {
		return popUntil(new String[] { delimiter }, keep);
	}

	public String popUntil(char delimiter, boolean keep) {
		return popUntil(String.valueOf(delimiter), keep);
	}

	/** skips through the delimiter */
	public String popUntil(String delimiter) {
		return popUntil(delimiter, false);
	}
}
