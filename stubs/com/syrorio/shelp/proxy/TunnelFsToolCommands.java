// Part of the stand-in technician console of StandInSupportServer (the technician's console is not
// in this tree).
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.server.controller.AsyncServer;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.AsyncCommand;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRunToolboxItem;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.tech.TechHelpUIIPCInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.progtools.multiplex.fast.FastMxInputStream;
import utils.progtools.multiplex.fast.FastMxOutputStream;
import utils.progtools.threads.ThreadManager;

public class TunnelFsToolCommands {
	/** One line per command: its words and what it does. */
	public static final String[] HELP = {
		"tunnel LOCALPORT HOST PORT: listen on LOCALPORT here (0: any) and carry its connections to HOST:PORT as the agent's machine sees it",
		"rfs ls DIR: list a folder on the agent's machine through its remote file system",
		"rfs read FILE: print a file on the agent's machine through its remote file system",
		"tool SCRIPT...: run a bash script on the agent's machine as a toolbox item, serving its tool API calls; prints its output" };

	static final int FS_CHANNEL = 7770, TRANSACTION = -1524849380, FS_OK = 1589723177, RUN_TOOL = -1061158811;
	static final int API_REQUEST = 1589727285, API_RESPONSE = 1589727282, API_FAILED = 1511325697, API_MACHINE_NAME = 1511063586, API_LOG = 1511063555;

	static final Map<StandInSupportServer.Session, PortRedirector> redirectors = new HashMap<>();
	static final Map<StandInSupportServer.Session, RemoteFS> machineStreams = new HashMap<>();
	static int conversation;

	/** @return What to print, or null when the command is not one of these. */
	public static String run(StandInSupportServer.Session session, String[] words) throws Exception {
		if (words[0].equals("tunnel") && words.length == 4) {
			return tunnel(session, Integer.parseInt(words[1]), words[2], Integer.parseInt(words[3]));
		}
		if (words[0].equals("rfs") && words.length >= 3 && (words[1].equals("ls") || words[1].equals("read"))) {
			String path = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
			boolean ls = words[1].equals("ls");
			StringBuilder text = new StringBuilder();
			for (long start = 0;; start += 65536) {
				Message request = new Message(ls ? 1589723161 : 1589723157);
				request.append(new GFile(path, new File(path).getName(), ls, 0, 0, false).toMessage(null));
				if (!ls) {
					request.append(start);
					request.append(65536);
				}
				Message answer = remoteFS(session, request);
				if (answer == null) return "rfs: no answer";
				if (answer.getType() != FS_OK) return "rfs: " + answer;
				if (ls) {
					while (answer.hasNext()) {
						GFile f = GFile.fromMessage(answer.getNextMessage());
						text.append(f.name).append(f.dir ? "/" : "  " + f.length).append('\n');
					}
					return text.toString().trim();
				}
				byte[] chunk = answer.getNextByteArray();
				text.append(new String(chunk, StandardCharsets.UTF_8));
				if (chunk.length < 65536) return text.toString();
			}
		}
		if (words[0].equals("tool") && words.length > 1) {
			return tool(session, String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
		}
		return null;
	}

	/**
	 * The project's PortRedirector, this end of it: it listens here and has the agent's own
	 * redirector open the target socket, both carried on the PORT_REDIRECT channel.
	 */
	static synchronized String tunnel(StandInSupportServer.Session session, int localPort, String host, int port) throws Exception {
		PortRedirector redirector = redirectors.get(session);
		if (redirector == null) {
			redirector = new PortRedirector(new MessageReader(session.input(StandInSupportServer.PORT_REDIRECT)), new MessageWriter(session.output(StandInSupportServer.PORT_REDIRECT)),
					new ThreadManager("StandIn-Tunnel", 4));
			redirectors.put(session, redirector);
		}
		LinkedBlockingQueue<Integer> bound = new LinkedBlockingQueue<>();
		TechHelpUIIPCInstance.INSTANCE.setPortForwardListener(bound::add);
		redirector.addRedirection(localPort, host, port, System.nanoTime());
		Integer listening = bound.poll(10, TimeUnit.SECONDS);
		return listening == null ? "tunnel: not listening on " + localPort : "tunnel: port " + listening + " -> " + host + ":" + port;
	}

	/** This end of the agent's RemoteFSHandler channel: the answers read from it, and its writer. */
	static class RemoteFS {
		final LinkedBlockingQueue<Message> answers;
		final MessageWriter out;

		RemoteFS(LinkedBlockingQueue<Message> answers, MessageWriter out) {
			this.answers = answers;
			this.out = out;
		}
	}

	/**
	 * One request to the agent's RemoteFSHandler: a transaction on its channel of the session's
	 * MachineStream.
	 */
	static synchronized Message remoteFS(StandInSupportServer.Session session, Message request) throws Exception {
		RemoteFS stream = machineStreams.get(session);
		if (stream == null) {
			FastMxInputStream in = new FastMxInputStream(session.input(StandInSupportServer.MACHINE_STREAM), "StandIn-MachineStream");
			FastMxOutputStream out = new FastMxOutputStream(session.output(StandInSupportServer.MACHINE_STREAM));
			MessageReader reader = new MessageReader(in.getInputStream((short) FS_CHANNEL, "StandIn-RemoteFS"));
			LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
			StandInSupportServer.daemon("StandIn-RemoteFS", () -> {
				try {
					while (true) answers.add(reader.read());
				} catch (Exception x) {
				}
			});
			machineStreams.put(session, stream = new RemoteFS(answers, new MessageWriter(out.getOutputStream((short) FS_CHANNEL))));
		}
		Message wrap = new Message(TRANSACTION);
		wrap.append(++conversation);
		wrap.append(request);
		stream.out.write(wrap);
		Message answer;
		do {
			answer = stream.answers.poll(10, TimeUnit.SECONDS);
		} while (answer != null && answer.getAsInt(0) != conversation);
		return answer == null || answer.getType() != TRANSACTION ? answer : answer.getAsMessage(1);
	}

	/**
	 * Runs a script through the session-command channel; while it runs, the tool API calls it makes
	 * come in on TOOL_API and are answered: the machine name is the customer's as the agent gave it,
	 * log lines are taken, the rest are refused, the stand-in having no server utilities.
	 */
	static String tool(StandInSupportServer.Session session, String script) throws Exception {
		Message item = new Message();
		item.append(4); // version
		item.append("standin-" + System.nanoTime());
		item.append("Console tool");
		item.append(0); // any OS
		item.append((String) null);
		item.append((String) null);
		item.append(0); // no resources
		item.append((String) null);
		item.append(true); // wait for it to finish
		item.append((byte) 0);
		item.append("bash");
		item.append(script);
		item.append("id_bash");
		CommandRunToolboxItem run = new CommandRunToolboxItem();
		run.type = RUN_TOOL;
		run.runID = System.nanoTime();
		run.toolBoxItem = new ToolBoxItem();
		run.toolBoxItem.fromMessage(item);
		String conv = "tool-" + run.runID;
		session.send(StandInSupportServer.ASYNC, new AsyncCommand(AsyncServer.ASYNC_REQUEST, conv, run).toMessage());
		StringBuilder calls = new StringBuilder();
		for (long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until;) {
			Message call = session.next(StandInSupportServer.TOOL_API, 100);
			if (call != null && call.getType() == API_REQUEST) {
				long responseID = call.getNextLong();
				Message request = call.getNextMessage();
				calls.append("tool API call ").append(request).append('\n');
				boolean served = request.getType() == API_MACHINE_NAME || request.getType() == API_LOG;
				Message answer = new Message(served ? request.getType() : API_FAILED);
				answer.append(request.getType() == API_MACHINE_NAME ? session.customer.name : served ? "logged" : "not served by the stand-in");
				answer.append((String) null); // no group
				Message response = new Message(API_RESPONSE);
				response.append(responseID);
				response.append(answer);
				session.send(StandInSupportServer.TOOL_API, response);
			}
			Message m = session.next(StandInSupportServer.ASYNC, 100);
			if (m == null || m.getType() != AsyncServer.ASYNC_RESPONSE || !conv.equals(m.getAsString(0))) continue;
			Message answer = m.getAsMessage(1);
			if (answer.getType() != RUN_TOOL) return calls + "tool: " + answer;
			ToolBoxResult result = ToolBoxResult.fromMessage(answer);
			return calls + (result.preLaunchError != null ? "tool not run: " + result.preLaunchError
					: "exit " + result.returnCode + "\n" + result.stdout + (result.stderr == null || result.stderr.isEmpty() ? "" : "\nstderr: " + result.stderr));
		}
		return calls + "tool: no answer";
	}
}
