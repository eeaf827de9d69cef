// Part of the stand-in technician console of StandInSupportServer (the technician's console is not
// in this tree).
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.server.controller.AsyncServer;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.*;
import com.syrorio.sdesktop.server.controller.requests.inputserver.StatsResponse;
import com.syrorio.sdesktop.server.controller.requests.soundserver.SoundDataAcceptedRequest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import valriza.message.Message;
import valriza.ostools.OSType;

import utils.osstats.Stats;
import utils.ostools.OS;
import utils.ostools.android.OSAndroid;
import utils.ostools.ios.OSiOS;
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;
import utils.stream.StreamUtils;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.transaction.messages.AbstractSerialisableMessage;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class SessionCommands {
	/** The plane AsyncServer is served on in a JSON session (SDesktopJSONServerInstance). */
	static final int ASYNC_PLANE = 4;
	/** The settings switches AsyncServer applies: console name, request class and type number. */
	static final Map<String, Supplier<CommandBooleanRequest>> SWITCHES = new LinkedHashMap<>();
	static final Map<String, Integer> SWITCH_TYPES = new HashMap<>();

	static {
		switchType("background", CommandSwitchBackground::new, -1061158889);
		switchType("aero", CommandSwitchAero::new, -1061158888);
		switchType("driver", CommandSwitchGraphicsDriver::new, -1061158887);
		switchType("blank", CommandBlankScreen::new, -1061158873);
		switchType("block", CommandBlockControl::new, -1061158872);
		switchType("monitor", CommandMonitorOff::new, -1061158800);
		switchType("audio", CommandCaptureAudio::new, -1061158843);
		switchType("cache", CommandUseCache::new, -1061158842);
		switchType("rle", CommandUseRLE::new, -1061158841);
		switchType("legacy", CommandLegacyCapture::new, -1061158880);
		switchType("print", CommandRemotePrint::new, 202113169);
		switchType("priority", CommandUseHighPriority::new, -1061158861);
	}

	/** One line per command: its words and what it does. */
	public static final String[] HELP = {
		"stats: session stats and the agent machine's process list",
		"kill PID: end a process on the agent's machine",
		"run COMMAND LINE: run a console command on the agent's machine, show its output",
		"os: the agent's OS",
		"machine: the agent's machine info",
		"debug: the agent's debug info",
		"diagnose [extended]: the agent's diagnosis of its connection to the server",
		"switch NAME on|off [TEXT]: a settings switch, NAME one of " + String.join(" ", SWITCHES.keySet()) + " (TEXT: the blank screen's message)",
		"echo: an echo through the session channel, with its round trip",
		"permission TEXT: ask the customer's permission; 'permission' alone: the answer if it was pending",
		"sound start|stop: start or stop sound capture",
		"details: the details the customer entered in the details form",
		"vnc HOST PORT, vnc login USER PASSWORD, vnc off: the agent captures and controls the screen of the VNC server on HOST (as the agent reaches it) instead of its own",
	};

	/** Answers (a Message, or a JsonElement on JSON sessions) that came in conversations nobody was waiting for, by conversation. */
	static final Map<String, Object> strays = new HashMap<>();
	static String pendingPermission;
	static int conversations;

	/** @return What to print, or null when the command is not one of these. */
	public static String run(StandInSupportServer.Session session, String[] words) throws Exception {
		String rest = words.length > 1 ? String.join(" ", Arrays.copyOfRange(words, 1, words.length)) : "";
		switch (words[0]) {
		case "stats": {
			Object m = ask(session, typed(new CommandGetSessionStats(), -1061158874), 10000);
			CommandGetSessionStats sessionStats = m == null ? null : load(m, new CommandGetSessionStats(), "data", 1, Message.TYPE_BYTES);
			StringBuilder out = new StringBuilder();
			if (m == null) out.append("Session stats: no answer\n");
			else if (sessionStats != null) out.append(sessionStats(sessionStats.data)).append('\n');
			else out.append("Session stats: ").append(error(m)).append('\n');
			CommandSendStats send = typed(new CommandSendStats(), -1061158906);
			send.fast = true;
			m = ask(session, send, 10000);
			send(session, conversation(), typed(new CommandStopSendStats(), -1061158905));
			if (m == null) return out.append("Process list: no answer").toString();
			Stats.ProcessStatistic[] processes;
			double cpu, memory;
			if (m instanceof JsonObject) {
				// Stats is an interface and its JSON names no class: the AbstractStats fields are read as they are
				JsonObject stats = ((JsonObject) m).getAsJsonObject("stats");
				processes = new Gson().fromJson(stats.get("processStatistics"), Stats.ProcessStatistic[].class);
				cpu = stats.get("cpuPercentage").getAsDouble();
				memory = 100.0 * stats.get("usedMemoryBytes").getAsLong() / stats.getAsJsonObject("basicInfo").get("memoryTotalBytes").getAsLong();
			} else {
				Stats stats = read(m, new StatsResponse()).stats;
				processes = stats.getProcessStatistics();
				cpu = stats.getCpuUsagePercent();
				memory = stats.getMemoryUsedPercent();
			}
			out.append(String.format("CPU %.0f%%, memory %.0f%% used; %d processes:", cpu, memory, processes.length));
			for (Stats.ProcessStatistic p : processes) out.append("\n  ").append(p.toFullString());
			return out.toString();
		}
		case "kill": {
			if (words.length != 2) return "Usage: kill PID";
			CommandTerminateProcess kill = typed(new CommandTerminateProcess(), -1061158904);
			kill.pid = words[1];
			Object m = ask(session, kill, 10000);
			if (m == null) return "Kill " + kill.pid + ": no answer";
			CommandTerminateProcess done = load(m, new CommandTerminateProcess(), "pid", 1, -1);
			if (done != null && kill.pid.equals(done.pid)) return "Process " + kill.pid + " terminated";
			CommandTerminateProcessFail fail = load(m, new CommandTerminateProcessFail(), "error", 1, -1);
			return "Kill " + kill.pid + " failed: " + (fail != null ? fail.error : error(m));
		}
		case "run": {
			if (rest.isEmpty()) return "Usage: run COMMAND LINE";
			CommandConsoleRequest console = typed(new CommandConsoleRequest(), -1061158910);
			console.cmd = rest;
			Object m = ask(session, console, 70000);
			if (m == null) return "no answer";
			CommandConsoleResponse response = load(m, new CommandConsoleResponse(), "output", 2, -1);
			return response != null && rest.equals(response.cmd) ? response.output : error(m);
		}
		case "os": {
			Object m = ask(session, typed(new CommandGetOSRequest(), -1061158894), 10000);
			if (m == null) return "no answer";
			CommandGetOSResponse response = load(m, new CommandGetOSResponse(), "os", 1, -1);
			return response == null ? error(m) : response.os.trim();
		}
		case "machine": {
			Object m = ask(session, typed(new CommandGetMachineInfo(), -1061158878), 10000);
			if (m == null) return "no answer";
			OS os;
			if (m instanceof JsonObject && ((JsonObject) m).has("os")) {
				// OS is abstract and its JSON names no class: the one OS.fromMessage takes for its type
				JsonObject json = ((JsonObject) m).getAsJsonObject("os");
				os = new Gson().fromJson(json, switch (OSType.valueOf(json.get("base_type").getAsString())) {
					case WINDOWS -> OSWin.class;
					case MACOS -> OSMac.class;
					case LINUX -> OSLin.class;
					case IOS -> OSiOS.class;
					case ANDROID -> OSAndroid.class;
					default -> OS.class;
				});
			} else {
				CommandGetMachineInfo info = load(m, new CommandGetMachineInfo(), "os", 1, Message.TYPE_MESSAGE);
				if (info == null) return error(m);
				os = info.os;
			}
			String build = os.getBuild();
			return os.getName(OS.OSNameFormat.FULL) + (build == null || build.isEmpty() ? "" : " build " + build) + ", " + os.getArchitectureSystem() + " system, " + (os.is64BitJRE() ? "64" : "32") + "-bit JRE";
		}
		case "debug": {
			Object m = ask(session, typed(new CommandGetDebugInfo(), -1061158891), 30000);
			if (m == null) return "no answer";
			CommandGetDebugInfo info = load(m, new CommandGetDebugInfo(), "debug", 1, -1);
			return info == null ? error(m) : info.debug;
		}
		case "diagnose": {
			CommandGetConnectionDiagnosis diagnose = typed(new CommandGetConnectionDiagnosis(), -1061158875);
			diagnose.extended = rest.equals("extended");
			Object m = ask(session, diagnose, 120000);
			if (m == null) return "no answer";
			CommandGetConnectionDiagnosisResponse response = load(m, new CommandGetConnectionDiagnosisResponse(), "result", 1, -1);
			return response == null ? error(m) : response.result;
		}
		case "switch": {
			Supplier<CommandBooleanRequest> make = words.length >= 3 ? SWITCHES.get(words[1]) : null;
			if (make == null || !words[2].matches("on|off")) return "Usage: switch " + String.join("|", SWITCHES.keySet()) + " on|off [TEXT]";
			CommandBooleanRequest request = typed(make.get(), SWITCH_TYPES.get(words[1]));
			request.on = words[2].equals("on");
			if (request instanceof CommandBlankScreen && words.length > 3) ((CommandBlankScreen) request).message = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
			return "Switch " + words[1] + " " + words[2] + ": " + taken(session, request);
		}
		case "echo": {
			long start = System.nanoTime();
			Object m = ask(session, typed(new CommandEcho(), -1061158764), 10000);
			if (m == null) return "no answer";
			return "Echo (type " + read(m, new CommandEcho()).type + ") back after " + String.format("%.1f", (System.nanoTime() - start) / 1e6) + " ms";
		}
		case "permission": {
			Object m;
			if (rest.isEmpty()) {
				if (pendingPermission == null) return "Usage: permission TEXT";
				m = wait(session, pendingPermission, 1000);
			} else {
				CommandDoPermissionsRequest permission = typed(new CommandDoPermissionsRequest(), -1061158864);
				permission.message = rest;
				pendingPermission = conversation();
				send(session, pendingPermission, permission);
				m = wait(session, pendingPermission, 15000);
			}
			if (m == null) return "Permission: the customer has not answered yet";
			pendingPermission = null;
			CommandDoPermissionsResponse response = load(m, new CommandDoPermissionsResponse(), "result", 1, Message.TYPE_BOOLEAN);
			if (response == null) return "Permission: " + error(m);
			return response.result ? "Permission: the customer allowed it" : "Permission: the customer denied it";
		}
		case "sound": {
			if (words.length != 2 || !words[1].matches("start|stop")) return "Usage: sound start|stop";
			if (session.isJSON()) return "Sound: the agent has no sound channel on JSON sessions";
			boolean start = words[1].equals("start");
			// The sound server starts capturing once told the technician takes sound and capture is switched on.
			if (start) session.send(StandInSupportServer.SOUND, typed(new SoundDataAcceptedRequest(), 655367).toMessage());
			CommandCaptureAudio capture = typed(new CommandCaptureAudio(), -1061158843);
			capture.on = start;
			StringBuilder out = new StringBuilder("Sound capture " + (start ? "on" : "off") + ": " + taken(session, capture));
			int count = 0;
			Map<Integer, Integer> types = new LinkedHashMap<>();
			for (Message m; (m = session.next(StandInSupportServer.SOUND, start ? 3000 : 500)) != null; count++) types.merge(m.getType(), 1, Integer::sum);
			return out.append("; sound channel: ").append(count == 0 ? "no answer" : count + " messages " + types).toString();
		}
		case "details": {
			Object m = ask(session, typed(new CommandGetRequestedDetailsRequest(), -1061158765), 10000);
			if (m == null) return "no answer";
			CommandGetRequestedDetailsResponse response = load(m, new CommandGetRequestedDetailsResponse(), "xml", 1, -1);
			if (response == null) return error(m);
			if (response.xml == null) return "Requested details: none";
			StringBuilder out = new StringBuilder("Requested details:");
			for (CUIField field : CUIFieldRepository.fieldsFromXML(response.xml)) {
				ResultPair detail = field.getStorableFilledOutData();
				out.append("\n  ").append(detail.getKey()).append(": ").append(detail.getValue());
			}
			return out.toString();
		}
		case "vnc": {
			if (rest.equals("off")) return "VNC off: " + taken(session, typed(new CommandDisconnectVNC(), -1061158857));
			if (words.length == 4 && words[1].equals("login")) {
				CommandLoginVNC login = typed(new CommandLoginVNC(), -1061158858);
				login.username = words[2];
				login.password = words[3];
				return "VNC login: " + taken(session, login);
			}
			if (words.length != 3 || words[1].equals("login")) return "Usage: vnc HOST PORT | vnc login USER PASSWORD | vnc off";
			CommandSwitchVNC vnc = typed(new CommandSwitchVNC(), -1061158859);
			vnc.doIt = true;
			vnc.hostname = words[1];
			vnc.port = words[2];
			Object m = ask(session, vnc, 30000);
			if (m == null) return "VNC: no answer";
			CommandSwitchVNCResponse response = load(m, new CommandSwitchVNCResponse(), "securityType", 1, Message.TYPE_INT);
			return response == null ? "VNC: " + error(m) : "VNC server " + words[1] + ":" + words[2] + " connected, security type " + response.securityType + "; next: vnc login USER PASSWORD";
		}
		default:
			return null;
		}
	}

	/** The agent answers a switch only when it fails; an echo behind it shows it was taken. */
	static String taken(StandInSupportServer.Session session, AbstractTypedSerialisableMessage command) throws Exception {
		String conv = conversation();
		send(session, conv, command);
		long start = System.nanoTime();
		Object echo = ask(session, typed(new CommandEcho(), -1061158764), 20000);
		Object answer;
		synchronized (strays) {
			answer = strays.remove(conv);
		}
		if (answer != null) return error(answer);
		return echo == null ? "no answer" : "taken, no error from the agent (echo behind it back after " + (System.nanoTime() - start) / 1000000 + " ms)";
	}

	static void switchType(String name, Supplier<CommandBooleanRequest> make, int type) {
		SWITCHES.put(name, make);
		SWITCH_TYPES.put(name, type);
	}

	static <M extends TypedSerialisableMessage> M typed(M m, int type) {
		m.type = type;
		return m;
	}

	static synchronized String conversation() {
		return "console-" + (++conversations);
	}

	static void send(StandInSupportServer.Session session, String conv, AbstractTypedSerialisableMessage command) throws Exception {
		AsyncCommand request = new AsyncCommand(AsyncServer.ASYNC_REQUEST, conv, command);
		if (session.isJSON()) session.sendJSON(ASYNC_PLANE, request);
		else session.send(StandInSupportServer.ASYNC, request.toMessage());
	}

	/** Sends a command in a new conversation; the inner message of its answer, or null. */
	static Object ask(StandInSupportServer.Session session, AbstractTypedSerialisableMessage command, long timeoutMs) throws Exception {
		String conv = conversation();
		send(session, conv, command);
		return wait(session, conv, timeoutMs);
	}

	/**
	 * The answer in the conversation (the inner Message, or the inner JsonElement on JSON sessions);
	 * answers in other conversations are kept, notifications dropped.
	 */
	static Object wait(StandInSupportServer.Session session, String conv, long timeoutMs) throws Exception {
		long until = System.currentTimeMillis() + timeoutMs;
		while (true) {
			synchronized (strays) {
				Object m = strays.remove(conv);
				if (m != null) return m;
			}
			long left = until - System.currentTimeMillis();
			if (left <= 0) return null;
			String from;
			Object inner;
			if (session.isJSON()) {
				JsonElement e = session.nextJSON(ASYNC_PLANE, left);
				if (e == null) return null;
				JsonObject m = e.getAsJsonObject();
				if (m.get("type").getAsInt() != AsyncServer.ASYNC_RESPONSE || !m.has("conv")) continue;
				from = m.get("conv").getAsString();
				// kept as JSON: deserialised, it would be the request class its type is registered for
				inner = m.get("command");
			} else {
				Message m = session.next(StandInSupportServer.ASYNC, left);
				if (m == null) return null;
				if (m.getType() != AsyncServer.ASYNC_RESPONSE || m.getAsString(0) == null) continue;
				from = m.getAsString(0);
				inner = m.getAsMessage(1);
			}
			if (conv.equals(from)) return inner;
			synchronized (strays) {
				strays.put(from, inner);
			}
		}
	}

	/** An answer that is not the one asked for: the agent's ErrorResponse. */
	static String error(Object answer) {
		return "the agent answered with an error: " + read(answer, new ErrorResponse()).message;
	}

	/** The answer read into a message of the class that wrote it. */
	static <A extends AbstractSerialisableMessage> A read(Object answer, A into) {
		if (answer instanceof JsonElement) into.fromJSON((JsonElement) answer);
		else {
			((Message) answer).resetIndex();
			into.loadFromMessage((Message) answer);
		}
		return into;
	}

	/** The answer read into `into` when it has its shape (JSON: its field; Message: that many parts, the first of that type unless -1), else null. */
	static <A extends AbstractSerialisableMessage> A load(Object answer, A into, String field, int parts, int type) {
		boolean fits;
		if (answer instanceof JsonObject) fits = ((JsonObject) answer).has(field);
		else fits = ((Message) answer).length() == parts && (type < 0 || ((Message) answer).getType(0) == type);
		return fits ? read(answer, into) : null;
	}

	/** NodeLinkStats.toBytes read back: start, reconnects, type, now, sent, received. */
	static String sessionStats(byte[] data) throws Exception {
		if (data.length == 0) return "Session stats: none kept by the agent";
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		long started = StreamUtils.readLong(in), died = StreamUtils.readLong(in);
		int type = StreamUtils.readInt(in);
		long now = StreamUtils.readLong(in), sent = StreamUtils.readLong(in), received = StreamUtils.readLong(in);
		return "Session: link type " + type + ", up " + (now - started) / 1000 + " s, " + died + " reconnects, " + sent + " bytes sent, " + received + " bytes received";
	}
}
