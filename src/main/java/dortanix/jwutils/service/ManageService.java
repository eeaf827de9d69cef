/*
 * Runs as a short-lived helper process that installs, reinstalls or removes the app as an
 * operating-system service, with separate branches for Windows, macOS and every other OS, and with
 * all settings taken from app launch properties. The constructor does the whole job in order: open
 * an optional mapped-file channel back to a caller, perform the action, run an optional
 * postinstall class, send COMMAND_COMPLETE, then pause before main exits the process. While a
 * messenger exists, println and printStackTrace send output over the channel instead of the
 * console. Service names come from the ServiceName property in three forms used by the different
 * platforms.
 */
package dortanix.jwutils.service;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import valriza.files.FileUtilJW;
import valriza.message.Message;
import valriza.message.mappedfile.MFMessageHandlerJW;
import valriza.message.mappedfile.MessageHandlerJW;
import valriza.ostools.OSJW;
import valriza.ostools.RunCommandGetOutputJW;
import valriza.service.linux.LinuxServiceManager;
import valriza.service.macos.MacOSServiceManager;
import valriza.service.windows.WindowsServiceManager;
import valriza.stream.MappedChannel;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;
import dortanix.updater.GenericUpdater;
import dortanix.updater.JWApp;

public class ManageService implements MessageHandlerJW {
	
	/**
	 * Falls back to standard output when no channel was opened or after closed has cleared
	 * messenger.
	 */
	private void println(String s) {
		if (messenger != null) messenger.println(s);
		else System.out.println(s);
	}
	
	private void printStackTrace(Throwable t){
		if (messenger != null) messenger.printStackTrace(t);
		else t.printStackTrace();
	}
	
	/**
	 * Message codes for the caller on the channel; only COMMAND_COMPLETE is sent here, at the end
	 * of the constructor.
	 */
	public static final int COMMAND_COMPLETE = 0xA0001;
	public static final int COMMAND_ERROR = 0xA0002;
	
	public static final String PROPERTY_SERVICE_NAME = "ServiceName";
	public static final String PROPERTY_SERVICE_PID = "ServicePid";
	
	public static final String PROPERTY_SERVICE_NEEDS_UI = "ServiceNeedsUI";
	public static final String PROPERTY_START_LAUNCHER_PATH = "ServiceStartLauncherPath";
	public static final String PROPERTY_STOP_LAUNCHER_PATH = "ServiceStopLauncherPath";
	public static final String PROPERTY_SERVICE_DIR = "ServiceTargetDir";
	
	public static final String PROPERTY_ACTION = "ServiceAction";
	
	public static final String PROPERTY_CHANNEL_SERVER = "ServiceChannelServer";
	public static final String PROPERTY_CHANNEL_CLIENT = "ServiceChannelClient";
	
	public static final String PROPERTY_POSTINSTALL_MAIN = "ServicePostInstallMain";
	
	public static final String VALUE_ACTION_INSTALL = "ServiceInstall";
	public static final String VALUE_ACTION_REINSTALL = "ServiceReinstall";
	public static final String VALUE_ACTION_REMOVE = "ServiceRemove";
	
	private MFMessageHandlerJW messenger = null;
	
	public ManageService() {
		
		String server = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_SERVER);
		String client = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_CLIENT);
		
		// Both paths empty means nothing is listening. Otherwise the channel is opened as the
		// client side, and any failure leaves messenger null so output stays on the console.
		if (server.length() == 0 && client.length() == 0) {
			System.out.println("[ManageService] Initialised with no communication");
		} else {
		
			File serverFile = new File(server);
			File clientFile = new File(client);
			
			System.out.println("[ManageService] ServerFile = "+serverFile.getAbsolutePath()+" (exists = "+serverFile.exists()+")");
			System.out.println("[ManageService] ClientFile = "+clientFile.getAbsolutePath()+" (exists = "+clientFile.exists()+")");
			
			try {
				System.out.println("[ManageService] Initialising communication channel as client");
				MappedChannel channel = MappedChannel.openAsClient(serverFile, clientFile, 30000);
				System.out.println("[ManageService] Initialising message handler");
				messenger = new MFMessageHandlerJW(channel, this);
			} catch (Throwable t) {
				System.out.println("[ManageService] messenger failed:");
				t.printStackTrace();
			}
		}
		
		println("[ManageService] Starting up service manager");
		
		String action = JWSystem.getAppLaunchProperty(PROPERTY_ACTION);
		
		println("[ManageService] Action is '"+action+"'. Processing...");
		
		// A missing action returns at once, skipping the postinstall step and the completion
		// message. An unrecognised action neither installs nor removes but still reaches both.
		if (action == null) {
			
			println("[ManageService] No action specified. Returning.");
			return;
			
		} else if (action.equals(VALUE_ACTION_INSTALL) || action.equals(VALUE_ACTION_REINSTALL)) {
			
			// Reinstall removes first and carries on to install even if removal throws.
			if (action.equals(VALUE_ACTION_REINSTALL)) {
				try {
					removeService();	
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}
			
			//See if we need to install a GUI service
			String needsUIString = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NEEDS_UI);
			boolean needsUI = false;
			if (needsUIString != null) {
				// parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
				// leave needsUI false.
				needsUI = Boolean.parseBoolean(needsUIString);
			}
			
			println("[ManageService] Service needsUI is "+needsUI);
			
			installService(needsUI, false);
			
		} else if (action.equals(VALUE_ACTION_REMOVE)) {
			
			removeService();
		}
		
		//Check for the postinstall java class and perform it
		println("[ManageService] Checking for elevated postinstall class");
		String postinstall = JWSystem.getAppLaunchProperty(PROPERTY_POSTINSTALL_MAIN);
		if (postinstall == null) {
			println("[ManageService] No postinstall class specified.");
		} else {
			try {
				println("[ManageService] Loading postinstall class "+postinstall);
				// The named class must be loadable here and declare a static main(String[]). It is
				// called with an empty argument array, and any failure goes to standard error
				// rather than the channel.
				Class<?> clazz = Class.forName(postinstall);
				Method main = clazz.getDeclaredMethod("main", new Class[] { String[].class });
				println("[ManageService] Invoking postinstall class "+postinstall);
				main.invoke(null, new Object[] { new String[] {} });
				println("[ManageService] Postinstall class done");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		println("[ManageService] Finished. Sending complete notification.");
		
		if (messenger != null) messenger.sendMessage(new Message(COMMAND_COMPLETE));
		
		try {
			// Keeps the process from exiting straight after the completion message is sent, since
			// main calls System.exit as soon as the constructor returns.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		
		new ManageService();
		
		System.exit(0); //Kill it all, in case anything is non-daemon
	}
	
	/**
	 * Copies the bundled executable into the shared JWApps folder on every call and returns the
	 * target path even when the copy failed, so that file may be stale or absent.
	 */
	public static File getSimpleServiceExe() {
		File master = JWSystem.getMasterFolder();
		File shared = JWApp.getJWAppsFolder(master);
		File targetFile = new File(shared, "SimpleService.exe");
		File simpleServiceFile = GenericUpdater.getSimpleServiceExe();
		
		//copy the bundled exe into the shared apps folder every time
		try {
			FileUtilJW.copy(simpleServiceFile, targetFile);
		} catch (Throwable e) {
			//copy failures are ignored
		}
		return targetFile;
	}

	/**
	 * "My Service" becomes "myservice"; this form names the Windows .service file and the Linux
	 * service.
	 */
	private static String getShortName() {
		String serviceName = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NAME);
		return serviceName.replace(" ", "").toLowerCase();
	}
	
	/**
	 * "My Service" becomes "my.service"; this form is the name passed to MacOSServiceManager.
	 */
	private static String getDotName() {
		String serviceName = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NAME);
		return serviceName.replace(" ", ".").toLowerCase();
	}
	
	private static String getFullName() {
		return JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NAME);
	}
	
	private void removeService() {
		
		println("[ManageService] Removing service");
		
		String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);
		
		try {
			if (OSJW.isWindows()) {
				
				// Removal uses the same <shortname>.service file that install writes, then deletes
				// it.
				File dotServiceFile = new File(serviceDir, getShortName() + ".service");
				File simpleServiceFile = getSimpleServiceExe();
				WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
				manager.removeService(dotServiceFile);
				dotServiceFile.delete();
				
			} else if (OSJW.isMacOS()) {
				
				// The finally block makes removal run even when unloading throws.
				try {
					MacOSServiceManager.unloadAgent(getDotName(), System.out);
				} finally {
					MacOSServiceManager.removeAgent(getDotName(), System.out);
				}
				
			} else {
				
				// Same four settings as in uninstallService and installService.
				LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99", "0");
				try {
					// Stop and remove use the same short name; remove runs even if stop throws.
					manager.stop(getShortName());
				} finally {
					manager.remove(getShortName());
				}
			}
		} catch (Throwable t) {
			printStackTrace(t);
		}
		
		// This runs even when the platform removal above failed. On Windows the pid is ignored;
		// elsewhere a non-numeric pid throws inside this try and is only printed.
		try {
			//On non-Windows systems also try to kill the running service process directly
			String pid = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_PID);
			if (!OSJW.isWindows()) {
				System.out.println("[ManageService] Service pid is "+pid);
				System.out.println("[ManageService] Attempting to terminate process...");
				System.out.println("[ManageService] Did terminate complete? "+JWGenericOS.terminateProcess(Integer.parseInt(pid)));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Creates an empty servicealive marker in the JWApps folder if it is missing and returns it,
	 * or returns null if it cannot be created.
	 */
	public static File getLivenessFile() {
		
		File livenessFile = new File(JWApp.getJWAppsFolder(JWSystem.getMasterFolder()), "servicealive");
		if (!livenessFile.exists()) {
			try {
				livenessFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return livenessFile;
	}

	private void installService(boolean needsUI, boolean processWillFork) {
		
		try {

			println("[ManageService] Installing service");
			
			//Install the app as a service
			String starterPath = JWSystem.getAppLaunchProperty(PROPERTY_START_LAUNCHER_PATH);
			String stopperPath = JWSystem.getAppLaunchProperty(PROPERTY_STOP_LAUNCHER_PATH);
			String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);
			// No liveness file is passed, so the Windows .service file is written with null in
			// that place.
			installService(starterPath, stopperPath, serviceDir, null, needsUI, processWillFork);
			
		} catch (Throwable t) {
			printStackTrace(t);
		}
	}
	
	/**
	 * Compared with removeService: on Windows the .service file is left in place; on macOS the
	 * master folder tree is first set to mode 755, then both the agent and the daemon are removed;
	 * on Linux a failing stop skips remove. Exceptions reach the caller.
	 */
	private static void uninstallService(String serviceDir) throws Exception {
		if (OSJW.isWindows()) {
			
			File dotServiceFile = new File(serviceDir, getShortName() + ".service");
			File simpleServiceFile = getSimpleServiceExe();
			WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
			manager.removeService(dotServiceFile);
			
		} else if (OSJW.isMacOS()) {
			
			File master = JWSystem.getMasterFolder();
			
			RunCommandGetOutputJW.runCommandGetOutput(new String[] {"chmod", "-R", "755", master.getCanonicalPath()});
			
			try {
				MacOSServiceManager.removeAgent(getDotName(), System.out);
			} finally {
				MacOSServiceManager.removeDaemon(getDotName(), System.out);
			}
			
		} else {
			
			LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99", "0");
			manager.stop(getShortName());
			manager.remove(getShortName());
			
		}
	}
	
	private static void installService(String launcherPath, String stopPath, String serviceDir, File livenessFile, boolean needsUI, boolean processWillFork) throws Exception {
		if (OSJW.isWindows()) {

			//The livenessFile can be null

			File dotServiceFile = new File(serviceDir, getShortName() + ".service");
			
			File simpleServiceFile = getSimpleServiceExe();
			WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
			// The .service file is written before any old service is removed. Removal errors are
			// ignored because there may be no existing service, and the 500 ms sleep separates
			// removal from installation.
			manager.writeDotServiceFile(dotServiceFile, getShortName(), getFullName(), new File(serviceDir), launcherPath, new File(serviceDir), stopPath, false, false, livenessFile);
			
			try {
				System.out.println("[ManageService] Removing any existing Windows service");
				manager.removeService(dotServiceFile);
				System.out.println("[ManageService] Done removing any existing Windows service");
			} catch (Throwable x) {}
			
			try {
				Thread.sleep(500);
			} catch (Throwable x) {}

			System.out.println("[ManageService] Installing Windows service");
			manager.installService(dotServiceFile);
			System.out.println("[ManageService] Done installing Windows service");
			
		} else if (OSJW.isMacOS()) {
			
			System.out.println("[ManageService] Installing OSX agent");
			
			//Services that need a GUI are installed as an agent and loaded straight away;
			//background services are installed as a daemon that opens the launcher
			
			if (needsUI) {
				// open -a starts launcherPath as an application, and -W makes open wait until it
				// quits.
				MacOSServiceManager.installAgent(getDotName(), new String[]{"open", "-W", "-a", launcherPath}, new File(serviceDir), new String[] {"Aqua", "LoginWindow"}, System.out, false);
				System.out.println("[ManageService] Loading OSX agent");
				MacOSServiceManager.loadAgent(getDotName(), System.out); //load the agent now rather than waiting for the next login
				System.out.println("[ManageService] Loaded OSX agent");
			} else {
				MacOSServiceManager.installDaemon(getDotName(), new String[]{"open", "-W", "-a", launcherPath}, new File(serviceDir), null, System.out);
				System.out.println("[ManageService] Loading OSX daemon");
				MacOSServiceManager.loadDaemon(getDotName(), System.out);
				System.out.println("[ManageService] Loaded OSX daemon");
			}
			
		} else {
			
			System.out.println("[ManageService] Installing Linux service");
			
			LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99", "0");
			
			//The livenessFile is not used for Linux
			
			manager.installAndStart(getShortName(), getShortName(), "\""+launcherPath+"\"", null, "\""+serviceDir+"\"", false, processWillFork);
			System.out.println("[ManageService] Installed Linux service");
		}
	}

	/**
	 * Incoming messages are ignored; the channel is used only to send output and the completion
	 * code.
	 */
	@Override
	public void handleMessage(Message m) {
		// do nothing
	}

	@Override
	public void closed() {
		// Clearing messenger makes later println and printStackTrace calls fall back to the
		// console.
		if (messenger != null) messenger.close();
		messenger = null;
	}
}
