/*
 * Writes a text dump of every live thread's stack. Threads with identical stacks are grouped, so
 * each distinct trace is printed once with the names of all threads sharing it, ordered by the
 * thread count. An optional case-insensitive substring filters which traces appear. A deadlock
 * report from the ThreadMXBean is appended. The text is built in memory, then printed to stdout,
 * written to a file, or both. Any failure is printed and swallowed.
 */
package utils.progtools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import valriza.progtools.collections.MapOfLists;

import utils.progtools.counter.Counter;

public class StackDumper {
	

	public static void dumpCondensedCompleteThreadStacks() {
		dumpCondensedCompleteThreadStacks(null);
	}
	
	public static void dumpCondensedCompleteThreadStacks(File save) {
		dumpCondensedCompleteThreadStacks(save, null);
	}
	
	public static void dumpCondensedCompleteThreadStacks(File save, String match) {
		dumpCondensedCompleteThreadStacks(save, match, true);
	}
	
	public static void dumpCondensedCompleteThreadStacks(File save, String match, boolean printToStdout) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			PrintStream pout = new PrintStream(bout);
			
			// Thread.getAllStackTraces is reached through reflection; it maps each live thread to
			// its stack at that moment.
			Method method = Thread.class.getMethod("getAllStackTraces");
			@SuppressWarnings("unchecked")
			Map<Thread,StackTraceElement[]> map = (Map<Thread,StackTraceElement[]>) method.invoke(null);
			Thread[] threadKeys = map.keySet().toArray(new Thread[0]);
			

			pout.println("[AllThreadsTrace] Full Thread Trace Printout "+new Date());
			
			pout.println("[AllThreadsTrace] Total Threads: x" + threadKeys.length);
			
			MapOfLists<String, Thread> byTrace = new MapOfLists<String, Thread>(true);
			Counter<String> sorter = new Counter<>();
			for (Thread th : threadKeys) {
				StackTraceElement[] stack = map.get(th);
				
				StringBuilder stacks = new StringBuilder();
				for (int i=0;i<stack.length;i++) {
					StackTraceElement aStack = stack[i];
					stacks.append("\tat "+aStack+"\n");
				}
				
				String tstak = stacks.toString();
				// The key is the whole formatted stack text, so threads group only when every
				// frame matches.
				byTrace.add(tstak, th);
				
				// Adds one per thread, so each trace's value is its thread count, which
				// sortByValue orders the keys by.
				sorter.add(tstak, 1.0);
			}
			
			sorter.sortByValue(false);
			ArrayList<String> keylist = sorter.getSortedKeys();
			
			
			
			for (String tstak : keylist) {
				// Only the stack text is matched, not thread names, and case is ignored.
				if (match!=null && !tstak.toLowerCase().contains(match.toLowerCase())) continue;
				
				List<Thread> all = byTrace.get(tstak);
				
				pout.println();
				pout.println();
				pout.println("[AllThreadsTrace] "+all.size()+"x threads with trace:");
				pout.println(tstak);
				pout.println("   Thread Names:");
				
				
				all.sort(Comparator.comparing(Thread::getName));
				for (int k=0;k<all.size();k++) {
					Thread th=all.get(k);
					
					// Names go three per row: the first gets a three-space indent, and names 3, 6
					// and so on start a new indented row, so five threads print as rows of three
					// and two.
					if (k>0) pout.print(",");
					
					if (k==0) pout.print("   ");
					else if (k%3==0) {
						pout.println();
						pout.print("   ");
					}
					else pout.print(" ");
					pout.print(th.getName() + " ("+th.getState()+") [#" + th.getId() + (th.isDaemon() ? "/Daemon" : "")+"]");
				}
				pout.println();
			}
			
			
			try {
				// A failed deadlock report is printed but does not stop the dump from being
				// output.
				dumpDeadlockDetails(pout);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			
			pout.flush();
			String text = new String(bout.toString());
			if (printToStdout) System.out.println(text);
			if (save!=null) {
				// The file is overwritten with the same bytes that were printed.
				try (OutputStream fout = new BufferedOutputStream(new FileOutputStream(save))) {
					fout.write(bout.toByteArray());
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		
	}
	
	/**
	 * Prints nothing when findDeadlockedThreads returns null, which it does when no thread is
	 * deadlocked. For each deadlocked thread, it lists the awaited lock, that lock's owner, and
	 * the frames where the thread holds monitors.
	 */
	private static void dumpDeadlockDetails(PrintStream pout) {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        
        // Get all deadlocked threads (if any)
        long[] deadlockedThreadIds = threadMXBean.findDeadlockedThreads();
        
        if(deadlockedThreadIds != null && deadlockedThreadIds.length> 0) {
            pout.println();
            pout.println();
            pout.println("[DeadlockDetails]");
            pout.println();
            ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockedThreadIds, true, true);
            for (ThreadInfo info : threadInfos) {
                pout.println("\t" + info.getThreadName() + " (" + "BLOCKED) [#" + info.getThreadId() + "]:");
                pout.println("\t\twaiting for: " + info.getLockName());
                pout.println("\t\towned by: " + info.getLockOwnerName() + " [#" + info.getLockOwnerId()+"]");
                
                MonitorInfo[] lockedMonitors = info.getLockedMonitors();
                
                String last=null;
                for (MonitorInfo lockedMonitor : lockedMonitors) {
                	String newLine = lockedMonitor.getLockedStackFrame() + " (line " + lockedMonitor.getLockedStackDepth()+" in stack trace)";
                	// Consecutive identical location lines are printed once, e.g. one frame
                	// holding two monitors at the same depth.
                	if (last==null || !last.equals(newLine)) {
                		last=newLine;
                        pout.println("\t\tlocation: " + newLine);
                	}
                }
                pout.println();
            }
        }
	}
	
}
