/*
 * Watches for a debug.txt properties file in a set of search directories and, each time it appears
 * or changes, switches on diagnostics. These include redirecting stdout and stderr into a log file
 * through a MultiPrinter, memory and thread tracking with heap and thread dumps, a sampling
 * profiler, stack dumps, and reflective setting of public static switch fields named after
 * property keys. loadDebugSettings starts a CheckThread on the shared ThreadManager, whose
 * repeating action() reloads the file and applies or undoes the redirection, and a daemon thread
 * that answers stackdump.txt drops. Subclasses plug in through createDebuggingUI,
 * initialiseCheckThreadHelpers and loadAdditionalDebugProperties. The static metrics methods
 * record timers and counters only while ALL_METRICS is set.
 */
package utils.centraldebugging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import valriza.files.ZipUtils;
import valriza.progtools.CheapTimingPrintStream;
import valriza.progtools.collections.MapOfLists;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.ostools.SystemInfo;
import utils.ostools.debug.ThreadCountPrinter;
import utils.progtools.StackDumper;
import utils.progtools.counter.Counter;
import utils.progtools.profiler.SamplingProfiler;
import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;
import utils.progtools.time.TimeHierarchy;
import utils.stream.FixedByteBuffer;
import utils.stream.MultiPrinter;

/**
 * Reads a debug.txt file and launches the central debugging services
 * listed therein.
 */
public class AbstractCentralDebugging {

    /**
     * Every instance searches the working directory; further directories come from
     * setOptionalDebugDir.
     */
    public AbstractCentralDebugging() {
        //the working directory is always searched for debug.txt
        debugTxtSearchDirectories.add(new File("."));
    }
    /**
     * Single scheduler shared by the check thread, memory and thread trackers, the profiler and
     * immediate re-checks, so all debugging work runs off the application's own threads.
     */
    private static final ThreadManager centralDebuggingThreadManager = new ThreadManager("CentralDebugging", 5, 10, TimeUnit.SECONDS);
    /**
     * Static, so the cheap-timing branch of the redirect setup is taken at most once per JVM;
     * later redirects use the other branch.
     */
    private static boolean cheapTimingStreamStdOut = false;
    
    /**
     * Guards timers, cumulates and writes to metrics, because the metric methods are static and
     * may be called from any thread.
     */
    private static final Object LOCK = new Object();
    /**
     * Maps "Counter: <name>" to the counter text captured by counterFinish.
     */
    private static HashMap<String, String> metrics = new HashMap<>();
    private static final TimeHierarchy timers = new TimeHierarchy();
    private static final HashMap<String, CentralDebuggingCounter> cumulates = new HashMap<>();
    
    /**
     * Stream that System.out and System.err are pointed at while redirected; set to null when
     * redirection is undone so the next redirect builds a fresh one.
     */
    protected MultiPrinter mp;
    /**
     * The System.out in place just before redirection, restored when logging is switched off.
     */
    private OutputStream legacyStdout;
    /**
     * File stream attached to mp as a pass-through; closed when redirection ends.
     */
    private PrintStream logRedirectionPrintStream;
    /**
     * Current log file; dumps are written beside it through getFileInSameDirAsLog. It is left as
     * is when redirection ends.
     */
    protected File logPath;
    
    /**
     * A TreeSet orders Files by pathname, so directories are searched in lexicographic path order,
     * not in the order they were added.
     */
    protected final TreeSet<File> debugTxtSearchDirectories = new TreeSet<>();
    
    /**
     * Does nothing while mp exists. The current System.out is added as a pass-through before being
     * replaced, so console output continues and mp never writes into itself.
     */
    protected void initMultiPrinter() {
        if (mp == null) {
            mp = new MultiPrinter();

            mp.addThroughStream(System.out);
            System.setOut(new PrintStream(mp));
            System.setErr(new PrintStream(mp));
        }
    }

    /**
     * Public static switches: CheckThread.action sets any public static field whose name matches a
     * debug.txt key, so these names also serve as property keys.
     */
    public static boolean DEBUGGING_ON = false;
    public static boolean PX_PREVENT_HEAP_DUMPS = false;
    public static boolean HEAP_AND_THREAD_DEBUGGING_ALWAYS = true;
    public static boolean VERBOSE_SOCKET_CLOSURES = false;
    public static boolean TEST_CONFIG_VERBOSE = false;
    public static String SHOW_TRACE_FOR_STDOUT_FLAG = null;  //used by fixedbytebuffer to trigger stacktrace when flag line printed
    /**
     * Profiler run length in seconds; 0 means no profiler is started.
     */
    public static int SAMPLING_PROFILER = 0;
    public static int COMMS_BREAKDOWN = 0;
    public static String COMMS_BREAKDOWN_FILE = "";
    public static boolean SILENT = false;
    public static boolean ALL_METRICS = false;

    /**
     * Runs after each debug.txt reload, once the reflective field setting is done. It only acts
     * when SHOW_TRACE_FOR_STDOUT_FLAG is set, and needs FixedByteBuffer already injected into
     * stdout. Otherwise it prints a warning. Exceptions are printed, not thrown.
     */
    public void applyDebugSettings() {
        if (SHOW_TRACE_FOR_STDOUT_FLAG != null) {
            try {
                if (FixedByteBuffer.isInjected()) {
                    FixedByteBuffer.setStacktraceTrigger(SHOW_TRACE_FOR_STDOUT_FLAG);
                } else {
                    System.out.println("WARNING: unable to apply SHOW_TRACE_FOR_STDOUT_FLAG because FixedByteBuffer is not injected");
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
    
    /**
     * Serialises creation of the check and stackdump threads, so concurrent loadDebugSettings
     * calls start at most one CheckThread.
     */
    private static final Object fcheck_LOCK = new Object();
    private static CheckThread pct, ct;
    private static StackdumpNoStdoutThread st;

    /**
     * Add a directory that is allowed to have debug.txt files dropped into it for loading.
     */
    public void setOptionalDebugDir(File dir) {
        // Locked on the set itself because the check thread iterates it from the scheduler thread;
        // a directory equal by path is not added twice.
        synchronized (debugTxtSearchDirectories) {
            if (!debugTxtSearchDirectories.contains(dir)) {
                debugTxtSearchDirectories.add(dir);
            }
        }
    }
    
    /**
     * Over-ride as and when adding new centralised debugging switches to main
     * properties file based reading methods.
     */
    public void loadCentralisedSwitchesFromProperties(Properties props) {
    }

    /**
     * Launches the debug threads according to the contents of the debug.txt
     * file in the search directories. This should be called as early as possible from
     * application launch. Re-checks periodically for a new debug.txt.
     */
    public void loadDebugSettings(String whoami, boolean checkForUIDeadlock) {
        // Makes JDK sorts use the legacy merge sort, which does not throw on inconsistent
        // comparators. The JDK reads the flag only once, so it takes effect only if set before the
        // first sort.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        
        CdbgLauncher.loadListener(this);
        
        // Creation happens on the scheduler thread, so this method returns before the CheckThread
        // exists. Once ct is set, later calls do nothing, and the first call's whoami and
        // checkForUIDeadlock stay in force.
        centralDebuggingThreadManager.runImmediately(()->{
            synchronized (fcheck_LOCK) {
                if (ct == null) {
                    if (pct != null) {
                        pct.die();
                    }
                    ct = new CheckThread(checkForUIDeadlock, whoami);
                    st = new StackdumpNoStdoutThread();
                }
            }
        });
    }

    /**
     * Repeats a condensed dump of all thread stacks to stdout with period dumpMS; the constructor
     * starts it, so creating one is enough.
     */
    static class ThreadTracker extends KillableRepeatAction {

        public ThreadTracker(long dumpMS) {
            super(dumpMS, centralDebuggingThreadManager);
            start();
        }

        @Override
        public void action() {
            dumpCondensedCompleteThreadStacks(null);
        }
    }

    /**
     * Groups live threads by identical stack text so that, for example, 40 pool threads parked at
     * the same spot print as one "40x threads with trace:" block. Groups are printed in the order
     * sortByValue(false) gives to the per-trace counts. The text is always printed to System.out,
     * so it also reaches the log while redirected, and is written to save when that is non-null.
     * Any Throwable is printed and null returned.
     */
    public static String dumpCondensedCompleteThreadStacks(File save) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintStream pout = new PrintStream(bout);

            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

            Set<Thread> keys = map.keySet();
            pout.println("[AllThreadsTrace] Full Thread Trace Printout " + new Date());
            pout.println("[AllThreadsTrace] Total Threads: x" + keys.size());

            MapOfLists<String, Thread> byTrace = new MapOfLists<>(true);

            Counter<String> sorter = new Counter<>();
            for (Thread th : keys) {
                StackTraceElement[] stack = map.get(th);
                // The trace text itself is the grouping key, so two threads group together only if
                // every frame matches exactly.
                StringBuilder stacks = new StringBuilder();
                for (StackTraceElement stackTraceElement : stack) {
                    stacks.append("\tat ").append(stackTraceElement).append("\n");
                }
                String tstak = stacks.toString();
                byTrace.add(tstak, th);
                sorter.add(tstak, 1.0);
            }
            sorter.sortByValue(false);
            ArrayList<String> keylist = sorter.getSortedKeys();
            for (String key : keylist) {
                List<Thread> all = byTrace.get(key);
                pout.println();
                pout.println("[AllThreadsTrace] " + all.size() + "x threads with trace:");
                pout.println(key);
                pout.println("   Thread Names:");
                // Prints three names per line: k == 0 opens the first line and k = 3, 6, … start
                // new ones. With five threads this gives "   a,b,c," then "   d,e,", each name
                // followed by a comma.
                for (int k = 0; k < all.size(); k++) {
                    Thread th = all.get(k);
                    if (k == 0) {
                        pout.print("   ");
                    } else if ((k % 3) == 0) {
                        pout.println();
                        pout.print("   ");
                    }
                    pout.print(th.getName() + " (" + th.getState() + "),");
                }
                pout.println();
            }
            pout.flush();
            String text = bout.toString();
            System.out.println(text);
            if (save != null) {
                FileUtil.writeFile(save, bout.toByteArray());
            }
            return text;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Not a Thread: it schedules the profiler start on the shared manager, then a stop after the
     * given seconds. The stop writes the results to a timestamped file in the working directory.
     */
    static class SamplingProfilerThread {

        final int seconds;
        SamplingProfiler profiler;

        public SamplingProfilerThread(int secs) {
            seconds = secs;
            centralDebuggingThreadManager.runImmediately(this::initProf);
        }

        private void initProf() {
            profiler = new SamplingProfiler();
            profiler.startSampling(50);

            // The stop is scheduled from inside initProf, so the measured window starts once the
            // profiler is actually sampling.
            centralDebuggingThreadManager.runAfterSecondsDelay(this::stopProf, seconds);
        }

        private void stopProf() {
            profiler.stopSampling();
            profiler.dump(1.0);
            try {
                File file = new File("sampling_profiler_" + System.currentTimeMillis() + ".txt");
                System.out.println("[SamplingProfiler] Writing profiler results to " + file.getCanonicalPath());
                FileUtil.writeFileAsStringISO88591(file, profiler.dumpToString(1.0));
            } catch (IOException xx) {
                System.out.println("[SamplingProfiler] Unable to write profiler results: " + xx);
                xx.printStackTrace();
            }
        }

    }
    
    /**
     * Main report period: 60 s in production mode, 5 s in debug mode.
     */
    private static long baseDelaySecs(boolean productionTracking) {
        return productionTracking ? 60 : 5;
    }
    
    /**
     * Polling period for the stats refresh and dump checks: 1000 ms in production, 500 ms in debug
     * mode.
     */
    private static long smallDelayMillis(boolean productionTracking) {
        return productionTracking ? 1000 : 500;
    }
    
    /**
     * Runs three schedules on the shared manager: action() prints the periodic report at the base
     * delay, while updateBaseStats and a dumper run at the small delay. The dumper is
     * productionDumping or regularDumping, depending on mode. The report and dumpers read the
     * figures that updateBaseStats last wrote, so before its first run usedPercentage is 0 and
     * nothing is dumped.
     */
    class MemTracker extends KillableRepeatAction {

        final boolean SIMULATE_LEAK = false;
        boolean productionDumped = false;
        /**
         * Thread-count trigger. It starts at 2500 and rises by 250 before each dump, so a count of
         * 2600 writes ShThreadDump-2750.txt and the next dump needs more than 2750 threads.
         */
        int nextThreadDump = 2500;
        /**
         * Highest used-memory percentage seen at report time; action() tags the report line
         * whenever it rises.
         */
        double peakUsedPc = 0;

        DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
        DecimalFormat df2 = new DecimalFormat("###,###,###,###,##0.0");
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        Runtime rt = Runtime.getRuntime();
        ArrayList<byte[]> leak = new ArrayList<>();
        
        /**
         * Index of the next entry in thresholds for regularDumping; once it reaches
         * thresholds.length, no further heap dumps happen.
         */
        int step = 0;
        /**
         * Each threshold dumps once, in order, one per dumper tick. If usage jumps to 92%, the
         * next three ticks dump at 50, 80 and 90.
         */
        int[] thresholds = new int[]{50, 80, 90, 95, 98};
        
        double totalMem;
        double freeMem;
        double maxMem;
        double usedMem;
        double usedPercentage;
        double threadCount;
        
        ScheduledFuture<?> metricUpdater;
        ScheduledFuture<?> dumper;
        
        /**
         * The small-delay tasks are scheduled before start(), so figures are being refreshed as
         * the main report begins.
         */
        public MemTracker(boolean productionTracking) {
            super(baseDelaySecs(productionTracking), TimeUnit.SECONDS, centralDebuggingThreadManager);
            
            createSmallDelayThreads(productionTracking);
            
            start();
        }
        
        private void createSmallDelayThreads(boolean productionTracking) {
            long smallDelay = smallDelayMillis(productionTracking);
            metricUpdater = centralDebuggingThreadManager.runRepeatedly(this::updateBaseStats, smallDelay, TimeUnit.MILLISECONDS);
            // Production mode dumps the heap at most once above 90%; debug mode walks the
            // percentage thresholds.
            dumper = centralDebuggingThreadManager.runRepeatedly(productionTracking ? this::productionDumping : this::regularDumping, smallDelay, TimeUnit.MILLISECONDS);
        }
        
        private void cancelSmallDelayThreads() {
            // cancel(false) lets a tick already running finish instead of interrupting it.
            metricUpdater.cancel(false);
            dumper.cancel(false);
        }
        
        /**
         * Used when PRINT_MEMORY_USAGE turns on after a production tracker exists. It changes the
         * report period and swaps the dumper for regularDumping, keeping the peak and thread-dump
         * state.
         */
        public void reschedule(boolean productionTracking) {
            reschedule(baseDelaySecs(productionTracking), centralDebuggingThreadManager);
            cancelSmallDelayThreads();
            createSmallDelayThreads(productionTracking);
        }
        
        /**
         * When the repeating report dies, the small-delay tasks are cancelled too; they are
         * separate schedules and would otherwise keep running on the manager.
         */
        @Override
        protected void pastDeathAction() {
            super.pastDeathAction();
            cancelSmallDelayThreads();
        }
        
        private void printBaseStats() {
            System.out.println("[MemoryTracking2] Threads = " + (int) threadCount + ", Used Memory = " + df.format(usedMem) + " (" + df2.format(usedPercentage) + "% of " + df.format(maxMem) + ")");
        }
        
        private void updateBaseStats() {
            totalMem = rt.totalMemory();
            freeMem = rt.freeMemory();
            maxMem = rt.maxMemory();
            usedMem = totalMem - freeMem;
            // Percentage of the maximum heap, not of the currently committed heap; 512 MB used of
            // a 2048 MB maximum gives 25.0.
            usedPercentage = 100d / maxMem * usedMem;
            threadCount = bean.getThreadCount();
            
            if (threadCount > nextThreadDump) {
                nextThreadDump += 250;
                printBaseStats();
                System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached production thread threshold, will dump threads now, please send this log file to ExampleSoft Support");
                // The file name uses the already-raised threshold, and the file is written beside
                // the log, or in the working directory when not redirected.
                File dump = getFileInSameDirAsLog("ShThreadDump-" + nextThreadDump + ".txt");
                dumpCondensedCompleteThreadStacks(dump);
                try {
                    ZipUtils.zipSingleFile(dump, true);
                } catch (IOException e) {
                }
            }
        }
        
        @Override
        public void action() {
            try {
                String peak = "";
                if (usedPercentage > peakUsedPc) {
                    peakUsedPc = usedPercentage;
                    peak = " (^NewPeak " + df2.format(peakUsedPc) + ")";
                }
                
                StringBuilder sb = new StringBuilder();
                Counter<Integer> socks;
                // The counter is swapped under the lock, so sockets recorded while this report
                // formats go into the fresh counter. Each report therefore covers only the sockets
                // opened since the previous one.
                synchronized (socketsOpened_LOCK) {
                    socks = socketsOpened;
                    socketsOpened = new Counter<>();
                }
                socks.sortByKey(true);
                ArrayList<Integer> keys = socks.getSortedKeys();
                for (Integer port : keys) {
                    int count = socks.get(port).intValue();
                    // Each port appears as "<count>x<port>,", for example "3x8080,1x9000,".
                    sb.append(count).append("x").append(port).append(",");
                }
                if (keys.size() == 0) {
                    sb.append("no activity,");
                }
                System.out.println("[MemoryTracking2] Threads = " + (int) threadCount + ", New Sockets = " + sb + " Used Memory = " + df.format(usedMem) + " (" + df2.format(usedPercentage) + "% of " + df.format(maxMem) + ")" + peak);
                
            } catch (Exception xx) {
            }
        }
        
        private void productionDumping() {
            // A production heap dump needs more than 90% use, must not have happened before on
            // this tracker, and is skipped on Linux or when PX_PREVENT_HEAP_DUMPS is set.
            boolean allowedToHeapDump = !PX_PREVENT_HEAP_DUMPS && !OS.isLinux();
            
            if (usedPercentage > 90 && !productionDumped && allowedToHeapDump) {
                productionDumped = true;
                printBaseStats();
                dumpHeap();
            }
        }
        
        private void regularDumping() {
            if (step < thresholds.length) {
                int currentThreshold = thresholds[step];
                
                if (usedPercentage > currentThreshold) {
                    System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached memory threshold " + currentThreshold + "%, will dump heap now");
                    dumpHeap(currentThreshold);
                    step++;
                }
            }
        }
        
        private void dumpHeap() {
            dumpHeap(0);
        }
        
        /**
         * A percentage of 0 marks a production dump, so files are named ShHeapDump-PP rather than,
         * for example, ShHeapDump-90. HeapDumper is loaded by name and its static dumpHeap(String,
         * boolean) is invoked, returning the written file name. Any failure, including the class
         * being absent, is caught and printed.
         */
        private void dumpHeap(int percentage) {
            String heapPrefix = "ShHeapDump-";
            if (percentage == 0) {
                heapPrefix += "PP";
            } else {
                heapPrefix += percentage;
            }
            try {
                System.out.println("[MemoryTracking] Dumping heap to file [" + heapPrefix + "] now");
                String heapName = (String) Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", String.class, boolean.class)
                        .invoke(null, getFileInSameDirAsLog(heapPrefix).getAbsolutePath(), true);
                
                File zip = new File(heapName + ".zip");
                // An old zip of the same name is deleted first, so the new archive is not mixed
                // with an earlier one.
                if (zip.exists()) {
                    zip.delete();
                }
                ZipUtils.zipSingleFile(new File(heapName), true);
                
            } catch (Throwable t) {
                System.out.println("[MemoryTracking] Unable to dump heap " + heapPrefix + ": " + t);
                t.printStackTrace();
            }
        }
        
    }
    
    /**
     * Per-port counts of newly opened sockets; MemTracker replaces the counter with an empty one
     * at each report.
     */
    private static final Object socketsOpened_LOCK = new Object();
    private static Counter<Integer> socketsOpened = new Counter<>();
    
    /**
     * Requires ct, which loadDebugSettings creates asynchronously. The flag lets the
     * LAUNCH_DEBUGGER check pass without the property, and clearing lastMod makes the next check
     * reapply debug.txt even if unchanged. If no debug.txt exists yet, an empty one is created in
     * the first search directory that allows it.
     */
    public void launchDebuggingUI() {
        ct.launchDebuggerUI = true;
        ct.tryNow();
        ct.lastMod = 0;//set it to reload
        
        File debug = getDebugTxtFile();//just check it
        if (debug == null) {
            synchronized (debugTxtSearchDirectories) {
                for (File parent : debugTxtSearchDirectories) {
                    File target = new File(parent, "debug.txt");
                    System.out.println("[CentralDebugging] Trying to create debug file " + target.getAbsolutePath() + " for debugger launch");
                    try {
                        // createNewFile returns false when the file already exists or cannot be
                        // made, and the loop then tries the next directory.
                        boolean created = target.createNewFile();
                        if (created) {
                            break;
                        }
                        System.out.println("[CentralDebugging] Unable to create debug file for debugger launch");
                    } catch (IOException x) {
                        System.out.println("[CentralDebugging] Failed to create debug file for debugger launch " + x);
                    }
                }
            }
        }
    }
    
    File getDebugTxtFile() {
        return getFileInSearchDirectories("debug.txt");
    }
    
    /**
     * Returns the first match in the set's path order, or null when no search directory holds the
     * name.
     */
    File getFileInSearchDirectories(String name) {
        synchronized (debugTxtSearchDirectories) {
            for (File possibleParent : debugTxtSearchDirectories) {
                File child = new File(possibleParent, name);
                if (child.exists()) {
                    return child;
                }
            }
        }
        return null;
    }
    
    /**
     * Every 10 s, looks for stackdump.txt beside the log, or in the working directory when there
     * is none, and writes a timestamped condensed dump next to it. It is a daemon thread, so it
     * never keeps the JVM alive.
     */
    class StackdumpNoStdoutThread extends Thread {
        
        public StackdumpNoStdoutThread() {
            super("StackdumpNoStdoutThread");
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(10000);
                } catch (Exception xx) {
                }
                File stackdump = getFileInSameDirAsLog("stackdump.txt");
                if (stackdump.exists()) {
                    try {
                        File target = new File(stackdump.getParentFile(), "stackdump_" + System.currentTimeMillis() + ".log");
                        StackDumper.dumpCondensedCompleteThreadStacks(target, null, false);
                    } finally {
                        // Deleting in finally means each dropped trigger file causes exactly one
                        // dump attempt.
                        FileUtil.robustDelete(stackdump);
                    }
                }

            }
        }
    }
    
    class CheckThread extends KillableRepeatAction {
        
        String whoami;
        /**
         * Modification time of the last debug.txt applied; 0 forces the next check to reapply it.
         */
        long lastMod = 0;
        boolean redirectedStreams = false;
        boolean launchedDebugger = false;
        boolean storeAllLogs = false;
        boolean cheapTiming = false;
        /**
         * Defaults to true, so the log redirect starts only when debug.txt sets DISABLE_LOGGING to
         * a value isOn rejects, for example "off".
         */
        boolean disableLogging = true;
        MemTracker memt;
        ThreadTracker tht;
        boolean launchDebuggerUI = false;
        
        /**
         * The subclass hook runs and all fields are set before start(), so action() never sees a
         * half-built check thread. The production memory tracker starts only when
         * HEAP_AND_THREAD_DEBUGGING_ALWAYS is set.
         */
        public CheckThread(boolean checkForUIDeadlock, String whoami) {
            super(1, 3, TimeUnit.SECONDS, centralDebuggingThreadManager);
            this.whoami = whoami;
            
            initialiseCheckThreadHelpers(checkForUIDeadlock);

            if (!SILENT) {
                System.out.println("[CentralDebugging] CentralDebugging check thread started");
            }
            try {
                if (!SILENT) {
                    System.out.println(SystemInfo.getFullInfo());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (HEAP_AND_THREAD_DEBUGGING_ALWAYS) {
                System.out.println("[CentralDebugging] Production ongoing memory tracking ON");
                memt = new MemTracker(true);
            } else {
                System.out.println("[CentralDebugging] Production ongoing memory tracking OFF");
            }
            synchronized (debugTxtSearchDirectories) {
                for (File checkDir : debugTxtSearchDirectories) {
                    try {
                        System.out.println("[CentralDebugging] Checking (" + checkDir.getCanonicalPath() + ")");
                    } catch (Throwable t) {
                        System.out.println("[CentralDebugging] Checking (" + checkDir.getAbsolutePath() + ")");
                    }
                }
            }
            start();
        }
        
        /**
         * Runs a check on the scheduler thread at once; action() is synchronized, so it never
         * overlaps the repeating run.
         */
        public void tryNow() {
            centralDebuggingThreadManager.runImmediately(this::action);
        }
        
        /**
         * Each run has two parts: reload debug.txt when its timestamp differs from lastMod, then
         * apply or undo the output redirection according to the current flags and whether the file
         * exists.
         */
        @Override
        public synchronized void action() {
            
            File debugTxtFile = getDebugTxtFile();

            boolean debugTxtExists = (debugTxtFile != null && debugTxtFile.exists());

            try {
                if (debugTxtExists && debugTxtFile.lastModified() != lastMod) {
                    
                    System.out.println("[CentralDebugging] Applying debug.txt file: " + debugTxtFile.getAbsolutePath());
                    
                    // lastMod is recorded before loading, so an unreadable file is not retried
                    // every tick until it is modified again.
                    lastMod = debugTxtFile.lastModified();
                    Properties props = new Properties();
                    try (InputStream fin = new BufferedInputStream(new FileInputStream(debugTxtFile))) {
                        props.load(fin);
                    }
                    
                    System.out.println("[CentralDebugging] Applying properties");
                    ArrayList<String> list = new ArrayList<>();
                    Set<Object> objects = props.keySet();
                    for (Object o : objects) {
                        if (o instanceof String) {
                            list.add((String) o);
                        }
                    }
                    // Keys are logged in sorted order so successive reloads are easy to compare;
                    // non-String keys are skipped.
                    Collections.sort(list);
                    for (String key : list) {
                        System.out.println("[CentralDebugging] (property) " + key + "='" + props.getProperty(key) + "'");
                    }
                    
                    // Each reload resets ALL_LOGS, CHEAP_TIMING_TO_STDOUT and DISABLE_LOGGING to
                    // their defaults when the key is absent, so deleting a line reverts that
                    // setting.
                    String storeAllLogsProperty = props.getProperty("ALL_LOGS");
                    if (storeAllLogsProperty != null) {
                        storeAllLogs = isOn(storeAllLogsProperty);
                    } else {
                        storeAllLogs = false;
                    }
                    
                    String processHealth = props.getProperty("PROCESS_HEALTH");
                    String monitorThreads = props.getProperty("PX_MONITOR_SOCKETS");
                    boolean doIt = false;
                    if (monitorThreads != null) {
                        doIt = isOn(monitorThreads);
                    }
                    // PROCESS_HEALTH, when present, overrides PX_MONITOR_SOCKETS: with
                    // PX_MONITOR_SOCKETS=on and PROCESS_HEALTH=off, thread counting is killed.
                    if (processHealth != null) {
                        doIt = isOn(processHealth);
                    }
                    if (doIt) {
                        ThreadCountPrinter.countThreads(10000, centralDebuggingThreadManager);
                    } else {
                        ThreadCountPrinter.kill();
                    }
                    String cheapTimingProp = props.getProperty("CHEAP_TIMING_TO_STDOUT");
                    if (cheapTimingProp != null) {
                        cheapTiming = isOn(cheapTimingProp);
                    } else {
                        cheapTiming = false;
                    }
                    
                    String loggingProp = props.getProperty("DISABLE_LOGGING");
                    if (loggingProp != null) {
                        disableLogging = isOn(loggingProp);
                    } else {
                        disableLogging = true;
                    }
                    
                    String launchdebugger = props.getProperty("LAUNCH_DEBUGGER");
                    // The debugger is launched at most once per check thread, triggered either by
                    // launchDebuggingUI or by LAUNCH_DEBUGGER being on.
                    if (((launchDebuggerUI || launchdebugger != null) && (launchDebuggerUI || isOn(launchdebugger))) && !launchedDebugger) {
                        
                        launchedDebugger = true;
                        
                        // UI creation runs on its own thread so the check is not blocked; the 2 s
                        // pause applies only when the launch comes from the file.
                        new Thread(() -> {
                            if (!launchDebuggerUI) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            createDebuggingUI(debugTxtFile, whoami);
                            
                        }).start();
                    }
                    
                    String debugcpu = props.getProperty("SAMPLING_PROFILER");
                    // The value is a run length in seconds. Every reload with a positive value
                    // starts a new profiler, even when only other keys changed.
                    if (debugcpu != null) {
                        try {
                            SAMPLING_PROFILER = Integer.parseInt(debugcpu.trim());
                            if (SAMPLING_PROFILER > 0) {
                                System.out.println("[SamplingProfiler] Starting sampling profiler at " + System.currentTimeMillis() + ", will run for " + SAMPLING_PROFILER + " secs");
                                new SamplingProfilerThread(SAMPLING_PROFILER);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    String debugmem = props.getProperty("PRINT_MEMORY_USAGE");
                    // Upgrades an existing production tracker to debug mode, or starts a
                    // debug-mode tracker when none exists.
                    if (debugmem != null && isOn(debugmem)) {
                        try {
                            if (memt == null) {
                                System.out.println("[CentralDebugging] Launching ongoing debug memory tracking, will dump heap on breaches (file: ShHeapDump)");
                                memt = new MemTracker(false);
                            } else {
                                memt.reschedule(false);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    String debugthread = props.getProperty("PRINT_THREAD_USAGE");
                    if (debugthread != null) {
                        try {
                            // The value is seconds, so "30" gives 30000 ms; an unparsable value
                            // keeps the 120000 ms default and prints the parse error.
                            long dumpEveryMS = 120000;
                            try {
                                dumpEveryMS = Integer.parseInt(debugthread) * 1000L;
                            } catch (NumberFormatException xx) {
                                xx.printStackTrace();
                            }

                            if (tht == null) {
                                System.out.println("[CentralDebugging] Launching ongoing thread tracking");
                                tht = new ThreadTracker(dumpEveryMS);
                            } else {
                                tht.reschedule(dumpEveryMS, TimeUnit.MILLISECONDS, centralDebuggingThreadManager);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    String dump = props.getProperty("STACKDUMP");
                    if (dump != null && AbstractCentralDebugging.isOn(dump)) {
                        // The dump lands beside debug.txt, named with whoami and the time;
                        // touching the file with STACKDUMP on triggers another dump.
                        File parent = debugTxtFile.getCanonicalFile().getParentFile();
                        File output = new File(parent, "stackdump_" + whoami + "_" + System.currentTimeMillis() + ".txt");
                        try {
                            System.out.println("[CentralDebugging]  --- BEGIN CONDENSED STACKDUMP ---");
                            dumpCondensedCompleteThreadStacks(output);
                            System.out.println("[CentralDebugging]  --- END CONDENSED STACKDUMP ---");
                            System.out.println("[CentralDebugging] Captured stackdump to " + output);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    //set matching public static fields from the properties
                    Field[] fields = AbstractCentralDebugging.this.getClass().getFields();
                    // String fields take the raw text; other fields try an int, then a double,
                    // then isOn. So SAMPLING_PROFILER=30 sets 30 and SILENT=yes sets TRUE. A value
                    // whose parsed type does not fit the field, such as SILENT=1, makes set throw,
                    // and that is logged and skipped.
                    for (Field field : fields) {
                        try {
                            String name = field.getName();
                            
                            String value = props.getProperty(name);
                            
                            if (value != null) {
                                if (field.getType() == String.class) {
                                    System.out.println("[CentralDebugging]  setting " + name + " to string " + value);
                                    field.set(null, value);
                                } else {
                                    try {
                                        int N = Integer.parseInt(value);
                                        System.out.println("[CentralDebugging]  setting " + name + " to integer " + N);
                                        field.set(null, N);
                                    } catch (NumberFormatException x) {
                                        
                                        try {
                                            double D = Double.parseDouble(value);
                                            field.set(null, D);
                                            System.out.println("[CentralDebugging]  setting " + name + " to double " + D);
                                        } catch (NumberFormatException xx) {
                                            if (isOn(value)) {
                                                System.out.println("[CentralDebugging]  setting " + name + " ON");
                                                field.set(null, Boolean.TRUE);
                                            } else {
                                                System.out.println("[CentralDebugging]  setting " + name + " OFF");
                                                field.set(null, Boolean.FALSE);
                                            }
                                        }
                                        
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            System.out.println("[CentralDebugging] Failed to set value of  " + field + " due to the following reason: " + ignored.getMessage());
                        }
                    }
                    
                    //Allows to set extra properties.
                    loadAdditionalDebugProperties(props);
                    
                    // Runs after the reflective loop, so a SHOW_TRACE_FOR_STDOUT_FLAG given in
                    // this file is already in place.
                    applyDebugSettings();

                }

                //Apply the output redirection
                if (redirectedStreams) {
                    // Redirection is undone when debug.txt disappears or logging is disabled:
                    // stdout and stderr go back to legacyStdout and the log stream is closed.
                    if (!debugTxtExists || disableLogging) {
                        System.setOut(new PrintStream(legacyStdout));
                        System.setErr(new PrintStream(legacyStdout));
                        mp = null;//will recreate later
                        FileUtil.robustClose(logRedirectionPrintStream);
                        redirectedStreams = false;
                        DEBUGGING_ON = false;
                    }
                } else {
                    try {
                        // Redirection starts only while debug.txt exists and DISABLE_LOGGING is
                        // off.
                        if (debugTxtFile != null && debugTxtFile.exists() && !disableLogging) {
                            redirectedStreams = true;
                            DEBUGGING_ON = true;

                            if (storeAllLogs) {
                                // With ALL_LOGS on, every redirect gets a new timestamped file
                                // with no write probe.
                                logPath = new File(debugTxtFile.getParentFile(), "debug_" + whoami + "_" + System.currentTimeMillis() + ".log");
                            } else {
                                String path = (new File(debugTxtFile.getParentFile(), "debug_" + whoami + "_" + System.currentTimeMillis())).getAbsolutePath();
                                String newPath = path + ".log";
                                int count = 1;
                                // Probes path.log, then path_1.log up to path_99.log; if path.log
                                // and path_1.log cannot be written, path_2.log is used.
                                while (!canWrite(newPath) && count < 100) {
                                    newPath = path + "_" + (count) + ".log";
                                    count++;
                                }
                                // When all 100 candidates fail, the fallback name is built from
                                // the same base path with a timestamp suffix.
                                if (count == 100 && !canWrite(newPath)) {
                                    newPath = path + "_" + System.currentTimeMillis() + ".log";
                                }
                                
                                logPath = new File(newPath);
                            }
                            if (!SILENT) {
                                System.out.println("[CentralDebugging] CentralDebugging redirecting all output to " + logPath.getCanonicalPath());
                            }
                            // The file stream is buffered, so log text can lag behind the console
                            // until it is flushed or closed.
                            logRedirectionPrintStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logPath)));
                            
                            // Apart from setting cheapTimingStreamStdOut and the message printed,
                            // both branches perform the same steps.
                            if (cheapTiming && !cheapTimingStreamStdOut && !(System.out instanceof CheapTimingPrintStream)) {
                                if (!SILENT) {
                                    System.out.println("[CentralDebugging] Setting up cheap timing redirect so stdout only");
                                }
                                cheapTimingStreamStdOut = true;
                                // Injection is skipped when FixedByteBuffer reports it already
                                // provides timing, so repeated redirects do not inject again.
                                if (!FixedByteBuffer.isProvidingPrintoutTiming()) {
                                    FixedByteBuffer.injectIntoStdout(); //log redirection
                                }
                                // Captured after injection and before initMultiPrinter replaces
                                // System.out, so undoing the redirect returns to the injected
                                // stream rather than to mp.
                                legacyStdout = System.out;
                                initMultiPrinter();
                                //log stream without timing
                                mp.addThroughStream(logRedirectionPrintStream);
                            } else {
                                if (!SILENT) {
                                    System.out.println("[CentralDebugging] Setting up OneClock date based printstream redirect to stdout and file");
                                }
                                if (!FixedByteBuffer.isProvidingPrintoutTiming()) {
                                    FixedByteBuffer.injectIntoStdout(); //log redirection
                                }
                                legacyStdout = System.out;
                                initMultiPrinter();
                                //log stream without timing
                                mp.addThroughStream(logRedirectionPrintStream);
                            }
                            
                            if (!SILENT) {
                                System.out.println("[CentralDebugging] Redirects ready");
                            }
                        }
                    } catch (Exception xx) {
                        xx.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
        }
        
        /**
         * Writes a single newline and checks the file is non-empty, so a usable candidate is
         * overwritten before the log stream opens it. Any Throwable counts as not writable.
         */
        private boolean canWrite(String newPath) {
            try {
                File targetFile = new File(newPath);
                FileUtil.writeFileAsStringUTF8(targetFile, "\n");
                if (targetFile.length() != 0) {
                    return true;
                }
                return false;
            } catch (Throwable t) {
                return false;
            }
        }
        
    }
    
    /**
     * Empty by default; called once on a separate thread when the debugger launch triggers.
     */
    protected void createDebuggingUI(File debugTxtFile, String whoami) {
        
    }
    
    /**
     * Empty by default; runs in the CheckThread constructor before any check.
     */
    protected void initialiseCheckThreadHelpers(boolean checkForUIDeadlock) {
        
    }
    
    /**
     * Empty by default; runs on each reload after the public static fields are set and before
     * applyDebugSettings.
     */
    protected void loadAdditionalDebugProperties(Properties props) {
        
    }
    
    /**
     * Trimmed and case-insensitive; only "on", "true" and "yes" count, so "1" and null are off.
     */
    private static boolean isOn(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase();
        return ((value.equals("on") || value.equals("true") || (value.equals("yes"))));
    }
    
    public MultiPrinter getMultiPrinter() {
        return mp;
    }

    /**
     * Without a log file the name is relative, so the file resolves against the working directory.
     */
    public File getFileInSameDirAsLog(String name) {
        if (logPath != null) {
            //log file redirection normally works, save beside it
            return new File(logPath.getParent(), name);
        }
        return new File(name);
    }

    //====== METRICS ======
    
    public static void timerStart(String timerName) {
        // Does nothing unless ALL_METRICS is set; the lock protects the shared TimeHierarchy.
        if (ALL_METRICS) {
            synchronized (LOCK) {
                timers.start(timerName);
            }
        }
    }
    
    public static void timerStop(String timer) {
        if (ALL_METRICS) {
            synchronized (LOCK) {
                timers.stop(timer);
            }
        }
    }
    
    /**
     * Creates a counter on first use. Callers already hold LOCK, and Java monitors are re-entrant,
     * so the inner lock does not block.
     */
    private static CentralDebuggingCounter getOrCreateCounter(String counter) {
        synchronized(LOCK) {
            CentralDebuggingCounter cdCounter = cumulates.get(counter);
            if (cdCounter == null) {
                cdCounter = new CentralDebuggingCounter();
                cumulates.put(counter, cdCounter);
            }
            return cdCounter;
        }
    }
    
    public static void counterStart(String counter) {
        if (ALL_METRICS) {
            synchronized(LOCK) {
                getOrCreateCounter(counter).reset();
            }
        }
    }
    
    public static void counterAdd(String counter, double val) {
        if (ALL_METRICS) {
            synchronized(LOCK) {
                getOrCreateCounter(counter).addToCounter(val);
            }
        }
    }
    
    /**
     * Stores the counter's text under "Counter: <name>" and resets it. A finish with no earlier
     * start stores a fresh counter's text.
     */
    public static void counterFinish(String counter) {
        if (ALL_METRICS) {
            synchronized(LOCK) {
                CentralDebuggingCounter cdCounter = getOrCreateCounter(counter);
                String result = cdCounter.toString();
                cdCounter.reset();
                metrics.put("Counter: " + counter, result);
            }
        }
    }
    
    /**
     * Replaces the map with a new empty one; snapshots already returned are separate copies and
     * keep their contents.
     */
    public static void clearAllMetrics() {
        metrics = new HashMap<>();
    }
    
    /**
     * Returns a copy taken under LOCK, so callers can iterate it while counters keep finishing.
     */
    public static HashMap<String, String> getMetricsSnapshot() {
        synchronized (LOCK) {
            return new HashMap<>(metrics);
        }
    }
    
    public static String getTimerSummary() {
        return timers.dumpStats();
    }
    
}
