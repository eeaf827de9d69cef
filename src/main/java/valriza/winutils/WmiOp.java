package valriza.winutils;

import java.util.Arrays;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * WQL queries through the registered WMIProvider.
 */
public class WmiOp
{
	/**
	 * Null when the query fails or no provider can be had.
	 */
	public static WMIResults queryWMI(String query)
	{
		try
		{
			return WMIRegistry.getProvider().queryWMI(query);
		}
		catch (Throwable t)
		{
			System.out.println("[WmiOp] Query failed ("+query+"): "+t);
			return null;
		}
	}

	/**
	 * The rows of the query; empty when it fails.
	 */
	public static Stream<Properties> queryWMIProps(String query)
	{
		WMIResults results=queryWMI(query);
		if (results==null)
			return Stream.empty();
		return Arrays.stream(results.getProperties());
	}

	public static void queryAndProcessWMI(String query, Consumer<Properties> rowHandler)
	{
		queryWMIProps(query).forEach(rowHandler);
	}
}
