/*
 * Picks the Stats implementation for the running operating system and converts Stats objects to
 * and from Message objects. The message type number records which implementation produced the
 * data, so toMessage and fromMessage must use the same codes for the receiver to rebuild the
 * matching class.
 */
package utils.osstats;

import valriza.message.Message;

import utils.ostools.OS;

public class OsStats
{
    public static Stats getOsStats(boolean fake, boolean memoryOnly)
    {
        if (OS.isWindows())
        {
            return new WindowsStats(fake, memoryOnly);
        }
        else if (OS.isMacOS())
        {
            return new MacOSStats(fake, memoryOnly);
        }
        else if (OS.isLinux())
        {
            return new LinuxStats(fake, memoryOnly);
        }

        // Returns null when the system is none of the three, so callers must handle a null result.
        return null;
    }

    public static Stats getOsStats()
    {
        return getOsStats(false, false);
    }

    //Message types: 0 = Windows, 1 = macOS, 2 = Linux.
    public static Message toMessage(Stats stats)
    {
        Message m = null;

        if (stats instanceof WindowsStats)
        {
            m = new Message(0);
        }
        else if (stats instanceof LinuxStats)
        {
            m = new Message(2);
        }
        else if (stats instanceof MacOSStats)
        {
            m = new Message(1);
        }

        stats.saveToMessage(m);

        return m;
    }

    /**
     * Any type other than 0, 1 or 2 returns null.
     */
    public static Stats fromMessage(Message m)
    {
        Stats stats = null;

        if (m.getType() == 0)
        {
            stats = new WindowsStats(m);
        }
        else if (m.getType() == 2)
        {
            stats = new LinuxStats(m);
        }
        else if (m.getType() == 1)
        {
            stats = new MacOSStats(m);
        }

        return stats;
    }
}
