// Part of the stand-in technician console of StandInSupportServer (the technician's console is not
// in this tree).
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipGetState;
import com.syrorio.sdesktop.server.controller.requests.clipboard.ClipPutState;
import com.syrorio.sdesktop.server.controller.requests.terminal.KillTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.NewTerminal;
import com.syrorio.sdesktop.server.controller.requests.terminal.TerminalCommand;
import com.syrorio.sdesktop.server.controller.requests.terminal.output.TerminalOutput;
import com.syrorio.sdesktop.server.controller.terminal.process.Shell;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import valriza.message.Message;

import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class ChatClipboardTerminalCommands {
	/** One line per command: its words and what it does. */
	public static final String[] HELP = {
			"chat TEXT: send a chat line to the customer; shows the chat lines that come back",
			"chat read: show the chat lines that arrived (the customer's too)",
			"clip get: show the text on the customer's clipboard",
			"clip put TEXT: put the text on the customer's clipboard",
			"term open: open a shell on the customer's machine",
			"term send COMMAND LINE: type the line into the shell and show its output",
			"term close: end the shell" };

	static final int CHAT_MESSAGE = 327681, CLIP_GET = 262162, CLIP_PUT = 262163, TERMINAL_COMMAND = 655362, TERMINAL_OUTPUT = 655363, NEW_TERMINAL = 655369,
			KILL_TERMINAL = 655370;
	/** The one terminal the console opens. */
	static final int TERMINAL_NUMBER = 1;

	/** @return What to print, or null when the command is not one of these. */
	public static String run(StandInSupportServer.Session session, String[] words) throws Exception {
		String cmd = words[0] + " " + (words.length > 1 ? words[1] : "");
		String text = String.join(" ", Arrays.copyOfRange(words, Math.min(words.length, 2), words.length));
		if (words[0].equals("chat") && words.length > 1) {
			if (!cmd.equals("chat read") || words.length > 2) {
				SessionChatMessage m = new SessionChatMessage(CHAT_MESSAGE, String.join(" ", Arrays.copyOfRange(words, 1, words.length)), null);
				m.chatSource = SessionChatMessage.ChatSource.TECHNICIAN;
				m.technicianDetails = session.getTechnician();
				send(session, StandInSupportServer.CHAT, m);
			}
			String chat = chat(session, cmd.equals("chat read") && words.length == 2 ? 1000 : 10000);
			return chat.isEmpty() ? "no answer" : chat.trim();
		}
		if (cmd.equals("clip get") || cmd.equals("clip put")) {
			if (cmd.equals("clip put")) {
				ClipPutState put = new ClipPutState();
				put.type = CLIP_PUT;
				put.text = text;
				send(session, StandInSupportServer.CLIPBOARD, put);
			}
			ClipGetState get = new ClipGetState();
			get.type = CLIP_GET;
			send(session, StandInSupportServer.CLIPBOARD, get);
			AbstractTypedSerialisableMessage answer = next(session, StandInSupportServer.CLIPBOARD, 10000);
			if (!(answer instanceof ClipPutState)) return chat(session, 0) + "no answer";
			ClipPutState state = (ClipPutState) answer;
			return chat(session, 0) + "clipboard: " + (state.text != null ? state.text : "(no text)") + (state.files.length > 0 ? "\nfiles: " + String.join(", ", state.files) : "");
		}
		if (cmd.equals("term open")) {
			send(session, StandInSupportServer.TERMINAL, new NewTerminal(NEW_TERMINAL, TERMINAL_NUMBER, Shell.DEFAULT));
			return chat(session, 0) + terminal(session, 1000, "terminal " + TERMINAL_NUMBER + " open");
		}
		if (cmd.equals("term send") && words.length > 2) {
			send(session, StandInSupportServer.TERMINAL, new TerminalCommand(TERMINAL_COMMAND, TERMINAL_NUMBER, (text + "\n").getBytes(StandardCharsets.UTF_8)));
			return chat(session, 0) + terminal(session, 10000, "no answer");
		}
		if (cmd.equals("term close")) {
			send(session, StandInSupportServer.TERMINAL, new KillTerminal(KILL_TERMINAL, TERMINAL_NUMBER, null));
			return chat(session, 0) + terminal(session, 1000, "terminal " + TERMINAL_NUMBER + " closed");
		}
		return null;
	}

	/** The chat lines that arrived, waiting up to the timeout for the first one; one line each. */
	static String chat(StandInSupportServer.Session session, long timeoutMs) throws Exception {
		StringBuilder lines = new StringBuilder();
		AbstractTypedSerialisableMessage m;
		while ((m = next(session, StandInSupportServer.CHAT, lines.length() == 0 ? timeoutMs : 500)) != null) {
			if (m instanceof SessionChatMessage) {
				SessionChatMessage c = (SessionChatMessage) m;
				lines.append("chat ").append(c.isTechnicianMessage() ? "technician " : "customer ").append(c).append(c.hostname != null ? " (" + c.hostname + ")" : "").append('\n');
			} else {
				lines.append("chat message type ").append(m.getType()).append('\n');
			}
		}
		return lines.toString();
	}

	/**
	 * The terminal's output, read until it has been quiet for half a second after the first part
	 * (or the timeout if none comes); the given text when nothing came.
	 */
	static String terminal(StandInSupportServer.Session session, long timeoutMs, String none) throws Exception {
		StringBuilder out = new StringBuilder();
		AbstractTypedSerialisableMessage m;
		while ((m = next(session, StandInSupportServer.TERMINAL, out.length() == 0 ? timeoutMs : 500)) != null) {
			if (m instanceof TerminalOutput && ((TerminalOutput) m).terminalNumber == TERMINAL_NUMBER) {
				out.append(new String((byte[]) m.toMessage().get(1), StandardCharsets.UTF_8));
			} else if (m instanceof KillTerminal) {
				out.append("terminal ").append(((KillTerminal) m).terminalNumber).append(" ended\n");
			}
		}
		return out.length() == 0 ? none : out.toString().trim();
	}

	/** The plane a JSON session serves the channel on: as the Message session's, but terminal is 5. */
	static int plane(int channel) {
		return channel == StandInSupportServer.TERMINAL ? 5 : channel;
	}

	static void send(StandInSupportServer.Session session, int channel, AbstractTypedSerialisableMessage m) throws IOException {
		if (session.isJSON()) session.sendJSON(plane(channel), m);
		else session.send(channel, m.toMessage());
	}

	static AbstractTypedSerialisableMessage next(StandInSupportServer.Session session, int channel, long timeoutMs) throws InterruptedException {
		if (session.isJSON()) {
			JsonElement e = session.nextJSON(plane(channel), timeoutMs);
			return e == null ? null : ServerRequestHandler.deserialise(e);
		}
		Message m = session.next(channel, timeoutMs);
		return m == null ? null : ServerRequestHandler.deserialise(m);
	}
}
