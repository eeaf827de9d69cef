/*
 * Declares native Windows calls (COM/WMI queries, registry edits, shell folders and shortcuts,
 * sessions, processes, version info) reached through the base class's shared instance. WMI queries
 * required by WMIProvider go through JWWmi instead of a native method. The two always-on-top
 * helpers differ: one locates the window by title through the native call, the other uses AWT
 * directly.
 */
package dortanix.hidden;

import java.awt.Frame;
import java.awt.Window;

import valriza.winutils.WMIProvider;
import valriza.winutils.WMIResults;

import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.JWWmi;
import dortanix.jwutils.wmi.JWWmiQueryResult;

public class JWWindowsNativeAPI extends JWNativeAPI implements WMIProvider {

    /**
     * The cast throws ClassCastException unless the shared instance created by JWNativeAPI is this
     * subclass.
     */
    public static JWWindowsNativeAPI getInstance() {
        return (JWWindowsNativeAPI) JWNativeAPI.getInstance();
    }

    public native boolean initJWCom();

    public native JWWmiQueryResult queryJWCom(String query);

    public native void disconnectJWCom();

    @Override
    public WMIResults queryWMI(String wmiQuery) {
        // Delegates to JWWmi, not to the native queryJWCom declared above.
        return JWWmi.runQuery(wmiQuery);
    }


    public native boolean regDeleteValue(String hive, String subkey, String valueName);

    public native boolean regDeleteKey(String hive, String subkey, String keyName);

    public native boolean regSetBinary(String hive, String subkey, String valueName, byte[] value,
            int valueLen, String valueType);

    public native boolean regSet(String hive, String subkey, String valueName, String value,
            String valueType);

    /**
     * This and regGetChildren override a supertype method, so callers holding only that supertype
     * reach this native code.
     */
    @Override
    public native String regGet(String hive, String subkey, String valueName);

    @Override
    public native String[] regGetChildren(String hive, String subkey);

    public native boolean regCreateKey(String hive, String subkey);

    public native String getWindowsEnv(String varName);

    //windows-specific
    public native String getWindowsUserProgramsFolder();

    //windows-specific
    public native String getWindowsAllProgramsFolder();

    //windows-specific
    public native void setForceOnTop(String windowTitle);

    //windows-specific
    public native String getUsernameForSession(int sessionId);

    public native String getShortPath(String path);

    public native String getEnvShortPath(String envName);

    public native String getHostname();

    public native int getTsMySessionId();

    public native int getTsConsoleSessionId();

    /**
     * Reports the bitness as the native side sees it, not the JVM's os.arch property.
     */
    public native boolean is32Bit();

    public native boolean setAppID(String aumID);

    public native void createShortcut(String pathToExecutable, String shortcutName,
            String pathToShortcut, String arguments, String description, int showCmd);

    public native void createShortcutWithID(String pathToExecutable, String shortcutName,
            String pathToShortcut, String arguments, String description, int showCmd, String aumID);

    public native boolean terminateProcess(int pid);

    public native String getSpecialFolderPath(int folder);

    /**
     * Return true on success.
     */
    public native boolean setProcessPriorityHigh(int pid);

    /**
     * Return true on success.
     */
    public native boolean setProcessPriorityLow(int pid);

    /**
     * Return true on success.
     */
    public native boolean setProcessPriorityNormal(int pid);

    public native String getSidForUsername(String username);

    //fills out the given osVersionInfo structure
    public native void getWindowsVersionInfo(JWWindowsOS.OSVersionInfo osVersionInfo);

    // Uses the native call, locating the window by its title.
    public void setFrameAlwaysOnTop(Frame frame) {
        // Only the title reaches the native side, so the frame is identified by its current title
        // alone.
        setForceOnTop(frame.getTitle());
    }

    public void setWindowAlwaysOnTop(Window window) {
        // No native call here, so a window without a title can still be pinned.
        window.setAlwaysOnTop(true);
    }

    public native boolean isProcessDPIAware();
}
