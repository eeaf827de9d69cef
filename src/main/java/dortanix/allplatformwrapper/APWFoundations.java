/*
 * Resolves the base folder where a named app is kept, and holds three install-type strings and a
 * log-redirect flag. When perm_all is true, getStandardMasterFolder picks a machine-wide parent
 * for the current operating system. Otherwise it hands the work to SaveDir, passing a resolver
 * that reads Windows environment variables through JWWindowsOS. Both paths fall back to SlowWEnv
 * when the native route fails.
 */
package dortanix.allplatformwrapper;

import java.io.File;

import valriza.ostools.OSJW;
import valriza.ostools.SaveDir;
import valriza.ostools.SlowWEnv;
import valriza.ostools.win32.OSWinJW;

import dortanix.jwutils.JWWindowsOS;

/**
 * Common foundation constants used throughout DortaNix Java Code. 
 */
public class APWFoundations {

    public static final String INSTALLTYPE_TEMP_USER = "temp_user";

    public static final String INSTALLTYPE_CUR_USER = "perm_user";

    public static final String INSTALLTYPE_ALL_USER = "perm_all";
    
    /**
     * A mutable global flag; JWCommandLineWrapper.main sets it to true before launching, so any
     * code reading it before that point sees false.
     */
    public static boolean APW_REDIRECT_TO_LOG = false;
    
    /**
     * Returns the machine-wide folder when perm_all is true, otherwise the per-user save folder.
     * Both are named "DortaNix-" plus the app name.
     */
    public static File getStandardMasterFolder(String appName, boolean perm_all) {

        // Get standard DortaNix folder value
        File master = null;
        // In the machine-wide branch the parent differs per platform, and the app folder always
        // sits directly under that parent.
        if (perm_all) {
            File parent = null;
            if (OSJW.isWindows()) {
                // Vista and later provide PROGRAMDATA; older Windows uses ALLUSERSPROFILE plus an
                // Application Data subfolder instead.
                if (OSWinJW.isWindowsVistaOrAbove()) {
                    try {
                        JWWindowsOS win = new JWWindowsOS();
                        parent = new File(win.getEnvironmentVariable("PROGRAMDATA"));
                    } catch (Throwable x) {
                        System.out.println("[AllPlatformWrapper] had to use WEnv to get environment variables.");
                        parent = new File(SlowWEnv.getEnv("PROGRAMDATA"));
                    }
                } else {
                    String allUsers;
                    try {
                        JWWindowsOS win = new JWWindowsOS();
                        allUsers = win.getEnvironmentVariable("ALLUSERSPROFILE");
                    } catch (Throwable x) {
                        System.out.println("[AllPlatformWrapper] had to use WEnv to get environment variables.");
                        allUsers = SlowWEnv.getEnv("ALLUSERSPROFILE");
                    }
                    // For example, an ALLUSERSPROFILE of C:\Documents and Settings\All Users gives
                    // C:\Documents and Settings\All Users\Application Data as the parent.
                    parent = new File(new File(allUsers), "Application Data");
                }
            } else if (OSJW.isMacOS()) {
                parent = new File("/Library/Application Support/");
            } else {
                // Linux and other platforms
                parent = new File("/opt");
            }
            // For example, appName "Foo" on macOS gives /Library/Application Support/DortaNix-Foo.
            master = new File(parent,"DortaNix-" + appName);
        } else {
            // In the per-user branch, SaveDir builds the path and calls back into the resolver for
            // each environment variable it needs.
            master = new File(SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-" + appName, new SaveDir.WindowPathResolver() {
                @Override
                public String getEnv(String env, boolean getShortPath) {
                    try {
                        JWWindowsOS winOS = new JWWindowsOS();
                        if (getShortPath) {
                            return winOS.getEnvShortPath(env);
                        } else {
                            return winOS.getEnvironmentVariable(env);
                        }
                    } catch (UnsatisfiedLinkError t) {
                        System.out.println("[AllPlatformWrapper] had to use WEnv to get environment variables.");
                        return SlowWEnv.getEnv(env);
                    }
                }
            }));
        }
        return master;
    }
}
