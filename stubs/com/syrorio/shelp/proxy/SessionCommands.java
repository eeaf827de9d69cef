// Part of the stand-in technician console of StandInSupportServer (the technician's console is not
// in this tree).
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.server.controller.AsyncServer;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.*;
import com.syrorio.sdesktop.server.controller.requests.inputserver.StatsResponse;
import com.syrorio.sdesktop.server.controller.requests.soundserver.SoundDataAcceptedRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import valriza.message.Message;

import utils.osstats.Stats;
import utils.ostools.OS;
import utils.stream.StreamUtils;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class SessionCommands {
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
	};

	/** Answers that came in conversations nobody was waiting for, by conversation. */
	static final Map<String, Message> strays = new HashMap<>();
	static String pendingPermission;
	static int conversations;

	/** @return What to print, or null when the command is not one of these. */
	public static String run(StandInSupportServer.Session session, String[] words) throws Exception {
		String rest = words.length > 1 ? String.join(" ", Arrays.copyOfRange(words, 1, words.length)) : "";
		switch (words[0]) {
		case "stats": {
			Message m = ask(session, typed(new CommandGetSessionStats(), -1061158874), 10000);
			StringBuilder out = new StringBuilder();
			if (m == null) out.append("Session stats: no answer\n");
			else if (m.length() == 1 && m.getType(0) == Message.TYPE_BYTES) out.append(sessionStats((byte[]) m.get(0))).append('\n');
			else out.append("Session stats: ").append(error(m)).append('\n');
			CommandSendStats send = typed(new CommandSendStats(), -1061158906);
			send.fast = true;
			m = ask(session, send, 10000);
			send(session, conversation(), typed(new CommandStopSendStats(), -1061158905));
			if (m == null) return out.append("Process list: no answer").toString();
			Stats stats = ((StatsResponse) ServerRequestHandler.deserialise(m)).stats;
			Stats.ProcessStatistic[] processes = stats.getProcessStatistics();
			out.append(String.format("CPU %.0f%%, memory %.0f%% used; %d processes:", stats.getCpuUsagePercent(), stats.getMemoryUsedPercent(), processes.length));
			for (Stats.ProcessStatistic p : processes) out.append("\n  ").append(p.toFullString());
			return out.toString();
		}
		case "kill": {
			if (words.length != 2) return "Usage: kill PID";
			CommandTerminateProcess kill = typed(new CommandTerminateProcess(), -1061158904);
			kill.pid = words[1];
			Message m = ask(session, kill, 10000);
			if (m == null) return "Kill " + kill.pid + ": no answer";
			return words[1].equals(m.getAsString(0)) ? "Process " + kill.pid + " terminated" : "Kill " + kill.pid + " failed: " + m.getAsString(0);
		}
		case "run": {
			if (rest.isEmpty()) return "Usage: run COMMAND LINE";
			CommandConsoleRequest console = typed(new CommandConsoleRequest(), -1061158910);
			console.cmd = rest;
			Message m = ask(session, console, 70000);
			if (m == null) return "no answer";
			if (m.length() != 2 || !rest.equals(m.getAsString(0))) return error(m);
			CommandConsoleResponse response = new CommandConsoleResponse();
			m.resetIndex();
			response.loadFromMessage(m);
			return response.output;
		}
		case "os": {
			Message m = ask(session, typed(new CommandGetOSRequest(), -1061158894), 10000);
			if (m == null) return "no answer";
			if (m.length() != 1) return error(m);
			CommandGetOSResponse response = new CommandGetOSResponse();
			m.resetIndex();
			response.loadFromMessage(m);
			return response.os.trim();
		}
		case "machine": {
			Message m = ask(session, typed(new CommandGetMachineInfo(), -1061158878), 10000);
			if (m == null) return "no answer";
			if (m.length() != 1 || m.getType(0) != Message.TYPE_MESSAGE) return error(m);
			CommandGetMachineInfo info = new CommandGetMachineInfo();
			m.resetIndex();
			info.loadFromMessage(m);
			OS os = info.os;
			String build = os.getBuild();
			return os.getName(OS.OSNameFormat.FULL) + (build == null || build.isEmpty() ? "" : " build " + build) + ", " + os.getArchitectureSystem() + " system, " + (os.is64BitJRE() ? "64" : "32") + "-bit JRE";
		}
		case "debug": {
			Message m = ask(session, typed(new CommandGetDebugInfo(), -1061158891), 30000);
			if (m == null) return "no answer";
			if (m.length() != 1) return error(m);
			return m.getAsString(0);
		}
		case "diagnose": {
			CommandGetConnectionDiagnosis diagnose = typed(new CommandGetConnectionDiagnosis(), -1061158875);
			diagnose.extended = rest.equals("extended");
			Message m = ask(session, diagnose, 120000);
			if (m == null) return "no answer";
			if (m.length() != 1) return error(m);
			return m.getAsString(0);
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
			Message m = ask(session, typed(new CommandEcho(), -1061158764), 10000);
			if (m == null) return "no answer";
			return "Echo (type " + m.getType() + ") back after " + String.format("%.1f", (System.nanoTime() - start) / 1e6) + " ms";
		}
		case "permission": {
			Message m;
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
			if (m.length() != 1 || m.getType(0) != Message.TYPE_BOOLEAN) return "Permission: " + error(m);
			return m.getAsBoolean(0) ? "Permission: the customer allowed it" : "Permission: the customer denied it";
		}
		case "sound": {
			if (words.length != 2 || !words[1].matches("start|stop")) return "Usage: sound start|stop";
			boolean start = words[1].equals("start");
			// The sound server starts capturing once told the technician takes sound and capture is switched on.
			if (start && !session.isJSON()) session.send(StandInSupportServer.SOUND, typed(new SoundDataAcceptedRequest(), 655367).toMessage());
			CommandCaptureAudio capture = typed(new CommandCaptureAudio(), -1061158843);
			capture.on = start;
			StringBuilder out = new StringBuilder("Sound capture " + (start ? "on" : "off") + ": " + taken(session, capture));
			int count = 0;
			Map<Integer, Integer> types = new LinkedHashMap<>();
			for (Message m; (m = session.next(StandInSupportServer.SOUND, start ? 3000 : 500)) != null; count++) types.merge(m.getType(), 1, Integer::sum);
			return out.append("; sound channel: ").append(count == 0 ? "no answer" : count + " messages " + types).toString();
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
		Message echo = ask(session, typed(new CommandEcho(), -1061158764), 20000);
		Message answer;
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
		if (session.isJSON()) throw new IOException("the session commands are served on Message sessions only");
		session.send(StandInSupportServer.ASYNC, new AsyncCommand(AsyncServer.ASYNC_REQUEST, conv, command).toMessage());
	}

	/** Sends a command in a new conversation; the inner message of its answer, or null. */
	static Message ask(StandInSupportServer.Session session, AbstractTypedSerialisableMessage command, long timeoutMs) throws Exception {
		String conv = conversation();
		send(session, conv, command);
		return wait(session, conv, timeoutMs);
	}

	/** The answer in the conversation; answers in other conversations are kept, notifications dropped. */
	static Message wait(StandInSupportServer.Session session, String conv, long timeoutMs) throws Exception {
		long until = System.currentTimeMillis() + timeoutMs;
		while (true) {
			synchronized (strays) {
				Message m = strays.remove(conv);
				if (m != null) return m;
			}
			long left = until - System.currentTimeMillis();
			Message m = left > 0 ? session.next(StandInSupportServer.ASYNC, left) : null;
			if (m == null) return null;
			if (m.getType() != AsyncServer.ASYNC_RESPONSE || m.getAsString(0) == null) continue;
			if (conv.equals(m.getAsString(0))) return m.getAsMessage(1);
			synchronized (strays) {
				strays.put(m.getAsString(0), m.getAsMessage(1));
			}
		}
	}

	/** An answer that is not the one asked for: the agent's ErrorResponse. */
	static String error(Message m) {
		ErrorResponse error = new ErrorResponse();
		m.resetIndex();
		error.loadFromMessage(m);
		return "the agent answered with an error: " + error.message;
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
