/*
 * For positive N, returns a uniform int from 0 to N-1.
 */
package utils.progtools;

public class QuickRandom {
	
	public static int nextPosInt(int N) {
		return (int)(N * Math.random());
	}
}
