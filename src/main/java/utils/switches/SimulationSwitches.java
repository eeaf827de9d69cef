/*
 * Holds mutable static flags, all false by default, and prints simulation errors to standard
 * output, adding the stack trace of the reporting call when SHOW_TRACES_IN_REPORTS is set.
 */
package utils.switches;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class SimulationSwitches {
	public static boolean SHOW_TRACES_IN_REPORTS=false;
	public static boolean FAKE_STATS=false;
	public static boolean REPORT_NON_FAKE_STATS=false; // for fake comparisons
	public static boolean REPORT_OS_COMMANDS=false; // show what gets run
	public static boolean CENTRALISE_CLEANUP_THREADS=false;
	
	public static void reportSimulationError(String msg) {
		if (SimulationSwitches.SHOW_TRACES_IN_REPORTS) {
			System.out.println(trace("[SIMULATION_ERROR] "+msg));
		} else {
			System.out.println("[SIMULATION_ERROR] "+msg);
		}
	}
	
	/**
	 * The Exception is never thrown; it only captures the current call stack, which
	 * printStackTrace renders into the in-memory buffer.
	 */
	private static String trace(String msg)
	{
		Exception t = new Exception(msg);
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		PrintStream ps=new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
}
