/*
 * Lists the directories under /Volumes and picks the startup volume as the entry whose canonical
 * path resolves to /. The startup volume's name is cached in a static field after the first
 * successful lookup. Lookups run under the class lock, so concurrent callers share one cached
 * result.
 */
package utils.swing.components.path.elements;

import java.io.File;
import java.io.IOException;

public class OSXVolumeUtil
{
    private static String OSX_MAIN_VOLUME_NAME = null;

    public synchronized static String getOSXVolumeName()
    {
        if (OSX_MAIN_VOLUME_NAME != null)
        {
            return OSX_MAIN_VOLUME_NAME;
        }
        File[] roots = getMacRoots();
        for (File f : roots)
        {
            try
            {
                // Only the entry that canonicalizes to / is taken; if none does, the cache stays
                // null and the next call searches again.
                if (!f.getCanonicalPath().equals("/"))
                {
                    continue;
                }
                OSX_MAIN_VOLUME_NAME = f.getName();
                return OSX_MAIN_VOLUME_NAME;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        return null;
    }
    public static boolean isOSXRootDrive(File chosenFile)
    {
        // A literal / matches without touching the file system; otherwise any file whose canonical
        // path is /, such as a link to it, also counts.
        if (chosenFile.toString().equals("/"))
            return true;
        try
        {
            if (!chosenFile.getCanonicalPath().equals("/"))
                return false;
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static File[] getMacRoots()
    {
        File volumes = new File("/Volumes");
        return volumes.listFiles(path -> {
            if (path.isDirectory())
            {
                // Directories named MobileBackups are excluded, and plain files are always
                // rejected.
                return !path.getName().equals("MobileBackups");
            }
            else
            {
                return false;
            }
        });
    }
}
