/*
 * Collects macOS CPU, memory, disk, process, Wi-Fi and battery figures by running command-line
 * tools and parsing their text output into fields inherited from AbstractStats. updateLight
 * refreshes CPU and used memory only, while update refreshes CPU, disks, processes, memory, Wi-Fi
 * and battery in that order. Each tool is located through getCommand, except the Wi-Fi tool, which
 * runs from a fixed absolute path. Every section catches and prints its own exceptions, so one
 * failing command does not stop the sections after it.
 */
package utils.osstats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valriza.message.Message;
import valriza.osutils.OSUtils;

import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;

public class MacOSStats extends AbstractStats
{
    /**
     * Splits one line of POSIX df output into six groups: filesystem name, the total, used and
     * available kilobyte counts, the capacity number before its %, and the mount point. Group 1 is
     * greedy, but it must be followed by whitespace and four numbers, so it backtracks to end just
     * before them. For example, '/dev/disk1s1 488245288 10940032 300000000 4% /' gives name
     * '/dev/disk1s1', used 10940032, available 300000000 and mount '/'.
     */
    private static final Pattern DF_PATTERN = Pattern.compile("^(.*)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)%\\s+(.*)$");

    public MacOSStats()
    {
        super(false, false);
    }

    public MacOSStats(boolean fake, boolean memoryOnly)
    {
        super(fake, memoryOnly);
    }

    /**
     * Rebuilds an instance from a received Message, as OsStats.fromMessage does for type 1; field
     * values come only from loadFromMessage, since no flags are passed to the superclass here.
     */
    public MacOSStats(Message loadFromMessage)
    {
        loadFromMessage(loadFromMessage);
    }

    /**
     * With the fake flag, both values come from the inherited fake-value helpers and the method
     * returns before any command runs.
     */
    @Override
    public void updateLight()
    {
        if (isFake)
        {
            java.util.Random r = new java.util.Random();

            usedMemoryBytes = getFakeMem();

            cpuPercentage = getFakeCPU();

            return;
        }

        updateCPUPercentage();

        updateUsedMemory();
    }

    /**
     * Checks /usr/sbin, /usr/bin, /bin and /sbin in that order and returns the first existing
     * file; for example, 'df' becomes '/bin/df' when neither /usr/sbin/df nor /usr/bin/df exists.
     * If none exists, the bare name is returned unchanged.
     */
    public static String getCommand(String command)
    {
        File f = new File("/usr/sbin/"+command);
        if (f.exists())
        {
            return f.getAbsolutePath();
        }

        f = new File("/usr/bin/"+command);
        if (f.exists())
        {
            return f.getAbsolutePath();
        }

        f = new File("/bin/"+command);
        if (f.exists())
        {
            return f.getAbsolutePath();
        }

        f = new File("/sbin/"+command);
        if (f.exists())
        {
            return f.getAbsolutePath();
        }

        return command;
    }

    /**
     * Sets usedMemoryBytes from sysctl and vm_stat page counts, treating each page as 4096 bytes.
     * The assignment is the last step, so a missing vm_stat output or any parse error leaves the
     * previous value in place.
     */
    private void updateUsedMemory()
    {
        try
        {
            //Used memory is app memory plus wired and compressed pages; falls back to total minus free pages.

            long page_pageable_internal_count = 0;

            RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[] {getCommand("sysctl"),"vm.page_pageable_internal_count"});
            // The output must begin with the key, as in 'vm.page_pageable_internal_count: 500000';
            // otherwise the count stays 0 and the free-page fallback below is used.
            if (commandResponse != null && commandResponse.stdout.startsWith("vm.page_pageable_internal_count:"))
            {
                int col = commandResponse.stdout.indexOf(':');
                if (col != -1)
                {
                    page_pageable_internal_count = Long.parseLong(commandResponse.stdout.substring(col + 1).trim());
                }
            }

            commandResponse = RunCommandGetOutput.runCommand(new String[] {getCommand("vm_stat")});
            if (commandResponse != null)
            {
                int page_free_count = 0;
                int page_purgeable_count = 0;
                int page_speculative_count = 0;
                int page_inactive_count = 0;
                int page_occupied_by_compressor_count = 0;
                int page_wired_down_count = 0;

                // Each line is read as a key up to the colon and a value up to the end of the
                // line, so 'Pages free:   12345.' gives key 'Pages free' and value '12345'. Keys
                // are compared case-insensitively, and keys not listed below are ignored.
                CharStack charStack = new CharStack(commandResponse.stdout);
                while (!charStack.isEmpty())
                {
                    String key = charStack.popUntil(':', true).trim();
                    charStack.pop();

                    String value = charStack.popLine(true).trim();
                    // vm_stat ends each count with a period, which Integer.parseInt would reject.
                    if (value.endsWith("."))
                    {
                        value = value.substring(0, value.length()-1);
                    }

                    if (key.equalsIgnoreCase("pages free"))
                    {
                        page_free_count = Integer.parseInt(value);
                    }
                    else if (key.equalsIgnoreCase("pages speculative"))
                    {
                        page_speculative_count = Integer.parseInt(value);
                    }
                    else if (key.equalsIgnoreCase("pages purgeable"))
                    {
                        page_purgeable_count = Integer.parseInt(value);
                    }
                    else if (key.equalsIgnoreCase("pages inactive"))
                    {
                        page_inactive_count = Integer.parseInt(value);
                    }
                    else if (key.equalsIgnoreCase("pages occupied by compressor"))
                    {
                        page_occupied_by_compressor_count = Integer.parseInt(value);
                    }
                    else if (key.equalsIgnoreCase("pages wired down"))
                    {
                        page_wired_down_count = Integer.parseInt(value);
                    }
                }

                // Example: internal 500000, purgeable 20000, wired 300000 and compressor 100000
                // pages give (480000 + 300000 + 100000) * 4096 = 3,604,480,000 bytes. A count of
                // 0, which includes a failed sysctl, selects the fallback instead.
                if (page_pageable_internal_count > 0)
                {
                    long appMemory = page_pageable_internal_count - page_purgeable_count;

                    usedMemoryBytes = (appMemory + page_wired_down_count + page_occupied_by_compressor_count) * 4096L;
                }
                else
                {
                    // This fallback needs basicInfo.memoryTotalBytes to be filled in already;
                    // otherwise the result is negative or meaningless.
                    long freeBytes = page_free_count * 4096L;

                    usedMemoryBytes = basicInfo.memoryTotalBytes - freeBytes;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets cpuPercentage to 100 minus the idle column of the second iostat sample. In the command,
     * -C adds the CPU columns, -n0 shows no disks and -c2 takes two samples. For example, idle 87
     * gives 13. Missing output returns early, and malformed output throws into the catch; either
     * way the previous value is kept.
     */
    private void updateCPUPercentage()
    {
        try
        {
            RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[] {getCommand("iostat"),"-C","-n0","-c2"});

            if (commandResponse == null || commandResponse.stdout == null)
            {
                //TODO, warn user.

                return;
            }

            //Skip the two header lines and the first sample; the second sample starts with user, system and idle.
            CharStack charStack = new CharStack(commandResponse.stdout);
            charStack.popUntil('\n',false); //line 1
            charStack.popWhitespace();
            charStack.popUntil('\n',false); //Line 2
            charStack.popWhitespace();
            charStack.popUntil('\n',false); //Line 3
            charStack.popWhitespace();

            // user and sys are read only to move past the first two columns to idle.
            double user = charStack.popNumber();
            charStack.popWhitespace();
            double sys = charStack.popNumber();
            charStack.popWhitespace();
            double idle = charStack.popNumber();

            cpuPercentage = 100 - idle;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Each section keeps its previous values when its command gives no output, except battery,
     * which resets batteryPercentage to 0 once ioreg responds.
     */
    @Override
    public void update()
    {
        Random r = null;
        // With the fake flag, random values are set first, with memory scaled by
        // basicInfo.memoryTotalBytes and empty disk and process arrays. Execution then continues,
        // so every command section below still runs and replaces whatever it manages to read.
        if (isFake)
        {
            r = new Random();

            usedMemoryBytes = (long)(r.nextDouble() * basicInfo.memoryTotalBytes);

            cpuPercentage = Math.random() * 95;

            diskSpaceStatistics = new DiskSpaceStatistic[0];
            processStatistics = new ProcessStatistic[0];

            wifiPercentage = Math.random() * 75;
            wifiMbit = 9 + Math.random() * 50;
            batteryPercentage = 75;
        }

        updateCPUPercentage();

        try
        {
            // -k reports sizes in 1024-byte blocks, and -P keeps each filesystem on one line in
            // the layout DF_PATTERN expects; the first line is a header and is discarded.
            RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[]{getCommand("df"),"-k","-P"});

            if (commandResponse != null && commandResponse.stdout != null)
            {
                CharStack charStack = new CharStack(commandResponse.stdout);
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                ArrayList<DiskSpaceStatistic> alDisks = new ArrayList<DiskSpaceStatistic>();
                while (!charStack.isEmpty())
                {
                    String line = charStack.popUntil('\n', true);

                    Matcher matcher = DF_PATTERN.matcher(line);

                    // Lines that do not match are skipped. Total and percent are parsed but not
                    // kept.
                    if (matcher.matches())
                    {
                        String diskName = matcher.group(1).trim();
                        /*long total*/
                        Long.parseLong(matcher.group(2));
                        long used = Long.parseLong(matcher.group(3));
                        long free = Long.parseLong(matcher.group(4));
                        /*double percent*/
                        Double.parseDouble(matcher.group(5));
                        String mount = matcher.group(6).trim();

                        // Entries with zero used and zero free blocks are left out, which also
                        // keeps getDiskUsagePercent from computing 0/0 for them.
                        if (free == 0 && used == 0)
                        {
                            continue;
                        }

                        if (mount.equals("/dev"))
                        {
                            continue;
                        }

                        DiskSpaceStatistic ds = new DiskSpaceStatistic();
                        // The name puts the mount point before the device, as in '/
                        // (/dev/disk1s1)', and sizes are converted from kilobytes to bytes, so
                        // used 10940032 becomes 11,202,592,768.
                        ds.name = mount+" ("+diskName+")";
                        ds.free = free*1024L;
                        ds.used = used*1024L;

                        alDisks.add(ds);
                    }
                }

                // The array is replaced only after all lines are read: it becomes empty if no line
                // matched, and the old array stays if an exception is thrown mid-loop.
                diskSpaceStatistics = new DiskSpaceStatistic[alDisks.size()];
                alDisks.toArray(diskSpaceStatistics);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // First pass: one line per process with CPU and memory percent, pid, user, resident
            // size and full command line. The header is dropped and each row is read column by
            // column; resident size is read only to reach the command.
            RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[]{getCommand("ps"),"-axo pcpu,pmem,pid,user,rss,command"});

            if (commandResponse != null && commandResponse.stdout != null)
            {
                CharStack charStack = new CharStack(commandResponse.stdout);
                charStack.popUntil('\n', false);
                charStack.popWhitespace();

                ArrayList<ProcessStatistic> alProcesses = new ArrayList<ProcessStatistic>();

                while (!charStack.isEmpty())
                {
                    double pcpu = charStack.popNumber();
                    charStack.popWhitespace();
                    double pmem = charStack.popNumber();
                    charStack.popWhitespace();
                    int pid = (int)charStack.popInteger();
                    charStack.popWhitespace();
                    String username = charStack.popText(true);
                    charStack.popWhitespace();
                    /*int rss*/charStack.popInteger();
                    charStack.popWhitespace();
                    String command = charStack.popUntil('\n',true);
                    charStack.popWhitespace();

                    ProcessStatistic ps = new ProcessStatistic();
                    ps.cmdLineNoArgs = command;
                    ps.cmdLineArgs = command;
                    // Percentages are truncated toward zero, so 12.7 becomes 12.
                    ps.cpuPercentage = (int)pcpu;
                    ps.memPercentage = (int)pmem;
                    ps.id = Integer.toString(pid);
                    ps.user = username;

                    // The name is the text after the last '/', arguments included, so
                    // '/usr/libexec/tool --x' gives 'tool --x'. The second pass below replaces it
                    // wherever the pid matches.
                    if (command.indexOf('/') == -1)
                    {
                        ps.name = command;
                    }
                    else
                    {
                        ps.name = command.substring(command.lastIndexOf("/") + 1);
                    }

                    alProcesses.add(ps);
                }

                //The command column without arguments gives the executable path for each process.
                commandResponse = RunCommandGetOutput.runCommand(new String[]{getCommand("ps"),"-axo pid,comm"});

                // If this command gives no output, each process keeps its first-pass name, and
                // cmdLineNoArgs stays equal to the full command line.
                if (commandResponse != null && commandResponse.stdout != null)
                {

                    charStack = new CharStack(commandResponse.stdout);
                    charStack.popUntil('\n', false);
                    charStack.popWhitespace();

                    while (!charStack.isEmpty())
                    {
                        int pid = (int) charStack.popInteger();
                        String idProcess = Integer.toString(pid);

                        charStack.popWhitespace();

                        String command = charStack.popUntil('\n',true);
                        charStack.popWhitespace();

                        // Linear search by pid string; the first match is updated, and pids that
                        // appear only in this listing are ignored.
                        for (ProcessStatistic ps : alProcesses)
                        {
                            if (ps.id.equals(idProcess))
                            {
                                ps.cmdLineNoArgs = command;

                                if (command.indexOf('/') == -1)
                                {
                                    ps.name = command;
                                }
                                else
                                {
                                    ps.name = command.substring(command.lastIndexOf("/") + 1);
                                }

                                break;
                            }
                        }
                    }
                }

                processStatistics = new ProcessStatistic[alProcesses.size()];
                alProcesses.toArray(processStatistics);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        updateUsedMemory();

        try
        {
            RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[]{"/System/Library/PrivateFrameworks/Apple80211.framework/Versions/Current/Resources/airport","-I"});

            // Each line is trimmed and checked for the two keys, whose value is the text after the
            // first colon.
            if (commandResponse != null)
            {
                String [] lines = commandResponse.stdout.split("\n");
                for (String line : lines)
                {
                    line = line.trim();

                    if (line.startsWith("agrCtlRSSI"))
                    {
                        // Maps RSSI to a percentage by computing 2 times (dBm + 100). For example,
                        // -60 dBm gives 80 and -50 dBm gives 100. The result is clamped to 0..100.
                        double dbm = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());

                        dbm+=100;
                        dbm*=2.0;

                        wifiPercentage = Math.max(0, Math.min(100, dbm));
                    }

                    // The transmit rate is stored as reported, with no clamping.
                    if (line.startsWith("lastTxRate"))
                    {
                        wifiMbit = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
                    }
                }
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }

        try
        {
            RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[]{getCommand("ioreg"),"-n","AppleSmartBattery","-r"});

            if (commandResponse != null)
            {
                String output = commandResponse.stdout;

                // The ioreg output is handed to StatsUtil with '=' as the separator, and the
                // capacity keys are then looked up by name.
                HashMap<String,String> keyValueMap = StatsUtil.parseIntoKeyValueMap(output, "=");

                // CurrentCapacity and MaxCapacity are preferred; Current and Capacity are used
                // only when those keys are absent.
                String currentCapacityString = keyValueMap.get("CurrentCapacity");
                if (currentCapacityString == null)
                {
                    currentCapacityString = keyValueMap.get("Current");
                }

                String maxCapacityString = keyValueMap.get("MaxCapacity");
                if (maxCapacityString == null)
                {
                    maxCapacityString = keyValueMap.get("Capacity");
                }

                // Reset before parsing, so a missing key, a non-numeric value or a zero maximum
                // leaves 0 rather than the previous reading. Those failures are swallowed by the
                // inner catch.
                batteryPercentage = 0;

                try
                {
                    int currentCapacity = Integer.parseInt(currentCapacityString);
                    int maxCapacity = Integer.parseInt(maxCapacityString);

                    // Integer division truncates: 4499 of 5000 gives 449900 / 5000 = 89.
                    batteryPercentage = (currentCapacity * 100) / maxCapacity;
                }
                catch (Exception ex)
                {
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Delegates to the shared OSUtils instance and returns its result unchanged.
     */
    @Override
    public String killProcess(String pid)
    {
        return OSUtils.INSTANCE.killProcess(pid);
    }

}
