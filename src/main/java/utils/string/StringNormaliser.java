/*
 * Adds one helper that calls the inherited normaliseToCharsAndDigits with both flags true.
 */
package utils.string;

public class StringNormaliser extends valriza.string.StringNormaliser {

    public static String safeWithoutNormalising(String s) {
        return normaliseToCharsAndDigits(s, true, true);
    }

}
