package valriza.progtools;

import java.util.Properties;
import java.util.TreeSet;

public class PropsPrintingUtil {
	/** Prints each property as "key = value" on its own line, sorted by key */
	public static void printPropertiesLined(Properties props) {
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			System.out.println("  " + key + " = " + props.getProperty(key));
		}
	}
}
