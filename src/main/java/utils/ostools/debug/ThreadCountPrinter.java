/*
 * Periodically logs process health to standard output: heap use as a share of the maximum heap,
 * the live and peak thread counts, and a tally of socket states parsed from netstat output.
 * countThreads and kill swap the static INSTANCE under LOCK, stopping any previous printer before
 * a new one is made, so only one runs at a time. Each instance starts repeating as soon as it is
 * constructed, and action runs on every repeat.
 */
package utils.ostools.debug;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;

public class ThreadCountPrinter extends KillableRepeatAction
{
    static final Object LOCK = new Object();
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    static ThreadCountPrinter INSTANCE = null;
    DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
    DecimalFormat df2 = new DecimalFormat("###,###,###,###,##0.0");
    /**
     * Highest usage percentage this instance has seen; it starts at zero, so the first report with
     * any heap in use shows a new peak, and it resets when countThreads replaces the instance.
     */
    double peakUsedPc = 0;

    public ThreadCountPrinter(int sleep, ThreadManager manager)
    {
        super(sleep, TimeUnit.MILLISECONDS, manager);
        start();
    }

    public static void countThreads(int sleep, ThreadManager manager)
    {
        synchronized (LOCK)
        {
            // kill re-enters the same LOCK, which Java monitors allow for the owning thread.
            kill();
            INSTANCE = new ThreadCountPrinter(sleep, manager);
        }
    }

    public static void kill()
    {
        synchronized (LOCK)
        {
            if (INSTANCE != null)
            {
                INSTANCE.die();
                INSTANCE = null;
            }
        }
    }

    @Override
    public void action()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        String date = sdf.format(new Date(System.currentTimeMillis()));
        Runtime rt = Runtime.getRuntime();
        double total = (double)rt.totalMemory();
        double free = (double)rt.freeMemory();
        double max = (double)rt.maxMemory();
        double used = total - free;
        // Measured against the maximum heap rather than the current total, e.g. 256 MB used of a
        // 1024 MB max gives 25.0.
        double usedPc = 100d / max * used;
        String peak = "";
        if (usedPc > peakUsedPc)
        {
            peakUsedPc = usedPc;
            peak = " ^NewPeak " + df2.format(peakUsedPc) + "%";
        }
        System.out.println("[ProcessHealth][" + date + "] Memory Used [" + df2.format(usedPc) + "% / " + df.format(used / (double)1024) + "K of " + df.format(max / (double)1024) + "K" + peak + "] Threads [" + bean.getThreadCount() + " / max " + bean.getPeakThreadCount() + "]");

        String stdout;
        if (OS.isWindows())
        {
            var result = RunCommandGetOutput.runCommandGetOutput(new String[] { "cmd.exe", "/c", "netstat.exe -aon" });
            // The first element of the returned array is used as the command's standard output.
            stdout = result[0];
        }
        else
        {
            var result = RunCommandGetOutput.runCommandGetOutput(new String[] { "/bin/sh", "-c", "netstat -an" });
            stdout = result[0];
        }

        if (stdout != null)
        {
            String[] lines = stdout.split("\n");

            int tcpListening = 0;
            int tcpEstablished = 0;
            int tcpTimeWait = 0;
            int tcpFinWait = 0;
            int udp = 0;

            for (String line : lines)
            {
                // Trimming drops the carriage return left after splitting Windows output on \n,
                // and lowercasing lets both LISTEN and LISTENING match.
                line = line.trim().toLowerCase();
                // tcp6 and udp6 lines also match these prefixes; header lines match neither and
                // are skipped.
                if (line.startsWith("tcp"))
                {
                    // The checks run in order, so each line counts toward at most one state;
                    // FIN_WAIT and CLOSE_WAIT share the close counter.
                    if (line.contains("listen"))
                    {
                        tcpListening++;
                    }
                    else if (line.contains("established"))
                    {
                        tcpEstablished++;
                    }
                    else if (line.contains("time_wait"))
                    {
                        tcpTimeWait++;
                    }
                    else if (line.contains("fin_wait") || line.contains("close_wait"))
                    {
                        tcpFinWait++;
                    }
                }
                else if (line.startsWith("udp"))
                {
                    udp++;
                }
            }

            System.out.println("[ProcessHealth][" + date + "] OS Sockets  [listen " + tcpListening + ", established " + tcpEstablished + ", wait " + tcpTimeWait + ", close " + tcpFinWait + ", udp " + udp + "]");
        }
    }
}
