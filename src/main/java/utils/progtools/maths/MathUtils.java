package utils.progtools.maths;

public class MathUtils {

	/** value limited to min..max */
	public static int bound(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
