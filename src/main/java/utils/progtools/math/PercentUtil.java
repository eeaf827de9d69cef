/*
 * Computes numerator as a percentage of denominator, truncated toward zero to the given number of
 * decimal places.
 */
package utils.progtools.math;

public class PercentUtil {
    public static void main(String[] args) {
        System.out.println(percentOf(200, 51, 1));
        System.out.println(percentOf(10, 40, 0));
    }

    public static double percentOf(final Number numerator, final Number denominator, final int places) {
        double num = 100.0 * numerator.doubleValue() / denominator.doubleValue();
        int N = 1;
        for (int i = 0; i < places; i++) {
            N *= 10;
        }
        //Truncate to the given number of decimal places
        num *= N;
        // Example: 200 of 51 with one place gives 3921.56 here, which is cut to 3921 and then
        // becomes 392.1.
        num = (int) (num);
        num /= N;
        return num;
    }
}
