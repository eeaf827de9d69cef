/*
 * Installs, reinstalls and removes an OS service for the running app. It first creates start and
 * stop launcher shortcuts in a per-app folder under the folder shared by all app versions, then
 * forks a service-management virtual app, possibly elevated, to do the work. The request reaches
 * the forked app as launch properties, and the reply comes back over a memory-mapped channel whose
 * two temp files are named in those properties. ServiceMessageHandler turns the reply into a
 * result flag and an error, and wakes the caller, which waits on a private lock for up to 30
 * seconds. Whether the service is running, and its PID, come from a lock file in the shared
 * folder; on Windows, restart-on-failure is set by writing a registry value.
 */
package dortanix.jwutils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import valriza.files.FileLockUtil;
import valriza.message.Message;
import valriza.message.mappedfile.MFMessageHandlerJW;
import valriza.message.mappedfile.MessageHandlerJW;
import valriza.ostools.OSJW;
import valriza.stream.MappedChannel;
import valriza.stream.StreamUtils;

import dortanix.jwutils.service.ManageService;
import dortanix.updater.JWCentralisedPermissions;
import dortanix.updater.JWLaunchProperties;

public class JWService
{
    /**
     * When non-null, this wins over every other naming rule in initManageServiceVirtualApp. It is
     * static and shared by all callers, and nothing in this class sets it back to null.
     */
    static String serviceName = null;
    
    public static void setDefaultServiceName(String name)
    {
        serviceName = name;
    }
    
    /**
     * Fixes the name at call time from the current app and bundle names. For example, bundle
     * "Suite" with app "Agent" gives "Suite Agent", while a null or empty app name gives just
     * "Suite".
     */
    public static void useFullyQualifiedDefaultServiceName()
    {
        String name = JWSystem.getMyAppName();
        if (name == null || name.length() == 0)
            serviceName = JWSystem.getAppBundleName();
        else serviceName = JWSystem.getAppBundleName() + " " + name;
    }
    
    /**
     * Unlike getDefaultServiceName, this also falls back to the bundle name for an empty app name.
     * isServiceRunning and getServicePID append ".lock" to the result.
     */
    private static String getServiceLockFileName()
    {
        String name = JWSystem.getMyAppName();
        if (name == null || name.length() == 0)
            return JWSystem.getAppBundleName();
        return name;
    }
    
    /**
     * Reports only whether the lock file is locked right now; it does not read the file.
     */
    public static boolean isServiceRunning()
    {
        File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
        File lockFile = new File(parentDirectory, getServiceLockFileName() + ".lock");
        return FileLockUtil.isFileCurrentlyLocked(lockFile);
    }
    
    /**
     * Takes a shared lock and reads the whole lock file as ISO-8859-1 text, returning that text
     * unparsed. It returns null when the file does not exist or the read throws. The lock is
     * released in the outer finally after the stream has closed, on success and on error alike.
     */
    public static String getServicePID()
    {
        File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
        File lockFile = new File(parentDirectory, getServiceLockFileName() + ".lock");
        
        if(lockFile.exists())
        {
            FileLockUtil.LockResult lr = FileLockUtil.sharedLockFile(lockFile, false);
            try
            {
                FileInputStream rdr = new FileInputStream(lockFile);
                try
                {
                    return StreamUtils.readAllAsStringISO88591(rdr);
                }
                finally {
                    rdr.close();
                }
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                return null;
            }
            finally
            {
                FileLockUtil.releaseLock(lr);
            }
        }
        
        return null;
    }
    
    private static File getServiceLauncherShortcutDirectory()
    {
        File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
        // The launchers live in a subfolder named after the app (or the bundle when the app name
        // is null) inside the folder shared by all app versions. Start and stop launchers share
        // this folder.
        return new File(parentDirectory, getDefaultServiceName());
    }
    
    private static File getOrCreateServiceStartLauncher(String startServiceVirtualApp) throws IOException
    {
        // The shortcut name is "Start" plus the app name. removeService rebuilds these exact names
        // to find the launchers, so both places must change together.
        return getOrCreateSgServiceLauncher("Start" + JWSystem.getMyAppName(), startServiceVirtualApp);
    }

    private static File getOrCreateServiceStopLauncher(String stopServiceVirtualApp) throws IOException
    {
        return getOrCreateSgServiceLauncher("Stop" + JWSystem.getMyAppName(), stopServiceVirtualApp);
    }

    /**
     * Makes the folder if it is missing, then saves a launcher for the virtual app with no UI that
     * carries the lock file name. Central permissions are applied to the saved file before it is
     * returned.
     */
    private static File getOrCreateSgServiceLauncher(String shortcutName, String vapp) throws IOException
    {
        File targetDirectory = getServiceLauncherShortcutDirectory();

        if (!targetDirectory.exists())
        {
            targetDirectory.mkdirs();
        }

        Properties shortcutOptions = new Properties();

        shortcutOptions.setProperty("show_no_ui", "true");

        String name = getServiceLockFileName();
        // The launcher gets the same lock file name that isServiceRunning and getServicePID check.
        shortcutOptions.setProperty("jwservice_lockfile", name);
        
        System.out.println("[JWService] Creating " + shortcutName + " launcher shortcut for virtual app (" + vapp + ")");
        File launcher = JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, shortcutOptions, false);
        
        JWCentralisedPermissions.setPermissionsForJWServiceLauncher(launcher);
        
        return launcher;
    }
    
    
    /**
     * The shorter overloads pass null for the stop app, update URL and post-install class. The
     * installService variants never uninstall first; the reinstallService variants always do.
     */
    public static void installService(String startVirtualApp,boolean requiresUI) throws Exception
    {
        installService(startVirtualApp, null, null, requiresUI);
    }

    public static void installService(String startVirtualApp, String stopVirtualApp, boolean requiresUI) throws Exception
    {
        installService(startVirtualApp, stopVirtualApp, null, requiresUI);
    }

    public static void installService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL,
                                      boolean requiresUI) throws Exception
    {
        installService(startVirtualApp, stopVirtualApp, overrideUpdateURL, requiresUI, null);
    }

    public static void installService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL,
                                      boolean requiresUI, String serviceElevatedPostinstallClass) throws Exception
    {
        doInstallService(startVirtualApp, stopVirtualApp, overrideUpdateURL, requiresUI, false, 
                        serviceElevatedPostinstallClass);
    }

    public static void reinstallService(String startVirtualApp, boolean requiresUI) throws Exception
    {
        reinstallService(startVirtualApp, null, null, requiresUI, null);
    }

    public static void reinstallService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL,
                                        boolean requiresUI, String serviceElevatedPostinstallClass) throws Exception
    {
        doInstallService(startVirtualApp, stopVirtualApp, overrideUpdateURL, requiresUI, true, 
                        serviceElevatedPostinstallClass);
    }

    /**
     * Launchers are created first because their canonical paths go into the launch properties. The
     * override URL is applied only when the current update URL has at most one character, such as
     * an empty one. The management app is then forked with ServiceInstall or ServiceReinstall, and
     * this method blocks until the handler answers or the wait ends.
     */
    static private void doInstallService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL,
                                         boolean requiresUI, boolean uninstallFirst,
                                         String serviceElevatedPostinstallClass) throws Exception
    {
        System.out.println("[JWService] Install service requested");

        File starter =  getOrCreateServiceStartLauncher(startVirtualApp);
        
        // Without a stop virtual app, no stop launcher is made and ServiceStopLauncherPath is left
        // out.
        File stopper = null;
        if (stopVirtualApp != null)
        {
            stopper = getOrCreateServiceStopLauncher(stopVirtualApp);
        }

        // override specified update URL if we don't have one
        if (JWSystem.getUpdateURL().length() <= 1 && overrideUpdateURL != null)
            JWSystem.overrideSourceLauncherUpdateURL(overrideUpdateURL);
        
        final Object INSTALL_REMOVE_LOCK = new Object();
        
        // The monitor is held across the fork and the channel setup. A reply that arrives early
        // blocks in the handler's synchronized block until wait releases the monitor, so its
        // notify cannot be lost.
        synchronized (INSTALL_REMOVE_LOCK)
        {        
            System.out.println("[JWService] Initialising manage service virtual app");

            Properties launchProps = new Properties();
            launchProps.setProperty("ServiceStartLauncherPath", starter.getCanonicalPath());

            if (stopper != null)
            {
                launchProps.setProperty("ServiceStopLauncherPath", stopper.getCanonicalPath());
            }

            launchProps.setProperty("ServiceNeedsUI", Boolean.toString(requiresUI));

            if (serviceElevatedPostinstallClass != null)
            {
                launchProps.setProperty("ServicePostInstallMain", serviceElevatedPostinstallClass);
            }

            ServiceMessageHandler handler = new ServiceMessageHandler(INSTALL_REMOVE_LOCK);
            if (uninstallFirst)
            {
                initManageServiceVirtualApp(launchProps, "ServiceReinstall", handler);
            }
            else
            {
                initManageServiceVirtualApp(launchProps, "ServiceInstall", handler);
            }
            
            // Returns on notify or after 30000 ms. Only the result flag decides success: a close
            // or a timeout without COMMAND_COMPLETE leaves it false, and with no error set the
            // generic exception is thrown.
            INSTALL_REMOVE_LOCK.wait(30000);
            if(!handler.serviceInstallUninstallResult)
            {
                if(handler.error != null)
                {
                    throw handler.error;
                }
                else
                {
                    throw new Exception("Service removal timed out.");
                }
            }
        }
    }

    /**
     * Finds the launchers by the same "Start" and "Stop" names that install used. The stop path is
     * sent only if that file exists, and the PID only when getServicePID returns one. Waiting and
     * failure work exactly as in doInstallService.
     */
    public static void removeService() throws Exception
    {
        File targetDirectory = getServiceLauncherShortcutDirectory();

        File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Start" + JWSystem.getMyAppName());
        File stopper =JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Stop" + JWSystem.getMyAppName());
        
        final Object INSTALL_REMOVE_LOCK = new Object();
        
        synchronized (INSTALL_REMOVE_LOCK)
        {
            Properties launchProps = new Properties();
            launchProps.setProperty("ServiceStartLauncherPath", starter.getCanonicalPath());

            if (stopper.exists())
            {
                launchProps.setProperty("ServiceStopLauncherPath", stopper.getCanonicalPath());
            }

            String pid = getServicePID();
            if (pid != null)
            {
                launchProps.setProperty("ServicePid",pid);
            }
            
            ServiceMessageHandler handler = new ServiceMessageHandler(INSTALL_REMOVE_LOCK);
            initManageServiceVirtualApp(launchProps, "ServiceRemove", handler);
    
            INSTALL_REMOVE_LOCK.wait(30000);
            if(!handler.serviceInstallUninstallResult)
            {
                if(handler.error != null)
                {
                    throw handler.error;
                }
                else
                {
                    throw new Exception("Service removal timed out.");
                }
            }
        }
    }
    
    /**
     * Adds the action, target folder, service name and channel paths to the caller's Properties
     * object, changing it in place. It then forks the management app, opens the channel as server
     * and attaches the handler. The channel is opened after the fork because the forked app holds
     * the other end; openAsServer gets 30000 as its timeout.
     */
    private static void initManageServiceVirtualApp(final Properties properties, String action,
                                                    MessageHandlerJW handler) throws Exception
    {
        File targetDirectory = getServiceLauncherShortcutDirectory();
        properties.setProperty("ServiceAction", action);

        properties.setProperty("ServiceTargetDir", targetDirectory.getCanonicalPath());
        
        // we default to basic service naming unless fully qualified names are enabled
        boolean useFqNames = JWLaunchProperties.getBooleanProperty("PROP_USE_SERVICE_FQ_NAMES", false);
        
        // Precedence is: the explicit serviceName; else, with PROP_USE_SERVICE_FQ_NAMES, "bundle
        // app" or the bundle alone; else the app name or the bundle alone. Only a null app name
        // falls back here, so an empty one is used as it is.
        if(serviceName != null) 
            properties.setProperty("ServiceName", serviceName);
        else
        {
            if (useFqNames) 
            {
                if (JWSystem.getMyAppName() != null) 
                    properties.setProperty("ServiceName", JWSystem.getAppBundleName() + " " + JWSystem.getMyAppName());
                else 
                    properties.setProperty("ServiceName", JWSystem.getAppBundleName());
            }
            else 
            {                        
                if (JWSystem.getMyAppName() != null) 
                    properties.setProperty("ServiceName", JWSystem.getMyAppName());
                else 
                    properties.setProperty("ServiceName", JWSystem.getAppBundleName());
            }       
        }
        
        // The management app itself is launched with no UI, like the service launchers.
        properties.setProperty("show_no_ui", "true");
        
        // The channel files are temp files deleted on JVM exit, readable and writable by their
        // owner only; the forked app runs as this user or elevated, so it can still open them.
        File serverFile = Files.createTempFile("managera", "server").toFile();
        // Each temp file is deleted when this JVM exits, not when the forked app finishes.
        serverFile.deleteOnExit();
        
        File clientFile = Files.createTempFile("managera", "client").toFile();
        clientFile.deleteOnExit();

        properties.setProperty("ServiceChannelServer", serverFile.getAbsolutePath());
        properties.setProperty("ServiceChannelClient", clientFile.getAbsolutePath());

        System.out.println("[JWService] Forking manage remote access service virtual app");

        // Elevation is requested only when a display is available; headless runs fork the app
        // without it.
        boolean elevate = true;
        // no elevation when headless
        if ((GraphicsEnvironment.isHeadless()) || GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance())
            elevate = false;
        
        JWSystem.forkVirtualApp("DortaNix Service Management App", properties, null, elevate, false);

        System.out.println("[JWService] Opening communication channel as server");

        MappedChannel channel = MappedChannel.openAsServer(serverFile, clientFile, 30000);

        System.out.println("[JWService] Initialising message handler");

        // From here on, messages from the forked app reach the handler. This method returns
        // without waiting for them; the caller's wait does that.
        new MFMessageHandlerJW(channel, handler);
    }

    public static class ServiceManagementException extends Exception
    {
        public ServiceManagementException(String reason)
        {
            super(reason);
        }
    }
    
    
    /**
     * Bridges channel messages to the thread waiting on lock. The fields are public so the waiter
     * can read them after it wakes.
     */
    public static class ServiceMessageHandler implements MessageHandlerJW
    {
        private final Object lock;
        
        public boolean serviceInstallUninstallResult = false;
        public ServiceManagementException error = null;
        
        public ServiceMessageHandler(Object lock)
        {
            this.lock = lock;
        }
        
        @Override
        public void handleMessage(Message m)
        {
            switch (m.getType())
            {
                // install/uninstall complete
                case ManageService.COMMAND_COMPLETE:
                {
                    synchronized (lock)
                    {
                        serviceInstallUninstallResult = true;
                        lock.notify();
                    }
                    break;
                }
    
                // install/uninstall error: message and details
                case ManageService.COMMAND_ERROR:
                {
                    // Both string parts are kept, so "Access denied" and "code 5" become "Access
                    // denied (code 5)". The error is set before the lock is taken, so the waiter
                    // sees it once it reacquires the monitor.
                    String message = m.getAsString(0);
                    String details = m.getAsString(1);
                    error = new ServiceManagementException(message+" ("+details+")");
                    
                    synchronized (lock)
                    {
                        serviceInstallUninstallResult = false;
                        lock.notify();
                    }
                    
                    break;
                }

                // Other message types are ignored and do not wake the waiter.
                default:
                {
                    break;
                }
            }
        }
        
        @Override
        public void closed()
        {
            synchronized (lock)
            {
                System.out.println("[ServiceMessageHandler] Closing channel");
                
                // A closed channel without a completion counts as failure. A close does not undo
                // an earlier completion; it only wakes the waiter.
                
                lock.notify();
            }
        }
    }

    /**
     * Names the launcher folder. Only a null app name falls back to the bundle name.
     */
    public static String getDefaultServiceName()
    {
        if (JWSystem.getMyAppName() != null) 
            return JWSystem.getMyAppName();
        else 
            return JWSystem.getAppBundleName();
    }
    
    /**
     * Acts only on Windows; on other systems it returns at once. It writes under the services key
     * named by the serviceName parameter, which hides the static field of the same name.
     */
    public static void setServiceRestartOnFailure(String serviceName, boolean on, boolean neverGiveUp)
    {
        if (OSJW.isWindows())
        {
            // These bytes are written as-is to the service's FailureActions registry value.
            // Only the action words change with on and neverGiveUp; every other byte is fixed,
            // so turning restarts off leaves the rest of the service key untouched.
            byte []failureActions = 
                {
                    (byte)0x80,(byte)'Q', (byte)1, 0,
                    0, 0, 0, 0,
                    0, 0, 0, 0,
                    3, 0, 0, 0,
                    0x14, 0, 0, 0,
                    // first failure - restart after 60 seconds
                    (byte)(on ? 1 : 0), 0, 0, 0,
                    0x60, (byte)0xea, 0, 0,
                    // second failure - restart after 60 seconds
                    (byte)(on ? 1 : 0), 0, 0, 0,
                    0x60, (byte)0xea, 0, 0,
                    // further failures - restart only if neverGiveUp
                    (byte)(on && neverGiveUp ? 1 : 0), 0, 0, 0,
                    0, 0, 0, 0,
                    
                };
                
            try
            {
                // Any exception is printed and swallowed, so callers get no sign that the value
                // was not written.
                JWWindowsRegistry.regSetBinary("HKEY_LOCAL_MACHINE", 
                                             "SYSTEM\\CurrentControlSet\\services\\" + serviceName, 
                                             "FailureActions", 
                                             failureActions, 
                                             "REG_BINARY");
            } 
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }       
    
}
