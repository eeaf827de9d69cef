/*
 * Holds shared SimpleDateFormat patterns for compact and dash-separated dates and timestamps, down
 * to milliseconds, and formats the current time with one of them.
 */
package utils.progtools.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {
	public static final SimpleDateFormat SPEC_YMD = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat SPEC_YMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final SimpleDateFormat SPEC_YMDHMSMS = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	public static final SimpleDateFormat SPEC_YMD_DASHES = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat SPEC_YMDHMS_DASHES = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	public static final SimpleDateFormat SPEC_YMDHMSMS_DASHES = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

	/**
	 * Returns the current date formatted with the given spec
	 */
	public static synchronized String getYmdNow(SimpleDateFormat spec) {
		// SimpleDateFormat is not thread-safe, so the method synchronizes on the DateTools class
		// and its callers never use a formatter at the same time.
		return spec.format(new Date());
	}

}
