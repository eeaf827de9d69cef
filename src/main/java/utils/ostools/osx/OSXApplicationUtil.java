/*
 * Registers an application's quit, about and preferences callbacks with the desktop on macOS only,
 * skipping each action the interface says it does not handle.
 */
package utils.ostools.osx;

import utils.ostools.DesktopUtil;
import utils.ostools.OS;

public class OSXApplicationUtil
{
    public static void macOSXRegistration(OSXApplicationInterface osxInterface)
    {
        if (OS.isMacOS())
        {
            try
            {
                if (osxInterface.handlesQuit())
                {
                    DesktopUtil.setQuitHandler(() ->
                    {
                        // The quit callback's boolean is passed back as the handler's result.
                        return osxInterface.quit();
                    });
                }

                if (osxInterface.handlesAbout())
                {
                    DesktopUtil.setAboutHandler(() ->
                    {
                        // Errors from about are swallowed and the handler still returns true;
                        // preferences below works the same way.
                        try
                        {
                            osxInterface.about();
                        }
                        catch (Throwable e)
                        {
                        }

                        return true;
                    });
                }

                if (osxInterface.handlesPreferences())
                {
                    DesktopUtil.setPreferencesHandler(() ->
                    {
                        try
                        {
                            osxInterface.preferences();
                        }
                        catch (Throwable e)
                        {
                        }

                        return true;
                    });
                }
            }
            catch (Exception e)
            {
                // A failure while registering is printed to standard error; handlers registered
                // before it stay in place and later ones are skipped.
                System.err.println("Error while loading the OSXAdapter:");
                e.printStackTrace();
            }
        }
    }
}
