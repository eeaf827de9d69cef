package valriza.winutils;

import java.util.Properties;

/**
 * The rows of one WMI query, one Properties per object, keyed by property name.
 */
public class WMIResults
{
	private final Properties[] rows;

	public WMIResults(Properties[] rows)
	{
		this.rows=rows==null ? new Properties[0] : rows;
	}

	public boolean hasProperties()
	{
		return rows.length>0;
	}

	public Properties[] getProperties()
	{
		return rows;
	}
}
