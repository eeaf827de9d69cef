package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.common.CaptureMode;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.*;
import com.syrorio.sdesktop.server.controller.requests.inputserver.StatsResponse;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.server.controller.settings.AeroDisabler;
import com.syrorio.sdesktop.server.controller.settings.CaptureAudio;
import com.syrorio.sdesktop.server.controller.settings.CaptureModeSetter;
import com.syrorio.sdesktop.server.controller.settings.ColorRLE;
import com.syrorio.sdesktop.server.controller.settings.ControlBlocker;
import com.syrorio.sdesktop.server.controller.settings.GraphicsDriverDisabler;
import com.syrorio.sdesktop.server.controller.settings.MonitorOffKeeper;
import com.syrorio.sdesktop.server.controller.settings.RemotePrinter;
import com.syrorio.sdesktop.server.controller.settings.ScreenBlanker;
import com.syrorio.sdesktop.server.controller.settings.ScreenCache;
import com.syrorio.sdesktop.server.controller.settings.WallpaperDisabler;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.sdesktop.util.SimpleGatewayInstallRequest;
import com.syrorio.sdesktop.util.SimpleGatewayUninstallRequest;
import com.syrorio.sdesktop.util.UniqueIDUtil;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.shelp.common.toolapi.ToolAPI;
import com.syrorio.shelp.common.toolapi.ToolApiProcessor;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.common.types.diagnostics.Service;
import com.syrorio.shelp.util.P2PSock;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SafeModeUtil;
import com.syrorio.shelp.util.SimpleGatewayInstaller;
import com.syrorio.shelp.util.SimpleGatewayUninstaller;
import com.syrorio.shelp.util.WReg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valriza.message.Message;

import dortanix.failover.SHFailoverUpdater;

import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.ostools.SystemInfo;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;
import utils.vnc.VNC;
import utils.vnc.VNCSessionSettings;

/**
 * The session-command channel. Requests come wrapped in an AsyncCommand (ASYNC_REQUEST) with a
 * conversation id; each is handled by the code that does the work and answered in an AsyncCommand
 * (ASYNC_RESPONSE) carrying the same conversation id.
 *
 * Type numbers of what is sent back follow one rule: a message whose class ServerRequestHandler
 * registers goes out under that number; an answer whose class is not registered carries the type
 * number of the request it answers; a notification of this channel with no registered class uses
 * one of the NOTIFY_ numbers below. Answers are wrapped in the request's conversation, a
 * notification goes out in a conversation with a null id.
 */
public class AsyncServer<T> extends AbstractServer<T>
{
	public static final int ASYNC_REQUEST = 524288;
	public static final int ASYNC_RESPONSE = 524289;

	public static final int NOTIFY_SLOW_CAPTURE = -1061158760;
	public static final int NOTIFY_POOR_CONNECTION = -1061158759;
	public static final int NOTIFY_STOP_RECONNECTS = -1061158758;
	public static final int NOTIFY_FTP_DIR_CHANGED = -1061158757;
	public static final int NOTIFY_FTP_ROOTS_CHANGED = -1061158756;
	public static final int NOTIFY_KEY_LAYOUT = -1061158755;

	private static final int STATS_RESPONSE = -1061158908;
	private static final int STATUS_USER_TERMINATE = -1061158827;
	private static final int STATUS_SCREEN_SHARING = -1061158826;
	private static final int CHAT_IS_TYPING = -1061158799;
	private static final int RTT_ECHO = -1061158791;
	private static final int PRINT_PDF = 196649;

	private final ServerUserInterfaceFetcher gui;
	private final boolean mmoveRequiredButFailed;
	private final boolean mobileConnection;
	private final String requestedDetails;

	private AbstractScreenServer<T> screenServer;
	private ToolAPI toolAPI;
	private VNC vnc;
	private StatsSender statsSender;
	private KeyboardMappingThread keyboardMapping;
	private String lastKeyLayout;
	private final Object write_LOCK = new Object();
	private final ExecutorService ordered = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "AsyncServer-Commands");
		t.setDaemon(true);
		return t;
	});

	public AsyncServer(SDesktopServerInstance<T> i, ServerUserInterfaceFetcher gui, SDesktopServerController controller, AbstractTransactionReader<T> in, AbstractTransactionWriter<T> out,
			boolean mmoveRequiredButFailed, boolean disableUAC, boolean mobileConnection, String requestedDetails)
	{
		super("AsyncServer", in, out, controller, i);
		this.gui = gui;
		this.mmoveRequiredButFailed = mmoveRequiredButFailed;
		this.mobileConnection = mobileConnection;
		this.requestedDetails = requestedDetails;
		start();
	}

	public void setScreenServer(AbstractScreenServer<T> screenServer)
	{
		this.screenServer = screenServer;
	}

	public void setToolAPI(ToolAPI toolAPI)
	{
		this.toolAPI = toolAPI;
	}

	@Override
	protected void runServer() throws Exception
	{
		if (mmoveRequiredButFailed) log("[WARNING] The input helper was required but failed to start");
		if (!mobileConnection)
		{
			try
			{
				keyboardMapping = new KeyboardMappingThread(this);
			}
			catch (Throwable t)
			{
				log("Keyboard layout detection unavailable: " + t);
			}
		}
		super.runServer();
	}

	@Override
	protected void handleMessage(AbstractTypedSerialisableMessage request)
	{
		final String conv;
		final AbstractTypedSerialisableMessage command;
		if (request instanceof AsyncCommand)
		{
			conv = ((AsyncCommand) request).conv;
			command = ((AsyncCommand) request).command;
		}
		else
		{
			conv = null;
			command = request;
		}
		if (command == null) return;

		// Commands run in the order they came on one worker; a slow one (a console command, a
		// prompt) gets its own thread so it holds up neither the channel nor the others.
		Runnable work = () ->
		{
			AbstractTypedSerialisableMessage response;
			try
			{
				response = handleCommand(conv, command);
			}
			catch (Throwable t)
			{
				log("Command " + command.getClass().getSimpleName() + " failed: " + t);
				response = new ErrorResponse(command.getType(), t);
			}
			if (response != null)
			{
				try
				{
					reply(conv, response);
				}
				catch (IOException x)
				{
					log("Unable to answer " + command.getClass().getSimpleName() + ": " + x);
				}
			}
		};
		if (isSlow(command))
		{
			Thread worker = new Thread(work, "AsyncCommand-" + command.getClass().getSimpleName());
			worker.setDaemon(true);
			worker.start();
		}
		else
			ordered.execute(work);
	}

	private static boolean isSlow(AbstractTypedSerialisableMessage c)
	{
		return c instanceof CommandConsoleRequest || c instanceof CommandWMICConsole || c instanceof CommandDoPermissionsRequest
				|| c instanceof CommandGetConnectionDiagnosis || c instanceof CommandRunToolboxItem || c instanceof CommandServices
				|| c instanceof CommandSysinfoRequest || c instanceof CommandGetDebugInfo || c instanceof CommandInstallSG
				|| c instanceof CommandUninstallSG || c instanceof CommandRebootRequest || c instanceof CommandSwitchVNC
				|| c instanceof CommandLockDesktop || c instanceof CommandLogoutDesktop;
	}

	@Override
	protected void cleanup()
	{
		ordered.shutdownNow();
		stopStats();
	}

	/**
	 * Does what the command asks and returns the answer, or null when it has none.
	 */
	protected AbstractTypedSerialisableMessage handleCommand(String conv, AbstractTypedSerialisableMessage c) throws Throwable
	{
		final int type = c.getType();

		if (applySetting(c)) return null;

		if (c instanceof CommandRemotePrint)
		{
			RemotePrinter.INSTANCE.setAsyncServer(this);
			switchSetting(RemotePrinter.INSTANCE, ((CommandRemotePrint) c).on);
			return null;
		}
		if (c instanceof CommandUseHighPriority)
		{
			if (screenServer != null) screenServer.setPriority(((CommandUseHighPriority) c).on ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
			return null;
		}
		if (c instanceof CommandSendStats)
		{
			startStats(conv, ((CommandSendStats) c).fast);
			return null;
		}
		if (c instanceof CommandStopSendStats)
		{
			stopStats();
			return null;
		}
		if (c instanceof CommandTerminateProcess)
		{
			return terminate(type, ((CommandTerminateProcess) c).pid, c);
		}
		if (c instanceof CommandTerminateMulti)
		{
			for (String pid : ((CommandTerminateMulti) c).pids)
			{
				AbstractTypedSerialisableMessage r = terminate(type, pid, c);
				if (r instanceof CommandTerminateProcessFail) return r;
			}
			return c;
		}
		if (c instanceof CommandConsoleRequest)
		{
			String cmd = ((CommandConsoleRequest) c).cmd;
			return new CommandConsoleResponse(type, cmd, runConsole(cmd));
		}
		if (c instanceof CommandLockDesktop || c instanceof CommandLogoutDesktop)
		{
			if (!((CommandBooleanRequest) c).on) return null;
			boolean lock = c instanceof CommandLockDesktop;
			String cmd;
			if (OS.isWindows()) cmd = lock ? "rundll32.exe user32.dll,LockWorkStation" : "shutdown /l";
			else if (OS.isMacOS()) cmd = lock ? "pmset displaysleepnow" : "osascript -e 'tell application \"System Events\" to log out'";
			else cmd = lock ? "loginctl lock-session" : "loginctl terminate-session $XDG_SESSION_ID";
			log((lock ? "Locking" : "Logging out") + " the desktop (" + cmd + ")");
			runConsole(cmd);
			return null;
		}
		if (c instanceof CommandFailover)
		{
			SHFailoverUpdater.overrideFailoverURL(((CommandFailover) c).url);
			return null;
		}
		if (c instanceof CommandServices)
		{
			return listServices(type);
		}
		if (c instanceof CommandWMICConsole)
		{
			if (!OS.isWindows()) return new ErrorResponse(type, "Process details need Windows");
			String pid = ((CommandWMICConsole) c).pid;
			String cmd = "wmic process where processid=" + pid + " get /format:list";
			return new CommandConsoleResponse(type, cmd, runConsole(cmd));
		}
		if (c instanceof CommandSysinfoRequest)
		{
			return new CommandSysinfoResponse(type, "System", "", SystemInfo.getFullInfo());
		}
		if (c instanceof CommandGetOSRequest)
		{
			return new CommandGetOSResponse(type, SystemInfo.getOSInfo());
		}
		if (c instanceof CommandGetMachineInfo)
		{
			CommandGetMachineInfo info = new CommandGetMachineInfo(type);
			info.os = OS.detect();
			return info;
		}
		if (c instanceof CommandGetDebugInfo)
		{
			return new CommandGetDebugInfo(type, SystemInfo.getFullInfo());
		}
		if (c instanceof CommandGetConnectionDiagnosis)
		{
			ConnectionSettings s = controller.getPreviousConnectionSettings();
			CommandGetConnectionDiagnosisResponse r = new CommandGetConnectionDiagnosisResponse(type);
			r.result = SHelpNodelinkConnector.diagnoseConnectionIssues(s.host, s.port, ((CommandGetConnectionDiagnosis) c).extended, true);
			return r;
		}
		if (c instanceof CommandGetSessionStats)
		{
			NodeLinkStats stats = instance.getSessionStats();
			return new CommandGetSessionStats(type, stats == null ? new byte[0] : stats.toBytes());
		}
		if (c instanceof CommandGetServerURLRequest)
		{
			InputServer<T> input = instance.getInputServer();
			return new CommandGetServerURLResponse(type, input == null ? null : input.getServerURL());
		}
		if (c instanceof CommandGetRequestedDetailsRequest)
		{
			return new CommandGetRequestedDetailsResponse(type, requestedDetails);
		}
		if (c instanceof CommandEcho)
		{
			return c;
		}
		if (c instanceof CommandRttEchoAsync)
		{
			takeRttEcho((CommandRttEchoAsync) c);
			return null;
		}
		if (c instanceof CommandBandwidthLimit)
		{
			instance.setBandwidthLimit(((CommandBandwidthLimit) c).limit);
			return null;
		}
		if (c instanceof CommandNonUdpReestablish)
		{
			CommandNonUdpReestablish r = (CommandNonUdpReestablish) c;
			instance.reestablishNonUdpTransport(r.thisType, r.id);
			return null;
		}
		if (c instanceof CommandTCPDirectReestablishRequest)
		{
			CommandTCPDirectReestablishRequest r = (CommandTCPDirectReestablishRequest) c;
			instance.reestablishDirectTcpTransport(r.hosts, r.remotePort, new P2PSock());
			return null;
		}
		if (c instanceof CommandUDPReestablishRequest)
		{
			CommandUDPReestablishRequest r = (CommandUDPReestablishRequest) c;
			instance.reestablishUdpTransport(r.direct, r.allowPortScan, r.maxMeasuredRate);
			return new CommandUDPReestablishResponse(type, instance.getMaxMeasuredReadRate(r.direct));
		}
		if (c instanceof RunCommand)
		{
			instance.runCommand((RunCommand) c);
			return null;
		}
		if (c instanceof CommandDoCAD)
		{
			instance.doCAD();
			CommandDoCAD r = new CommandDoCAD(type);
			r.success = true;
			return r;
		}
		if (c instanceof CommandTerminateSession)
		{
			controller.disconnect(instance, false);
			return null;
		}
		if (c instanceof CommandAlertScreenRecording)
		{
			controller.showScreenRecordingPrompt();
			return null;
		}
		if (c instanceof CommandChatIsTyping)
		{
			ServerUserInterface ui = ui();
			if (ui != null) ui.updateIsTyping(((CommandChatIsTyping) c).displayName);
			return null;
		}
		if (c instanceof CommandSetAvatar)
		{
			CommandSetAvatar a = (CommandSetAvatar) c;
			controller.setTechnicianDetails(a.image, a.techUser);
			ServerUserInterface ui = ui();
			if (ui != null) ui.setAvatar(a.image, a.techUser);
			return null;
		}
		if (c instanceof CommandDoPermissionsRequest)
		{
			CommandDoPermissionsRequest p = (CommandDoPermissionsRequest) c;
			return new CommandDoPermissionsResponse(type, askUser(p.title, p.message));
		}
		if (c instanceof CommandRegGetChildren)
		{
			String key = ((CommandRegGetChildren) c).parentKeyName;
			CommandRegGetChildrenResponse r = new CommandRegGetChildrenResponse(type, key);
			String[][] children = OS.isWindows() ? WReg.getChildren(key) : new String[0][0];
			r.success = children.length == 2;
			if (r.success)
			{
				r.keys = children[0];
				r.values = children[1];
			}
			return r;
		}
		if (c instanceof CommandRegCreateKey)
		{
			CommandRegCreateKey r = (CommandRegCreateKey) c;
			r.success = OS.isWindows() && WReg.createRegistryKey(r.key);
			return r;
		}
		if (c instanceof CommandRegDeleteKey)
		{
			CommandRegDeleteKey r = (CommandRegDeleteKey) c;
			r.success = OS.isWindows() && WReg.deleteKey(r.key);
			return r;
		}
		if (c instanceof CommandRegDeleteValue)
		{
			CommandRegDeleteValue r = (CommandRegDeleteValue) c;
			r.success = OS.isWindows();
			if (r.success) WReg.deleteValue(r.key, r.valueName);
			return r;
		}
		if (c instanceof CommandRegSetValue)
		{
			CommandRegSetValue r = (CommandRegSetValue) c;
			r.success = OS.isWindows() && WReg.set(r.key, r.valueName, r.valueValue, r.valueType);
			return r;
		}
		if (c instanceof CommandRebootRequest)
		{
			return reboot(type, (CommandRebootRequest) c);
		}
		if (c instanceof CommandInstallSG)
		{
			CommandInstallSG r = (CommandInstallSG) c;
			SimpleGatewayInstallRequest install = new SimpleGatewayInstallRequest(r.config, r.installShortcuts);
			new SimpleGatewayInstaller(install).installSimpleGateway(false);
			return null;
		}
		if (c instanceof CommandUninstallSG)
		{
			new SimpleGatewayUninstaller(new SimpleGatewayUninstallRequest()).uninstallSimpleGateway(false);
			return null;
		}
		if (c instanceof CommandSwitchVNC)
		{
			return switchVNC(type, (CommandSwitchVNC) c);
		}
		if (c instanceof CommandLoginVNC)
		{
			CommandLoginVNC l = (CommandLoginVNC) c;
			if (screenServer != null) screenServer.loginCaptureViaVNC(new String[] { l.username, l.password });
			return null;
		}
		if (c instanceof CommandDisconnectVNC)
		{
			disconnectVNC();
			return null;
		}
		if (c instanceof CommandRunToolboxItem)
		{
			CommandRunToolboxItem r = (CommandRunToolboxItem) c;
			return new CommandRunToolboxItemResponse(type, runToolboxItem(r.toolBoxItem));
		}
		log("[WARNING] Unhandled async command " + c.getClass().getSimpleName() + " (type:" + type + "/" + Integer.toHexString(type) + ")");
		return null;
	}

	/**
	 * Applies a settings switch; false when the message is not one. A switch that is on turns the
	 * named disabler or feature on (background, Aero, graphics driver off; screen blanked; ...).
	 * ToolServer applies the switches the session starts with through here too.
	 */
	static boolean applySetting(AbstractTypedSerialisableMessage c)
	{
		if (c instanceof CommandBlankScreen)
		{
			CommandBlankScreen b = (CommandBlankScreen) c;
			ScreenBlanker.INSTANCE.setMessage(b.title, b.message);
			if (b.on) ScreenBlanker.INSTANCE.enable();
			else ScreenBlanker.INSTANCE.disable();
		}
		else if (c instanceof CommandBlockControl) switchSetting(ControlBlocker.INSTANCE, ((CommandBlockControl) c).on);
		else if (c instanceof CommandSwitchBackground) switchSetting(WallpaperDisabler.INSTANCE, ((CommandSwitchBackground) c).on);
		else if (c instanceof CommandSwitchAero) switchSetting(AeroDisabler.INSTANCE, ((CommandSwitchAero) c).on);
		else if (c instanceof CommandSwitchGraphicsDriver) switchSetting(GraphicsDriverDisabler.INSTANCE, ((CommandSwitchGraphicsDriver) c).on);
		else if (c instanceof CommandMonitorOff) switchSetting(MonitorOffKeeper.INSTANCE, ((CommandMonitorOff) c).on);
		else if (c instanceof CommandCaptureAudio)
		{
			CommandCaptureAudio a = (CommandCaptureAudio) c;
			if (a.bitrate > 0) OpusConfig.bitRate = a.bitrate;
			switchSetting(CaptureAudio.INSTANCE, a.on);
		}
		else if (c instanceof CommandUseCache) ScreenCache.INSTANCE.setCacheEnabled(((CommandUseCache) c).on);
		else if (c instanceof CommandUseRLE) ColorRLE.INSTANCE.setUseRLE(((CommandUseRLE) c).on);
		else if (c instanceof CommandLegacyCapture) CaptureModeSetter.INSTANCE.forceLegacy(((CommandLegacyCapture) c).on);
		else if (c instanceof CommandSetCaptureMethod) CaptureModeSetter.INSTANCE.setCaptureMode(CaptureMode.fromIndex(((CommandSetCaptureMethod) c).mode));
		else if (c instanceof CommandSetCompression)
		{
			int level = ((CommandSetCompression) c).level;
			ScreenDataBatch.DEFLATER_COMPRESSION_EFFORT_LEVEL = Math.max(0, Math.min(9, level));
			ScreenDataBatch.ZSTD_COMPRESSION_LEVEL = Math.max(0, Math.min(30, level));
		}
		else if (c instanceof CommandSetCompressionType) ScreenDataBatch.desiredCompression = ScreenDataBatch.CompressionType.getCompressionType(((CommandSetCompressionType) c).level);
		else return false;
		return true;
	}

	private static void switchSetting(com.syrorio.shelp.util.FixedTimeSettingsRunner setting, boolean on)
	{
		if (on) setting.enable();
		else setting.disable();
	}

	/**
	 * Puts every machine setting the technician switched back as it was, once no other connection
	 * is left.
	 */
	@Override
	public void restoreSettings(boolean lastConnectionAlive)
	{
		stopStats();
		if (keyboardMapping != null) keyboardMapping.die();
		disconnectVNC();
		if (!lastConnectionAlive) return;
		com.syrorio.shelp.util.FixedTimeSettingsRunner[] settings = { WallpaperDisabler.INSTANCE, AeroDisabler.INSTANCE, GraphicsDriverDisabler.INSTANCE,
				ScreenBlanker.INSTANCE, ControlBlocker.INSTANCE, MonitorOffKeeper.INSTANCE, CaptureAudio.INSTANCE, RemotePrinter.INSTANCE };
		for (com.syrorio.shelp.util.FixedTimeSettingsRunner setting : settings)
		{
			try
			{
				if (setting.isEnabled()) setting.disable();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	private AbstractTypedSerialisableMessage terminate(int type, String pid, AbstractTypedSerialisableMessage request)
	{
		Stats stats = OsStats.getOsStats(false, true);
		String error = stats == null ? "No process control on this OS" : stats.killProcess(pid);
		if (error != null) return new CommandTerminateProcessFail(type, error);
		log("Terminated process " + pid);
		return request;
	}

	/**
	 * Runs a command line through the system shell and returns what it printed.
	 */
	static String runConsole(String cmd) throws IOException
	{
		String[] command = OS.isWindows() ? new String[] { "cmd.exe", "/c", cmd } : new String[] { "/bin/sh", "-c", cmd };
		RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new RunCommandGetOutput.CommandRequest(command, null, true, true, 60000));
		if (response == null) throw new IOException("Unable to run " + cmd);
		String out = response.stdout == null ? "" : response.stdout;
		if (response.stderr != null && !response.stderr.isEmpty()) out += response.stderr;
		return out;
	}

	/**
	 * The machine's services: Windows services, systemd units on Linux, launchd jobs on macOS.
	 */
	static CommandServicesResponse listServices(int type) throws IOException
	{
		CommandServicesResponse response = new CommandServicesResponse(type);
		if (OS.isWindows())
		{
			String out = runConsole("powershell -NoProfile -Command \"Get-CimInstance Win32_Service | ForEach-Object { $_.Name + '|' + $_.DisplayName + '|' + $_.State + '|' + $_.StartMode }\"");
			for (String line : out.split("\\r?\\n"))
			{
				String[] f = line.trim().split("\\|", -1);
				if (f.length == 4) response.addService(new Service(f[0], f[1], "Running".equalsIgnoreCase(f[2]), f[3]));
			}
		}
		else if (OS.isMacOS())
		{
			for (String line : runConsole("launchctl list").split("\\r?\\n"))
			{
				String[] f = line.trim().split("\\s+");
				if (f.length == 3 && !f[0].equals("PID")) response.addService(new Service(f[2], f[2], !f[0].equals("-"), ""));
			}
		}
		else
		{
			HashMap<String, String> startTypes = new HashMap<>();
			for (String line : runConsole("systemctl list-unit-files --type=service --no-legend --no-pager").split("\\r?\\n"))
			{
				String[] f = line.trim().split("\\s+");
				if (f.length >= 2) startTypes.put(f[0], f[1]);
			}
			for (String line : runConsole("systemctl list-units --type=service --all --no-legend --no-pager --plain").split("\\r?\\n"))
			{
				String[] f = line.trim().split("\\s+", 5);
				if (f.length >= 4 && f[0].endsWith(".service")) response.addService(new Service(f[0], f.length == 5 ? f[4] : f[0], "active".equals(f[2]), startTypes.getOrDefault(f[0], "")));
			}
		}
		return response;
	}

	class StatsSender extends Thread
	{
		final String conv;
		final long interval;
		volatile boolean stopped = false;

		StatsSender(String conv, boolean fast)
		{
			super("AsyncServer-Stats");
			setDaemon(true);
			this.conv = conv;
			this.interval = fast ? 1000 : 5000;
		}

		@Override
		public void run()
		{
			Stats stats = OsStats.getOsStats();
			if (stats == null) return;
			while (!stopped && !isDead())
			{
				try
				{
					stats.update();
					StatsResponse response = new StatsResponse(STATS_RESPONSE);
					response.stats = stats;
					response.data = new byte[0];
					reply(conv, response);
					Thread.sleep(interval);
				}
				catch (InterruptedException x)
				{
					return;
				}
				catch (Throwable t)
				{
					log("Stats sending stopped: " + t);
					return;
				}
			}
		}
	}

	private synchronized void startStats(String conv, boolean fast)
	{
		stopStats();
		statsSender = new StatsSender(conv, fast);
		statsSender.start();
	}

	private synchronized void stopStats()
	{
		if (statsSender != null)
		{
			statsSender.stopped = true;
			statsSender.interrupt();
			statsSender = null;
		}
	}

	private ServerUserInterface ui()
	{
		return gui == null ? null : gui.getGUI_NoBlock();
	}

	/**
	 * Asks the customer to allow what the technician requests; a prompt nobody answers counts as
	 * denied.
	 */
	private boolean askUser(String title, String message) throws InterruptedException
	{
		String name = title;
		if (name == null && controller.getTechnicianDetails() != null) name = controller.getTechnicianDetails().username;
		RequestPopupHandler popup = new RequestPopupHandler(name, 0, null, message);
		popup.setDaemon(true);
		popup.start();
		RequestPopupHandler.RequestStatus status;
		do
		{
			status = popup.getResult();
		}
		while (status == RequestPopupHandler.RequestStatus.WAITING && popup.isAlive());
		return status == RequestPopupHandler.RequestStatus.ALLOWED;
	}

	private AbstractTypedSerialisableMessage reboot(int type, CommandRebootRequest r) throws Throwable
	{
		if (r.safemode && !new SafeModeUtil().setBootIntoSafeMode()) return new ErrorResponse(type, "Unable to set safe mode boot");
		String cmd;
		if (OS.isWindows()) cmd = "shutdown /r /t 0" + (r.force ? " /f" : "");
		else cmd = "shutdown -r now";
		log("Rebooting (" + cmd + ")");
		runConsole(cmd);
		return null;
	}

	private AbstractTypedSerialisableMessage switchVNC(int type, CommandSwitchVNC s) throws Exception
	{
		if (!s.doIt)
		{
			disconnectVNC();
			return null;
		}
		final String host = s.hostname;
		final int port = Integer.parseInt(s.port.trim());
		VNC connection = new VNC();
		connection.connect(new VNCSessionSettings()
		{
			public String getHostname() { return host; }
			public int getPort() { return port; }
		});
		vnc = connection;
		if (screenServer != null) screenServer.initCaptureViaVNC(connection);
		InputServer<T> input = instance.getInputServer();
		if (input != null) input.enableVNCInputForwarding(connection);
		return new CommandSwitchVNCResponse(type, connection.getChosenSecurityType());
	}

	private void disconnectVNC()
	{
		VNC connection = vnc;
		if (connection == null) return;
		vnc = null;
		try
		{
			if (screenServer != null) screenServer.disableCaptureViaVNC();
			InputServer<T> input = instance == null ? null : instance.getInputServer();
			if (input != null) input.disableVNCInputForwarding();
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Runs a toolbox script, its tool API calls answered through the API this session was given.
	 */
	private ToolBoxResult runToolboxItem(ToolBoxItem item)
	{
		ToolBoxResult result = new ToolBoxResult();
		try
		{
			ToolApiProcessor processor = new ToolApiProcessor(item, toolAPI);
			String script = processor.preprocessScript(item.getScript(), item.getScriptInterpretterID());
			File file = File.createTempFile("toolbox", "." + item.getBestGuessExtensionForScript());
			file.deleteOnExit();
			Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
			String interpreter = item.getScriptInterpretterCommand();
			String command = (interpreter == null || interpreter.isEmpty() ? "" : interpreter + " ") + "\"" + file.getAbsolutePath() + "\"";
			String[] shell = OS.isWindows() ? new String[] { "cmd.exe", "/c", command } : new String[] { "/bin/sh", "-c", command };
			File dir = item.getWorkingDirectory() == null || item.getWorkingDirectory().isEmpty() ? null : new File(item.getWorkingDirectory());
			RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new RunCommandGetOutput.CommandRequest(shell, dir, true, item.waitForProcessToFinish(), 0));
			if (response == null) result.preLaunchError = "Unable to run " + item.getName();
			else
			{
				result.returnCode = response.returnCode;
				result.stdout = response.stdout;
				result.stderr = response.stderr;
				// The calls the script made through its output go to the tool API as well
				if (response.stdout != null)
				{
					byte[] output = response.stdout.getBytes(StandardCharsets.UTF_8);
					processor.feed(output, 0, output.length);
				}
			}
			file.delete();
		}
		catch (Throwable t)
		{
			result.preLaunchError = String.valueOf(t.getMessage());
		}
		return result;
	}

	private void takeRttEcho(CommandRttEchoAsync echo) throws IOException
	{
		if (screenServer != null) screenServer.setRttCommand(echo);
		else handleRttEchoMessage(echo);
	}

	/**
	 * An RTT echo that came bundled with an input message.
	 */
	public void handleRttEchoAsync(CommandRttEchoAsync echo)
	{
		try
		{
			takeRttEcho(echo);
		}
		catch (IOException x)
		{
			log("Unable to echo RTT: " + x);
		}
	}

	/**
	 * Sends the echo back, once the screen server has started its next pass.
	 */
	public void handleRttEchoMessage(CommandRttEchoAsync echo) throws IOException
	{
		echo.type = RTT_ECHO;
		send(echo);
	}

	/**
	 * Tells the technician which keyboard layout the customer uses, whenever it changes.
	 */
	public void autodetectKeyboardMapping() throws IOException
	{
		Locale locale = java.awt.im.InputContext.getInstance().getLocale();
		String layout = locale == null ? Locale.getDefault().toString() : locale.toString();
		if (layout.equals(lastKeyLayout)) return;
		lastKeyLayout = layout;
		log("Keyboard layout is " + layout);
		send(new KeyLayoutDescriptionMessage(NOTIFY_KEY_LAYOUT, layout));
	}

	public void notifySlowCapture()
	{
		try
		{
			send(new TypedSerialisableMessage(NOTIFY_SLOW_CAPTURE));
		}
		catch (IOException x)
		{
			log("Unable to report slow capture: " + x);
		}
	}

	public void warnPoorConnection() throws IOException
	{
		send(new TypedSerialisableMessage(NOTIFY_POOR_CONNECTION));
	}

	public void stopTechnicianReconnects()
	{
		try
		{
			send(new TypedSerialisableMessage(NOTIFY_STOP_RECONNECTS));
		}
		catch (IOException x)
		{
			log("Unable to stop technician reconnects: " + x);
		}
	}

	public void notifyTechnicianCustomerDisconnect() throws IOException
	{
		send(new CommandStatusUserTerminate(STATUS_USER_TERMINATE, UniqueIDUtil.generateOrLoadUniqueID()));
	}

	public void notifyTechnicianScreenSharingState(boolean on) throws IOException
	{
		send(new CommandStatusScreenSharing(STATUS_SCREEN_SHARING, on));
	}

	public void notifyThatUserIsTyping(String displayName) throws IOException
	{
		send(new CommandChatIsTyping(CHAT_IS_TYPING, displayName));
	}

	public void notifyFTPDirChanged()
	{
		try
		{
			send(new TypedSerialisableMessage(NOTIFY_FTP_DIR_CHANGED));
		}
		catch (IOException x)
		{
			log("Unable to report a directory change: " + x);
		}
	}

	public void notifyFTPRootsChanged()
	{
		try
		{
			send(new TypedSerialisableMessage(NOTIFY_FTP_ROOTS_CHANGED));
		}
		catch (IOException x)
		{
			log("Unable to report a roots change: " + x);
		}
	}

	/**
	 * Hands a document printed on the customer's PDF printer to the technician.
	 */
	public void requestPDFPrint(byte[] data)
	{
		try
		{
			send(new CommandPrintPDF(PRINT_PDF, data));
		}
		catch (IOException x)
		{
			log("Unable to pass on a print: " + x);
		}
	}

	private void send(AbstractTypedSerialisableMessage notification) throws IOException
	{
		reply(null, notification);
	}

	private void reply(String conv, AbstractTypedSerialisableMessage m) throws IOException
	{
		AbstractSerialisableMessage out = new AsyncCommand(ASYNC_RESPONSE, conv, m);
		synchronized (write_LOCK)
		{
			mout.write(out);
			mout.flush();
		}
	}
}
