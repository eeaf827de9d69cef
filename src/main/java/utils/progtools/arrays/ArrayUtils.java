package utils.progtools.arrays;

import java.util.Arrays;

public class ArrayUtils {

	@SafeVarargs
	public static <T> T[] concat(T[] first, T[]... rest) {
		int len = first.length;
		for (T[] a : rest) len += a.length;
		T[] out = Arrays.copyOf(first, len);
		int at = first.length;
		for (T[] a : rest) {
			System.arraycopy(a, 0, out, at, a.length);
			at += a.length;
		}
		return out;
	}

	public static byte[] subArray(byte[] data, int off, int len) {
		return Arrays.copyOfRange(data, off, off + len);
	}
}
