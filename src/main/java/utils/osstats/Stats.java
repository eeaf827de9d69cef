/*
 * Declares the contract that the platform classes returned by OsStats fulfil: full and light
 * refresh, accessors for CPU, memory, Wi-Fi, disk and process figures, and writing into a Message.
 * Two nested value classes hold one disk row and one process row. Each compares equal on a single
 * key field: the disk name or the process id.
 */
package utils.osstats;

import valriza.message.Message;
import valriza.osutils.OSUtilsImplementation;

public interface Stats extends OSUtilsImplementation
{
    public void update();

    public void updateLight();

    public double getCpuUsagePercent();

    public double getMemoryUsed();
    public double getMemoryFree();
    public double getMemoryUsedPercent();

    public double getWifiSignalPercent();
    public double getWifiMbitRate();

    public DiskSpaceStatistic[] getDiskSpaceStatistic();

    public ProcessStatistic[] getProcessStatistics();

    public void saveToMessage(Message m);

    public class DiskSpaceStatistic
    {
        public String name;
        public long used;
        public long free;
        public boolean isRecovery;
        public boolean isShared;

        public String toString()
        {
            return name;
        }

        /**
         * Example: used 30 and free 70 give 30.0. Because 100.0 makes this double arithmetic, zero
         * used and zero free give NaN rather than throwing.
         */
        public double getDiskUsagePercent()
        {
            return 100.0 * used / (used + free);
        }

        /**
         * Only the name is compared, so two entries with different sizes but the same name are
         * equal.
         */
        public boolean equals(Object o)
        {
            if (o instanceof DiskSpaceStatistic)
            {
                if (((DiskSpaceStatistic)o).name.equals(name))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public class ProcessStatistic
    {
        public String id;
        public String name;

        public String cmdLineNoArgs;
        public String cmdLineArgs;

        public int cpuPercentage;
        public int memPercentage;
        public String user;

        public String toString()
        {
            return name;
        }

        /**
         * Only the pid string is compared; name, user and percentages are ignored.
         */
        public boolean equals(Object o)
        {
            if (o instanceof ProcessStatistic)
            {
                if (((ProcessStatistic)o).id.equals(this.id))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Example output: 'Finder (pid:412 user:root cpu:3% mem:1%)'.
         */
        public String toFullString()
        {
            return name + " (pid:" + id + " user:" + user + " cpu:" + cpuPercentage + "% mem:" + memPercentage + "%)";
        }
    }
}
