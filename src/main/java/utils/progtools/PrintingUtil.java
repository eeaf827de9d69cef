/*
 * Holds shared number and date formatters; df0 rounds a double to a whole number with grouping,
 * e.g. 1234567.8 gives 1,234,568 under a locale using commas.
 */
package utils.progtools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PrintingUtil {
	static final Object df_LOCK = new Object();
	static final DecimalFormat df0 = new DecimalFormat("###,###,###,##0");
	static final DecimalFormat df1 = new DecimalFormat("###,###,###,##0.#");
	static final DecimalFormat df2 = new DecimalFormat("###,###,###,##0.##");
	
	static final SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
	static final SimpleDateFormat sdfYMDHM = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	static final SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	static final SimpleDateFormat sdfYMDHMSS = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	static final SimpleDateFormat sdfHMS = new SimpleDateFormat("HH-mm-ss");
	static final SimpleDateFormat sdfHMSS = new SimpleDateFormat("HH-mm-ss-SSS");
	
	
	public static String df0(double d) {
		// DecimalFormat is not thread-safe, so formatting is serialized on df_LOCK.
		synchronized (df_LOCK) {
			return df0.format(d);
		}
	}
}
