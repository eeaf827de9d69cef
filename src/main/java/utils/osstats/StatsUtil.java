package utils.osstats;

import java.util.HashMap;

public class StatsUtil
{
	/**
	 * Splits each line at the first separator into a trimmed key and value, with surrounding
	 * double quotes removed, as in ioreg's "Key" = value or upower's key: value lines. Lines
	 * without the separator are skipped; a later duplicate key overwrites an earlier one.
	 */
	public static HashMap<String, String> parseIntoKeyValueMap(String output, String separator)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		if (output == null)
			return map;

		for (String line : output.split("\n"))
		{
			int index = line.indexOf(separator);
			if (index <= 0)
				continue;
			String key = unquote(line.substring(0, index).trim());
			String value = unquote(line.substring(index + separator.length()).trim());
			if (key.length() > 0)
				map.put(key, value);
		}
		return map;
	}

	private static String unquote(String s)
	{
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}
}
