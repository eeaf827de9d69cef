package utils.progtools;

import java.text.DecimalFormat;

/**
 * Counts measured values into bands whose upper limits grow by a fixed factor from min; the last
 * band takes everything above. getReadout prints the band limits and the counts.
 */
public class HistogramTracker {

	protected final String basePrefix;
	protected final String valsName;
	/** upper limit of each band; the last band has none */
	protected final long[] limits;
	/** count of values measured in each band */
	public final long[] vals;
	protected final DecimalFormat df = new DecimalFormat("0.0");

	public HistogramTracker(String basePrefix, int steps, int min, double factor, String valsName) {
		this.basePrefix = basePrefix;
		this.valsName = valsName;
		limits = new long[steps];
		vals = new long[steps];
		double limit = min;
		for (int i = 0; i < steps; i++) {
			limits[i] = (long) limit;
			limit *= factor;
		}
	}

	/** Bands from min up to max in the given number of steps */
	public HistogramTracker(int steps, int min, long max) {
		this("", steps, min, Math.pow((double) max / min, 1.0 / Math.max(1, steps - 2)), "");
	}

	/** A subclass may skip a value, e.g. during warm-up */
	protected boolean disableMeasure(long value) {
		return false;
	}

	public void measured(long value) {
		if (disableMeasure(value)) return;
		int i = 0;
		while (i < limits.length - 1 && value > limits[i]) i++;
		synchronized (vals) {
			vals[i]++;
		}
	}

	public void clear() {
		synchronized (vals) {
			java.util.Arrays.fill(vals, 0);
		}
	}

	/** Appends the label of band idx, whose upper limit is limit */
	protected void processBand(int idx, int limit, StringBuilder sb) {
		if (idx == vals.length - 1) {
			sb.append(">>>");
			return;
		}
		StringBuilder s = new StringBuilder(String.valueOf(limit));
		while (s.length() < 3) s.insert(0, " ");
		sb.append(s).append("|");
	}

	/**
	 * One line of counts, preceded by a line of band labels when withBands; counts are shown as
	 * percentages of the total when asPercentages.
	 */
	public String getReadout(String prefix, boolean withBands, boolean asPercentages) {
		StringBuilder sb = new StringBuilder();
		String head = "[" + prefix + basePrefix + "] " + valsName;
		if (withBands) {
			sb.append(head).append(" bands  ");
			for (int i = 0; i < limits.length; i++) processBand(i, (int) limits[i], sb);
			sb.append("\n");
		}
		long[] counts;
		synchronized (vals) {
			counts = vals.clone();
		}
		long total = 0;
		for (long c : counts) total += c;
		sb.append(head).append(" counts ");
		for (long c : counts) {
			String s = asPercentages ? (total == 0 ? "0" : String.valueOf(Math.round(100.0 * c / total))) : String.valueOf(c);
			StringBuilder cell = new StringBuilder(s);
			while (cell.length() < 3) cell.insert(0, " ");
			sb.append(cell).append("|");
		}
		sb.append(" total ").append(total).append("\n");
		return sb.toString();
	}
}
