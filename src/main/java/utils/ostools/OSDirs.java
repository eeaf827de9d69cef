package utils.ostools;

import java.io.File;

public class OSDirs
{
    /**
     * The user's Desktop folder, or the home folder when there is none.
     */
    public static File getDesktopDir()
    {
        File home = new File(System.getProperty("user.home"));
        File desktop = new File(home, "Desktop");
        return desktop.isDirectory() ? desktop : home;
    }
}
