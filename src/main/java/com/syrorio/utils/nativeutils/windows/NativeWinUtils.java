package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.nativecallback.NativeUtilsMonitor;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import valriza.winutils.WmiOp;

import dortanix.hidden.JWWindowsNativeAPI;

import utils.osstats.ip.IPStatsResult;
import utils.progtools.threads.ThreadManager;

public class NativeWinUtils extends NativeUtils implements WinNativePlugin {

    /**
     * Opens the clipboard, prints its text, its files and each format with its name, and closes it
     * in a finally block. It then repeats the same reads while impersonating the current user, so
     * the two outputs can be compared.
     */
    public static void main(String args[]) throws IOException, UnsupportedFlavorException {
        NativeWinUtils windowsInstance = NativeWinUtils.getWindowsInstance();

        if(windowsInstance.openClipboard()) {
            try {
                System.out.println("Text is: "+windowsInstance.getClipboardAsText());
                System.out.println("Files are: "+Arrays.toString(windowsInstance.getClipboardAsFiles()));
                int formats[] = windowsInstance.getCurrentFormats();
                for(int format : formats) {
                    System.out.println(format+"="+windowsInstance.getNameForFormat(format));
                }
            } finally {
                windowsInstance.closeClipboard();
            }
        } else {
            System.out.println("Open is NOT good");
        }


        windowsInstance.impersonateCurrentUser();
        if(windowsInstance.openClipboard()) {
            try {
                int formats[] = windowsInstance.getCurrentFormats();
                for(int format : formats) {
                    System.out.println("(Impersonated) "+format+"="+windowsInstance.getNameForFormat(format));
                }
                System.out.println("(Impersonated) Files are: "+Arrays.toString(windowsInstance.getClipboardAsFiles()));
                System.out.println("(Impersonated) Text is: "+windowsInstance.getClipboardAsText());
            } finally {
                windowsInstance.closeClipboard();
            }
        } else {
            System.out.println("Open is NOT good");
        }
        // Returns to the process's own identity after the impersonated pass.
        windowsInstance.revertImpersonation();
    }

    /**
     * Runs enableMonitorOff for startMonitorOffThread; the Future it returns is kept in
     * monitorOffThread.
     */
    private final ThreadManager screenBlankingThreadPool = new ThreadManager("NativeWinUtils", 1, 30L, TimeUnit.SECONDS);
    private HashMap<Long, String> eventLogIDToNameMap = new HashMap<Long, String>();

    public NativeWinUtils() {
        NativePluginLoader.throwIfNotWindows();
    }

    public static int TS_GET_SESSION_FAILED = -999;

    /**
     * Casts the shared instance from getInstance, so it throws ClassCastException when that
     * instance is not a NativeWinUtils.
     */
    public static NativeWinUtils getWindowsInstance() {
        return (NativeWinUtils) getInstance();
    }

    public native boolean verifyPassword2(String username, String password, String domain);

    @Override
    public boolean verifyUserCredentials(String username, String password) {
        int backslashIndex = username.indexOf('\\');
        int atIndex = username.indexOf('@');
        if((backslashIndex != -1) && ((atIndex == -1) || (backslashIndex < atIndex )))
        {
            String domain = username.substring(0, backslashIndex);
            username = username.substring(backslashIndex+1);
            return verifyPassword2(username, password, domain);
        }
        else
        {
            return super.verifyUserCredentials(username, password);
        }
    }


    public static class WindowsWorkgroup {
        public final boolean isOnDomain;
        public final String workgroupOrDomain;

        public WindowsWorkgroup(boolean isOnDomain, String domainOrWorkgroup) {
            this.isOnDomain = isOnDomain;
            this.workgroupOrDomain = domainOrWorkgroup;
        }
    }


    public WindowsWorkgroup getComputerDomain() throws Exception {
        try {
            // Only the first Win32_ComputerSystem row is read, and no row gives null. Any failure,
            // including a Throwable from WMI, is rethrown wrapped in a checked Exception.
            Optional<Properties> properties = WmiOp.queryWMIProps("SELECT PartOfDomain,Domain,Workgroup from Win32_ComputerSystem").findFirst();
            if (!properties.isPresent()) return null;
            Properties firstRow = properties.get();
            String domain =  firstRow.getProperty("Domain");
            String workgroup =  firstRow.getProperty("Workgroup");
            String isPartOfDomain =  firstRow.getProperty("PartOfDomain");

            // A missing PartOfDomain or the text "0" means workgroup. Any other value counts as
            // domain membership, so Domain is returned instead of Workgroup.
            boolean partOfDomain = isPartOfDomain == null || isPartOfDomain.equals("0") ? false : true;
            if (partOfDomain) {
                return new WindowsWorkgroup(true, domain);
            } else {
                return new WindowsWorkgroup(false, workgroup);
            }
        } catch (Throwable t) {
            throw new Exception("Unable to determine Windows domain and workgroup", t);
        }
    }


    /**
     * Returns a table with one row per adapter; within this class only getWinNetworkInfo reads it.
     */
    private native Object[][] getNetworkInfo();

    public static class NetworkAdapterInfo extends IPStatsResult {
        /**
         * <p>Sort: smaller indexes means higher priority</p>
         */
        private int index;

    }

    public NetworkAdapterInfo[] getWinNetworkInfo() {
        // Each native row is read as name, description, MAC, IP and gateway; a null result gives
        // null rather than an empty array.
        Object[][] result = getNetworkInfo();
        if(result == null) return null;
        ArrayList<NetworkAdapterInfo> results = new ArrayList<>();
        int index = 0;
        for(Object[] objects : result) {
            NetworkAdapterInfo info = new NetworkAdapterInfo();
            // String concatenation turns a null cell into the text "null" instead of keeping null.
            info.name = ""+objects[0];
            info.description = ""+objects[1];
            String mac = ""+objects[2];
            mac = mac.trim();
            // Drops one trailing colon, so "00:11:22:33:44:55:" becomes "00:11:22:33:44:55".
            if(mac.endsWith(":")) mac = mac.substring(0, mac.length()-1);
            info.macAddress = mac;
            info.ipAddress = ""+objects[3];
            info.gatewayAddress = ""+objects[4];
            // Records the native row order, which serves as the last sort key.
            info.index = index++;
            results.add(info);
        }
        // Adapters whose is000Address is false sort before those where it is true, then
        // non-virtual before virtual. Ties keep the native order through index.
        Collections.sort(results, (o1,o2) -> {
            if(o1.is000Address() != o2.is000Address()) {
                if(o2.is000Address()) return -1;
                return 1;
            } else if(o1.isVirtual() != o2.isVirtual()) {
                if(o2.isVirtual()) return -1;
                return 1;
            } else {
                return o1.index < o2.index ? -1 : o1.index == o2.index ? 0 : 1;
            }
        });
        return results.toArray(new NetworkAdapterInfo[0]);
    }

    public native int disableHardwareAcceleration();
    public native int restoreHardwareAcceleration();

    public native NativeUtilsMonitor[] getMonitorSizes();
    public native void doCtrlAltDel();


    public native int[] getCurrentFormats();

    public native boolean openClipboard();
    public native boolean closeClipboard();
    public native String getClipboardAsText();
    public native String[] getClipboardAsFiles();
    public native String getNameForFormat(int format);

    public native String getDriveLabel(String drive);


    public native String getWindowsEnv(String info);


    public native void pickupWallpaperChange(int wpChangeOptions, String linuxwallpaperchangetoloaddefault);
    private native void enableBlankScreen(String background);
    private native void disableBlankScreen();
    private native void enableMonitorOff();
    private native void disableMonitorOff();

    private Future<?> monitorOffThread = null;

    private final Object BLANK_SCREEN_LOCK = new Object();
    private final Object MONITOR_OFF_LOCK = new Object();

    /**
     * Holding BLANK_SCREEN_LOCK keeps enable and disable from overlapping with each other.
     */
    public void stopBlankScreenThread()
    {
        synchronized (BLANK_SCREEN_LOCK) {
            disableBlankScreen();
        }
    }
    public void startBlankScreenThread(File fileLocation)
    {
        synchronized (BLANK_SCREEN_LOCK) {
            // A null file passes a null background to the native call rather than a path.
            if(fileLocation != null) {
                enableBlankScreen(fileLocation.getAbsolutePath());
            } else {
                enableBlankScreen(null);
            }
        }
    }
    public void startMonitorOffThread()
    {
        synchronized (MONITOR_OFF_LOCK) {
            // Does not start a second task while one is pending or running and has not been
            // cancelled or completed.
            if(monitorOffThread != null && !monitorOffThread.isDone()) return;
            monitorOffThread = screenBlankingThreadPool.runImmediately(this::enableMonitorOff);
        }
    }
    public void stopMonitorOffThread()
    {
        synchronized (MONITOR_OFF_LOCK) {
            // disableMonitorOff runs even when no task was recorded. cancel(false) does not
            // interrupt a task that has already started, so the cancel itself does not stop a
            // running enableMonitorOff.
            disableMonitorOff();
            if(monitorOffThread == null) return;
            monitorOffThread.cancel(false);
            monitorOffThread = null;
        }
    }


    public native boolean setProcessPriorityHigh(int processID);
    public native boolean setProcessPriorityNormal(int processID);

    public native boolean notifyUser(String textToShow, int suppressOptions);

    public native void impersonateCurrentUser();
    public native void revertImpersonation();

    /**
     * True only when this process runs in the same terminal services session as the console.
     */
    public boolean isConsoleSession() {
        int consoleID = JWWindowsNativeAPI.getInstance().getTsConsoleSessionId();
        int myID = JWWindowsNativeAPI.getInstance().getTsMySessionId();
        return consoleID == myID;
    }

    /**
     * Logs the new state to standard output before passing it to the private native hook.
     */
    public void setBlockInputHookEnabled(boolean enabled) {
        System.out.println("[DortaNixNative] Input hook enabled state has changed (now is "+enabled+")");
        setInputHookEnabled(enabled);
    }
    private native void setInputHookEnabled(boolean enabled);

    public native void setMouseHookEnabled(boolean enabled);


    public String getMySessionUserSid() {
        return getUserSidForSession(JWWindowsNativeAPI.getInstance().getTsMySessionId());
    }

    public String getFullUsernameForSession(int sessionID) {
        String username = JWWindowsNativeAPI.getInstance().getUsernameForSession(sessionID);
        String domain = getDomainForSession(sessionID);
        if(domain == null || domain.length() == 0) return username;
        return domain+"\\"+username;
    }
    public native String getDomainForSession(int sessionID);

    /**
     * Resolves the session's full user name, then asks JWWindowsNativeAPI for that name's SID,
     * logging both steps to standard output.
     */
    private String getUserSidForSession(int sessionID) {
        String user = getFullUsernameForSession(sessionID);
        System.out.println("[NativeUtils] User for session "+sessionID+" is "+user);
        String sid = JWWindowsNativeAPI.getInstance().getSidForUsername(user);
        System.out.println("[NativeUtils] Sid for "+user+" is "+sid);
        return sid;
    }

}
