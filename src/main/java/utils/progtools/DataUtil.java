package utils.progtools;

import valriza.progtools.DataUtilJW;

public class DataUtil extends DataUtilJW {

	public static int compare(long a, long b) {
		return Long.compare(a, b);
	}

	/**
	 * Bytes in a size such as "16318452 kB" or "465.8G" (units K, M, G, T, P in steps of 1024,
	 * with or without B/iB; no unit means bytes), or -1 when it can't be read.
	 */
	public static long parseCapacity(String s) {
		if (s == null) return -1;
		s = s.trim();
		int i = 0;
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == ',')) i++;
		double num;
		try {
			num = Double.parseDouble(s.substring(0, i).replace(',', '.'));
		} catch (NumberFormatException x) {
			return -1;
		}
		String unit = s.substring(i).trim().toUpperCase();
		if (unit.isEmpty() || unit.equals("B")) return (long) num;
		int power = "KMGTP".indexOf(unit.charAt(0));
		if (power < 0) return -1;
		return (long) (num * Math.pow(1024, power + 1));
	}
}
