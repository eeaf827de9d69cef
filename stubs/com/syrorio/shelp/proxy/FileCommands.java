// Part of the stand-in technician console of StandInSupportServer (the technician's console is not
// in this tree).
package com.syrorio.shelp.proxy;

import static com.syrorio.shelp.proxy.StandInSupportServer.FTP;

import com.syrorio.sdesktop.server.controller.requests.ServerRequestHandler;
import com.syrorio.sdesktop.server.controller.requests.filetransfer.FTPError;
import com.syrorio.sdesktop.server.controller.requests.filetransfer.FTPNotifyFinished;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.sdesktop.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;

/**
 * The agent's FTPServer: requests on its main channel FTP, downloads on FTP+1, uploads on FTP+2
 * (the agent reports them on the input channel), size and CRC checks on FTP+3.
 */
public class FileCommands {
	/** One line per command: its words and what it does. */
	public static final String[] HELP = {
		"files roots: the agent's roots and shortcuts",
		"files ls DIR: list a folder of the agent",
		"files get REMOTE LOCAL: copy the agent's file (or folder) to LOCAL",
		"files put LOCAL REMOTE: copy a file to the agent's REMOTE",
		"files rename FROM NAME: rename FROM to NAME in the same folder",
		"files mkdir DIR: make a folder",
		"files rm PATH: delete a file or folder",
		"files crc PATH: the agent's CRC-64 of a file",
	};

	static final int ERROR_REPLY = -286392320, ROOTS = 458753, LIST = 458755, GET = 458790, RENAME = 458788, MKDIR = 458787, DELETE = 458772;

	/** @return What to print, or null when the command is not one of these. */
	public static String run(StandInSupportServer.Session session, String[] words) throws Exception {
		if (!words[0].equals("files") || words.length < 2) return null;
		String cmd = words[1];
		int args = cmd.equals("roots") ? 0 : cmd.equals("ls") || cmd.equals("mkdir") || cmd.equals("rm") || cmd.equals("crc") ? 1 : 2;
		if (words.length != args + 2) return "Usage: " + String.join(" | ", HELP);
		File a = args > 0 ? new File(words[2]) : null;
		String b = args > 1 ? words[3] : null;
		switch (cmd) {
		case "roots":
			return request(session, new Message(ROOTS), "", m -> m.getAsString(0) + "  " + m.getAsString(1));
		case "ls":
			return request(session, request(LIST, words[2]), "", m -> (m.getAsBoolean(3) ? "d " : "- ") + m.getAsLong(1) + " " + m.getAsString(0));
		case "rename":
			return request(session, request(RENAME, a.getParent(), a.getName(), new File(b).getName()), "Renamed " + a + " to " + new File(b).getName(), null);
		case "mkdir":
			return request(session, request(MKDIR, a.getParent(), a.getName()), "Made " + a, null);
		case "rm":
			return request(session, request(DELETE, a.getParent(), a.getName()), "Deleted " + a, null);
		case "crc":
			Message size = request(FTPUtilServer.SIZE, a.getPath());
			session.send(FTP + 3, size);
			Message length = session.next(FTP + 3, 10000);
			if (length == null || length.getAsLong(0) < 0) return length == null ? "no answer" : "No such file: " + a + " (size " + length.getAsLong(0) + ")";
			Message crc = request(FTPUtilServer.CRC, a.getParent(), a.getName());
			crc.append(0L);
			crc.append(length.getAsLong(0));
			session.send(FTP + 3, crc);
			Message answer = session.next(FTP + 3, 10000);
			if (answer == null) return "no answer";
			StringBuilder hex = new StringBuilder();
			for (byte x : (byte[]) answer.get(0)) hex.append(String.format("%02x", x));
			return "CRC-64 " + hex + " of " + length.getAsLong(0) + " bytes of " + a;
		case "get":
			return get(session, a, new File(b));
		case "put":
			return put(session, new File(words[2]), new File(b));
		}
		return "Unknown command files " + cmd + ": try help";
	}

	static Message request(int type, String... strings) {
		Message m = new Message(type);
		for (String s : strings) m.append(s);
		return m;
	}

	/** Sends a request on the main channel; the answer's entries are printed a line each, or done when it has none. */
	static String request(StandInSupportServer.Session session, Message request, String done, java.util.function.Function<Message, String> entry) throws Exception {
		session.send(FTP, request);
		Message answer = session.next(FTP, 10000);
		if (answer == null) return "no answer";
		if (answer.getType() == ERROR_REPLY) return "Error" + (answer.length() > 0 ? ": " + answer.get(0) : " answered to " + request.getType());
		if (entry == null) return done;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < answer.length(); i++) text.append(i > 0 ? "\n" : "").append(entry.apply(answer.getAsMessage(i)));
		return text.length() > 0 ? text.toString() : "(empty)";
	}

	/** Asks for a download on FTP+1 and writes the files that come to local. */
	static String get(StandInSupportServer.Session session, File remote, File local) throws Exception {
		Message request = request(GET, local.getAbsoluteFile().getParent(), remote.getParent(), remote.getName());
		session.send(FTP + 1, request);
		long bytes = 0;
		int files = 0;
		OutputStream out = null;
		try {
			while (true) {
				Message m = session.next(FTP + 1, 10000);
				if (m == null) return "no answer";
				if (m.getType() == FTPUtil.FILE_START || m.getType() == FTPUtil.FILE_DIR) {
					File target = new File(local, m.getAsString(3 - (m.getType() == FTPUtil.FILE_DIR ? 1 : 0)).substring(remote.getName().length()));
					if (m.getType() == FTPUtil.FILE_DIR) {
						target.mkdirs();
						continue;
					}
					if (target.getParentFile() != null) target.getParentFile().mkdirs();
					out = new FileOutputStream(target);
					files++;
				} else if (m.getType() == FTPUtil.FILE_DATA && out != null) {
					byte[] data = (byte[]) m.get(0);
					out.write(data);
					bytes += data.length;
				} else if (m.getType() == FTPUtil.FILE_END || m.getType() == FTPUtil.FILE_CANCELLED) {
					if (out != null) out.close();
					out = null;
				} else {
					return outcome(m) + ": " + files + " file(s), " + bytes + " bytes of " + remote + " into " + local;
				}
			}
		} finally {
			if (out != null) out.close();
		}
	}

	/** Sends local on FTP+2 as the agent's receiver reads it; the agent answers on the input channel. */
	static String put(StandInSupportServer.Session session, File local, File remote) throws Exception {
		Message start = new Message(FTPUtil.FILE_START);
		start.append(0);
		start.append(Version.getEncodedCurrentVersion());
		start.append(remote.getParent());
		start.append(remote.getName());
		start.append(local.length());
		start.append(0L);
		start.append(local.lastModified());
		session.send(FTP + 2, start);
		try (InputStream in = new FileInputStream(local)) {
			byte[] buf = new byte[32 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				Message data = new Message(FTPUtil.FILE_DATA);
				data.append(buf, 0, n);
				session.send(FTP + 2, data);
			}
		}
		Message end = new Message(FTPUtil.FILE_END);
		end.append(0);
		session.send(FTP + 2, end);
		long until = System.currentTimeMillis() + 10000;
		Message m;
		while ((m = session.next(StandInSupportServer.INPUT, Math.max(1, until - System.currentTimeMillis()))) != null) {
			if (m.getType() == FTPUtil.NOTIFY_FINISHED || m.getType() == FTPUtil.ERROR) return outcome(m) + ": " + local.length() + " bytes of " + local + " to " + remote;
		}
		return "no answer";
	}

	static String outcome(Message m) {
		Object answer = ServerRequestHandler.deserialise(m);
		if (answer instanceof FTPError) return "Error in job " + ((FTPError) answer).jobID + ": " + ((FTPError) answer).error;
		if (answer instanceof FTPNotifyFinished) return "Finished job " + ((FTPNotifyFinished) answer).jobID;
		return "Unexpected answer " + m;
	}
}
