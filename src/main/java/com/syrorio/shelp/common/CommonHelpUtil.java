package com.syrorio.shelp.common;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.utils.nativeutils.NativeUtils;

import java.io.IOException;

import javax.swing.JFrame;

import dortanix.jwutils.JWSystem;

/**
 * Drives one help session for a standalone app: loads the translations from the server, builds
 * the app's UI, and connects the session controller back to the server with the settings from
 * the launch properties.
 */
public abstract class CommonHelpUtil implements ServerUserInterfaceFetcher {

	/**
	 * Told when the user asks to connect again after a session ended.
	 */
	public interface RemoteSupportReconnectListener {
		public void reconnect();
	}

	protected final JFrame rpc;
	protected final boolean isTechnician;
	public final boolean sdemoConnection;

	public final SDesktopServerController controller;
	public final ConnectionSettings settings = new ConnectionSettings();

	private final Object uiLock = new Object();
	private CommonHelpUIInterface ui;
	private NodeLinkStatusListener lastStatus;

	public CommonHelpUtil(JFrame rpc, boolean sdemoConnection, boolean isTechnician) {
		this.rpc = rpc;
		this.sdemoConnection = sdemoConnection;
		this.isTechnician = isTechnician;
		controller = new SDesktopServerController();
		controller.setSimpleDemoConnection(sdemoConnection);
		controller.setGUI(this);
	}

	/** @return The server hostname, or null if there is none. */
	public abstract String getHost();

	/** @return The server port, or -1 if there is none. */
	public abstract int getPort();

	/** @return The server's codebase URL, or null if there is none. */
	public abstract String getCodeBase();

	/** @return host:port to connect to, or null if there is none. */
	public abstract String getConnectURL();

	/** @return The customer type of a demo connection, or null for a real customer. */
	public abstract Customer getDemoCustomerType();

	/** Builds the app's UI in the given frame. */
	protected abstract CommonHelpUIInterface initialiseUI(JFrame rpc);

	/**
	 * Loads the local translations, then the server's customised ones.
	 * @throws IOException If the server can't be reached.
	 */
	public void loadTranslations() throws IOException {
		Language.loadTranslations();
		String codebase = getCodeBase();
		if (codebase == null) {
			throw new IOException("No server address");
		}
		Language.downloadSecondaryTranslations(codebase);
	}

	/**
	 * Called once the server is known to be reachable.
	 * @param rescueMode Whether this is a rescue session.
	 */
	public void loadNativeLibraries(boolean rescueMode) {
		settings.rescueSession = rescueMode;
		boolean available = false;
		try {
			available = NativeUtils.isAvailable();
		} catch (Throwable t) {
			System.out.println("[CommonHelpUtil] Unable to load native utilities: " + t);
		}
		System.out.println("[CommonHelpUtil] Native utilities " + (available ? "loaded" : "not available, using the JDK fallbacks")
				+ (rescueMode ? " (rescue session)" : ""));
	}

	/**
	 * @return True if the UI handled the close request, so the app must not quit.
	 */
	public boolean requestWindowClose() {
		CommonHelpUIInterface current = getGUI_NoBlock();
		return current != null && current.handleWindowClose();
	}

	/**
	 * Builds the UI if not done yet.
	 */
	public CommonHelpUIInterface initialiseUI() {
		synchronized (uiLock) {
			if (ui == null) {
				ui = initialiseUI(rpc);
				uiLock.notifyAll();
			}
			return ui;
		}
	}

	@Override
	public ServerUserInterface getGUI() {
		synchronized (uiLock) {
			while (ui == null) {
				try {
					uiLock.wait();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return ui;
		}
	}

	@Override
	public CommonHelpUIInterface getGUI_NoBlock() {
		synchronized (uiLock) {
			return ui;
		}
	}

	/**
	 * Fills the connection settings from the server address and the launch properties.
	 */
	protected void loadSettings() {
		settings.host = getHost();
		settings.port = getPort();
		settings.url = getCodeBase();
		settings.rdp = getBooleanProperty("remotedesktop", settings.rdp);
		settings.ftp = getBooleanProperty("filetransfer", settings.ftp);
		settings.chat = getBooleanProperty("chat", settings.chat);
		settings.disableUAC = getBooleanProperty("disableuac", settings.disableUAC);
		String technician = JWSystem.getAppLaunchProperty("technician");
		if (technician != null && technician.length() > 0) {
			settings.technicianFilter = technician;
		}
		String group = JWSystem.getAppLaunchProperty("techniciangroup");
		if (group != null && group.length() > 0) {
			settings.technicianGroupFilter = group;
		}
		if (settings.getCustomer() == null) {
			Customer customer = sdemoConnection ? getDemoCustomerType() : null;
			settings.setCustomer(customer != null ? customer : new Customer());
		}
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = JWSystem.getAppLaunchProperty(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
	}

	/**
	 * Builds the UI and connects the session back to the server on a background thread.
	 * @param status Told about the state of the link to the server, may be null.
	 */
	public void connect(NodeLinkStatusListener status) {
		initialiseUI();
		loadSettings();
		lastStatus = status;
		Thread connectThread = new Thread(() -> {
			try {
				System.out.println("[CommonHelpUtil] Connecting to " + settings.host + ":" + settings.port);
				getGUI().setWaiting();
				controller.backwardsConnection(settings, status != null ? status : new NodeLinkStatusListener() {
					@Override public void linkDown(NodeLink node, Throwable t) {}
					@Override public void linkOK(NodeLink node) {}
					@Override public void linkDead(NodeLink node, String message) {}
				});
			} catch (Throwable t) {
				System.out.println("[CommonHelpUtil] Connection failed: " + t);
				getGUI().handleError(t, null, null, t.getMessage());
			}
		}, "CommonHelpUtil-Connect");
		connectThread.setDaemon(true);
		connectThread.start();
	}

	/**
	 * @return A listener that connects the session again with the same settings.
	 */
	public RemoteSupportReconnectListener getReconnectListener() {
		return () -> connect(lastStatus);
	}
}
