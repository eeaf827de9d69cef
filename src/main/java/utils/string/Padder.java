/*
 * Pads strings to a fixed width with a fill char, at the end via pad or at the start via padStart;
 * longer strings are returned unchanged.
 */
package utils.string;

import java.util.Arrays;

public class Padder {

    public static String pad(String str, int len) {
        return pad(str, len, ' ');
    }

    public static String pad(String str, int len, char c) {
        return padInternal(str, len, str.length(), len, 0, c);
    }

    public static String padStart(String str, int len) {
        return padStart(str, len, ' ');
    }

    public static String padStart(String str, int len, char c) {
        // Fills the first len minus length slots and copies the text after them: padStart("7", 3)
        // gives "  7".
        return padInternal(str, len, 0, len - str.length(), len - str.length(), c);
    }

    private static String padInternal(String str, int len, int padStart, int padEnd, int stringStart, char c) {
        if (str.length() > len) {
            return str;
        }
        char[] tmp = new char[len];
        Arrays.fill(tmp, padStart, padEnd, c);
        System.arraycopy(str.toCharArray(), 0, tmp, stringStart, str.length());
        return new String(tmp);
    }

}
