package com.syrorio.shelp.common;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.util.ui.tabs.TabbedWindow;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.UIUtils;
import com.jw.SHJWUtil;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWLaunchProperties;

import utils.encryption.entropy.TimedEntropyWrap;
import utils.ostools.osx.OSXApplicationInterface;
import utils.ostools.osx.OSXApplicationUtil;
import utils.ostools.win32.OSWin;
import utils.progtools.SafeSystem;
import utils.progtools.net.URLParser;
import utils.stream.FixedByteBuffer;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.customlaf.SimpleHelpLookAndFeel;

/**
 * Common base class for the standalone applications.
 * It acts as the UI and CommonHelpUtil wrapper.
 */
public abstract class CommonStandalone implements OSXApplicationInterface {
	protected JFrame mainFrame;
	
	protected String connectHostname;
	protected int connectPort;
	
	// Utility.
	protected StandaloneHelpUtil helpUtil;
	
	public CommonStandalone(String standaloneIdentifier) {
		// Setup debugging before anything else, to capture
		// whatever is going to go wrong.
    	try {
    		// The debug directory is set before the debug settings load, so the settings and any
    		// later startup failure are recorded there. Failures are printed and startup
    		// continues.
    		CentralDebugging.getInstance().setOptionalDebugDir(JWSystem.getAllAppVersionsSharedFolder());
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	try {
    		// A failure to load the debug settings is ignored without output, and startup
    		// continues.
    		CentralDebugging.getInstance().loadDebugSettings(standaloneIdentifier, true);
    	} catch (Throwable t) {
    	}
		
		try {
			if (OSWin.isWindowsVistaOrAbove()) {
				// App ID is used by Windows when grouping programs together.
				String id = JWLaunchProperties.getProperty("windows_app_id");
				// Only a non-empty ID is applied. Anything thrown while checking the OS or setting
				// the ID is printed and ignored.
				if (id != null && id.length() > 0) {
					System.out.println("[CommonStandalone] Setting app ID to " + id);
					JWWindowsOS windowsOS = new JWWindowsOS();
					windowsOS.setWindowsAppID(id);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		TimedEntropyWrap.startup();
		FixedByteBuffer.injectIntoStdout();
		
		// The look and feel is set here in the constructor, which always runs before initFrame
		// creates any frame.
		SimpleHelpFrame.setLnf();
		
		// Print and process the launch parameters.
		processParameters();
	}
	
	/**
	 * Checks the command-line args for the install params silent or /S
	 * @param args The command-line arguments.
	 * @return True if silent option found.
	 */
	protected static boolean isSilentInstall(String[] args) {
		for (String arg : args) {
			if (arg.equalsIgnoreCase("silent") || arg.equalsIgnoreCase("/S")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get the title to set the main frame to.
	 * @return The title.
	 */
	protected String getTitle() {
		// The default is null. tryLoadTranslations passes this value straight to setTitle.
		return null;
	}
	
	/**
	 * The "width" launch property overrides the default when it parses as an int. No range check
	 * is made, so "0" or "-5" is returned as is.
	 */
	protected int getDesiredWidth(int defaultWidth) {
		String desiredWidth = JWSystem.getAppLaunchProperty("width");
		if (desiredWidth != null) {
			try {
				return Integer.parseInt(desiredWidth);
			} catch (NumberFormatException nfe) {}
		}
		return defaultWidth;
	}
	/**
	 * Same rule as getDesiredWidth, using the "height" launch property.
	 */
	protected int getDesiredHeight(int defaultHeight) {
		String desiredHeight = JWSystem.getAppLaunchProperty("height");
		if (desiredHeight != null) {
			try {
				return Integer.parseInt(desiredHeight);
			} catch (NumberFormatException nfe) {}
		}
		return defaultHeight;
	}
	
	public JFrame initFrame() {
		// In the server JVM no frame is created, so mainFrame stays null and helpUtil is built
		// with a null frame.
		if (ServerManagement.isServerJVM()) {
			// Leave mainFrame = null when running in the server JVM.
			System.out.println("[CommonStandalone] Initing without frame (mobile customer)");
		} else {
			// Both setSize overloads re-centre the frame on screen after every resize.
			mainFrame = new SimpleHelpFrame() {
				@Override
				public void setSize(int w, int h) {
					super.setSize(w, h);
					setLocationRelativeTo(null);
				}
				
				@Override
				public void setSize(Dimension d) {
					super.setSize(d);
					setLocationRelativeTo(null);
				}
			};
			mainFrame.setMinimumSize(SimpleHelpLookAndFeel.scaledDimension(400, 300));
			
			// Setup window event listeners.
			mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			// Because the close button does nothing by default, every close goes through
			// startCloseRequest. This lets helpUtil or canClose refuse it.
			mainFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent windowEvent) {
					startCloseRequest();
				}});
			
			// Add the About, Preferences, Quit menu items (for mac).
			OSXApplicationUtil.macOSXRegistration(this);
			
			// Set frame icons from the list.
			TabbedWindow.setImageListUsingReflection(mainFrame, true);
		}
		
		// Init the helpUtil.
		helpUtil = new StandaloneHelpUtil(mainFrame);
		
		return mainFrame;
	}
	
	/**
	 * Runs the quit request on a background thread, and exits
	 * if the quit is allowed.
	 */
	private InvokeCloseThread activeCloseThread = null;
	/**
	 * This lock guards activeCloseThread, so at most one close thread runs at a time. Close
	 * requests made while one is pending are dropped.
	 */
	private final Object invokeCloseLock = new Object();
	class InvokeCloseThread extends Thread {
		public InvokeCloseThread() {
			super("InvokeCloseThread");
			// The thread starts itself when constructed. It is only created under invokeCloseLock
			// in startCloseRequest.
			start();
		}
		@Override
		public void run() {
			if (quitRequested()) {
				System.out.println("[CommonStandalone] Exiting.");
        		SafeSystem.exit(0, SafeSystem.SafeSystemIDs.COMMON_HELP_UTIL);
			}
			// Reached only when quit was refused. Clearing the field lets a later close request
			// start a new thread.
			synchronized(invokeCloseLock) {
				activeCloseThread = null;
			}
		}
	}
	
	/**
	 * Start the close request by creating an InvokeCloseThread.
	 */
	public void startCloseRequest() {
		synchronized(invokeCloseLock) {
			if (activeCloseThread == null) {
				activeCloseThread = new InvokeCloseThread();
			}
		}
	}
	
	/**
	 * Called when quit is invoked.
	 * Check if we can close, close connections, etc.
	 * @return True if we should quit.
	 */
	private boolean quitRequested() {
		// This is expected to run on InvokeCloseThread. On the EDT it only logs a stack trace and
		// then carries on.
		if (SwingUtilities.isEventDispatchThread()) {
			System.out.println();
			System.out.println("[CommonStandalone] EDT Access Detected!");
			new Exception().printStackTrace();
			System.out.println();
		}
		
		// helpUtil takes precedence: if it handles the close, quit is refused without consulting
		// canClose.
		if (helpUtil.requestWindowClose()) {
			System.out.println("[CommonStandalone] Window close requested, but handled by CommonHelpUtil");
			return false;
		}
		
		// If we can't close, then quit fails.
		if (!canClose()) {
			return false;
		}
		
		System.out.println("[CommonStandalone] Detected closing. Cleaning up.");
		
		// The frame is hidden before disconnecting. Disconnect failures are ignored so that the
		// quit still goes ahead.
		mainFrame.setVisible(false);
		
		// Disconnect from the helpUtil incase there is an active session going.
		try {
			System.out.println("[CommonStandalone] Disconnecting.");
			helpUtil.controller.disconnectAll(true, true);
		} catch (Throwable t) {
		}
		
		return true;
	}
	
	/**
	 * Check if it is safe to close. Subclasses can override
	 * this to prevent the user from exiting.
	 */
	protected boolean canClose() {
		return true;
	}
	
	protected boolean tryLoadTranslations() {
		try {
			System.out.println("[CommonStandalone] Trying to load translations...");
			helpUtil.loadTranslations();
			// The title is set only after translations load, so a subclass getTitle can return
			// translated text.
			if (mainFrame != null) {
				mainFrame.setTitle(getTitle());
			}
			return true;
		} catch (Exception ex) {
			System.out.println("[CommonStandalone] Unable to load translations: " + ex.getMessage() + "(" + ex.getClass().getName() + ")");
		}
		
		return false;
	}
	
	/**
	 * Load the server hostname and port from the launch properties.
	 */
	protected void loadConnectionSettingsFromJW() {
		// Get the variables for server.
		String updateURL = JWSystem.getAppLaunchProperty("update_url");
		getServerUrlFromUpdateUrl(updateURL);
	}
	
	protected abstract MatchedVersionServerUnavailableDialog showUnavailableDialog();

	/**
	 * Attempt to connect to the server (with translations). Exit on failure.
	 */
	protected void establishConnectionToServer(boolean rescueMode) {
		// This can be called before the JFrame is made, so can't make any assumptions about calling on EDT.
		System.out.println("[CommonStandalone] Trying to connect to server...");
		
		// Get the variables for server.
		loadConnectionSettingsFromJW();
		
		boolean success = tryLoadTranslations();
		// Loops until translations load or the user chooses to exit, with exit code 1. Settings
		// are re-read on each attempt, so a changed update_url is picked up.
		while (!success) {
			MatchedVersionServerUnavailableDialog dialog = showUnavailableDialog();
			if (dialog.isExit()) {
				// Got users approval to exit. Close down.
				SafeSystem.exit(1, SafeSystem.SafeSystemIDs.COMMON_HELP_UTIL);
			}
			
			// Else reload the details from DortaNix and try again.
			loadConnectionSettingsFromJW();
			success = tryLoadTranslations();
		}
		
		translationsLoaded();
		
		try {
			// Branding uses the same host and port that just served translations. Failures are
			// only logged.
			ClientBranding.startBrandingDownload(SHJWUtil.getUpdateURLProtocol() + "://" + connectHostname + ":" + connectPort + "/", 3);
		} catch (Throwable t) {
			System.out.println("[CommonHelp] Unable to load branding from server " + t.getMessage());
		}
		
		// Connect must have passed with the correct host:port,
		// so now we can load them libraries.
		helpUtil.loadNativeLibraries(rescueMode);
		
		// Runs after the native libraries load, which in turn need the connection to have
		// succeeded.
		UIUtils.initJOptionPaneTranslations();
	}
	
	/**
	 * Called after translations have been loaded and
	 * the connection to the server has been established.
	 */
	protected void translationsLoaded() {}
	
	/**
	 * Print the parameters out, if they are present, and then process them.
	 */
	protected void processParameters() {
		System.out.println("[CommonStandalone] Printing out all parameters");
		for (int i = 0; i < SHParameters.getAllParameters().length; i++) {
			String propertyKey = SHParameters.getAllParameters()[i];
	    	String propertyResult = JWSystem.getAppLaunchProperty(propertyKey);
    		if (propertyResult != null && propertyResult.length() > 0) {
    			// Any key containing "password", in any case, has its value masked. Unset or empty
    			// values are not printed.
    			if (propertyKey != null && propertyKey.toLowerCase().contains("password")) {
    				System.out.println("[CommonStandalone] Parameter " + propertyKey + " = ********");
    			} else {
    				System.out.println("[CommonStandalone] Parameter " + propertyKey + " = " + propertyResult);
    			}
    		}
		}
		
		// Get the variables for server.
		String updateURL = JWSystem.getAppLaunchProperty("update_url");
		
    	try {
    		// A failure here is only printed, leaving connectHostname null and connectPort 0 until
    		// a later reload.
    		getServerUrlFromUpdateUrl(updateURL);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		System.out.println("[CommonStandalone] Startup Hostname=" + connectHostname + " Port=" + connectPort);
	}
	
	private void getServerUrlFromUpdateUrl(String updateURL) {
		// updateURL must be non-null. The launcher's "not set up" text is kept as the hostname,
		// with port 8008, so later code sees a non-null host.
		if (updateURL.contains("JWLaunchProperties not set up")) {
			// Keep the hostname non-null so that we can keep running.
			connectHostname = updateURL;
			connectPort = 8008;
		} else {
			URLParser parser = new URLParser(updateURL);
			connectHostname = parser.getHostname();
			connectPort = parser.getPort(true);
		}
	}
	
	/**
	 * Called when About is invoked.
	 * Does nothing by default.
	 */
	@Override
	public void about() {
	}
	
	/**
	 * Called when Preferences is invoked.
	 * Does nothing by default.
	 */
	@Override
	public void preferences() {
	}
	
	/**
	 * Called when quit is invoked.
	 * Check if we can close, close connections, etc.
	 * @return True if we should quit.
	 */
	@Override
	public boolean quit() {
		return quitRequested();
	}
	
	/**
	 * Tell the OS X utils, that we handle quit requests
	 * and don't rely on the event system.
	 * @return true
	 */
	@Override
	public boolean handlesQuit() {
		// quit() itself decides and performs the shutdown work.
		return true;
	}
	
	/**
	 * Returns whether the 'About' callback should be hooked.
	 * By default this is false.
	 */
	@Override
	public boolean handlesAbout() {
		return false;
	}
	
	/**
	 * Returns whether the 'Preferences' callback should be hooked.
	 * By default this is false.
	 */
	@Override
	public boolean handlesPreferences() {
		return false;
	}
	
	/**
	 * Method that subclasses must implement, to state whether
	 * its a technician or customer console being extended.
	 */
	public abstract boolean isTechnicianConsole();
	
	/**
	 * Implemented by the subclass, to create the actual UI component they want.
	 * @param rpc The main frame.
	 * @param demoConnection Are we currently in a demo connection.
	 * @param rescueSession Is it a rescue session?
	 * @return An implementation of the CommonHelpUIInterface
	 */
	public abstract CommonHelpUIInterface initialiseHelpUI(JFrame rpc,
			boolean demoConnection, boolean rescueSession);

	/**
	 * Wrapper of CommonHelpUtil, that passes off creating the UI
	 * to the current implementation.
	 */
	public class StandaloneHelpUtil extends CommonHelpUtil {
		public StandaloneHelpUtil(JFrame rpc) {
			super(rpc, false, CommonStandalone.this.isTechnicianConsole());
		}
		
		/**
		 * Get the server hostname.
		 * @return The hostname, or null if there is none.
		 */
		@Override
		public String getHost() {
			if (connectHostname == null) {
				return null;
			}
			
			return connectHostname;
		}

		/**
		 * Get the server port.
		 * @return The port, or -1 if there is none.
		 */
		@Override
		public int getPort() {
			// A port of zero or less is reported as -1, meaning none. For example, connectPort 0
			// gives -1, and getCodeBase and getConnectURL then return null.
			if (connectPort <= 0) {
				return -1;
			}
			
			return connectPort;
		}

		/**
		 * Get the codeBase URL of the server.
		 * @return The codeBase, or null if there is no hostname and port.
		 */
		@Override
		public String getCodeBase() {
			if (getHost() == null || getPort() == -1) {
				return null;
			}
			
			return SHJWUtil.getUpdateURLProtocol() + "://" + getHost() + ":" + getPort() + "/";
		}
		
		/**
		 * @return String to be used as connect url (host:port) or null if there is none.
		 */
		@Override
		public String getConnectURL() {
			if (getHost() == null || getPort() == -1) {
				return null;
			}
			
			// Example: host "host" with port 443 gives "host:443", with no protocol.
			return getHost() + ":" + getPort();
		}
		
		@Override
		public Customer getDemoCustomerType() {
			return null;
		}
		
		@Override
		protected CommonHelpUIInterface initialiseUI(JFrame rpc) {
			return initialiseHelpUI(rpc, sdemoConnection, settings.rescueSession);
		}
	}
}
