package utils.progtools;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes a heap dump (.hprof) through the HotSpot diagnostic bean; looked up by reflection.
 */
public class HeapDumper {

	/** Returns the name of the file written, which is fileName with ".hprof" added when missing */
	public static String dumpHeap(String fileName, boolean liveObjectsOnly) throws java.io.IOException {
		if (!fileName.endsWith(".hprof")) fileName += ".hprof";
		HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		System.out.println("[HeapDumper] Dumping heap to " + fileName);
		bean.dumpHeap(fileName, liveObjectsOnly);
		return fileName;
	}
}
