package valriza.winutils;

import java.util.Properties;

public class WMIUtils
{
	/**
	 * The value of the first property of the first row, for queries that select one value;
	 * null when there is none.
	 */
	public static String getOnlyValue(WMIResults results)
	{
		if (results==null || !results.hasProperties())
			return null;
		Properties row=results.getProperties()[0];
		for (String name : row.stringPropertyNames())
			return row.getProperty(name);
		return null;
	}
}
