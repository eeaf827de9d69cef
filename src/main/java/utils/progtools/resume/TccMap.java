package utils.progtools.resume;

/**
 * Settings of the resume map; CentralDebugging raises how often its status is printed.
 */
public class TccMap {

	/** ms between status printouts */
	public static int TCC_MAP_STATUS_FREQUENCY = 60000;
}
