package utils.ostools;

import java.util.function.Supplier;

import multirelease.ostools.DesktopUtilMR;

/**
 * Static front for DesktopUtilMR; failures are printed, not thrown.
 */
public class DesktopUtil
{
    public static void requestForeground(boolean moveAllWindowsForward)
    {
        try
        {
            DesktopUtilMR.INSTANCE.requestForeground(moveAllWindowsForward);
        }
        catch (Throwable t)
        {
            System.out.println("[DesktopUtil] Unable to request foreground: " + t);
        }
    }

    public static void setQuitHandler(Supplier<Boolean> action)
    {
        try
        {
            DesktopUtilMR.INSTANCE.setQuitHandler(action);
        }
        catch (Throwable t)
        {
            System.out.println("[DesktopUtil] Unable to set the quit handler: " + t);
        }
    }

    public static void setAboutHandler(Supplier<Boolean> action)
    {
        try
        {
            DesktopUtilMR.INSTANCE.setAboutHandler(action);
        }
        catch (Throwable t)
        {
            System.out.println("[DesktopUtil] Unable to set the about handler: " + t);
        }
    }

    public static void setPreferencesHandler(Supplier<Boolean> action)
    {
        try
        {
            DesktopUtilMR.INSTANCE.setPreferencesHandler(action);
        }
        catch (Throwable t)
        {
            System.out.println("[DesktopUtil] Unable to set the preferences handler: " + t);
        }
    }
}
