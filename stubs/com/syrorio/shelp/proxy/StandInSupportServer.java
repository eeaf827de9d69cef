// Stand-in for the support server and the technician's console, which are not part of this tree.
// It listens on one loopback port: plain HTTP for what the agent fetches from its server, and the
// agent's NodeLinks over TCP and over HTTP (/data). It plays the server's side of the session
// set-up and is itself the technician: it forwards nothing to other machines.
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sdesktop.server.controller.requests.MachinePasswordRequest;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.json.JSONReader;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.json.JSONWriter;
import utils.json.multiplex.JSONMultiplexerReader;
import utils.json.multiplex.JSONMultiplexerWriter;
import utils.ostools.OS;
import utils.progtools.multiplex.MultiplexerInputStream;
import utils.progtools.multiplex.MultiplexerOutputStream;
import utils.stream.StreamUtils;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class StandInSupportServer {

	static final long LIVE_TESTS_DONE = 825885312420231L;
	static final int PRE_PROTOCOL = 1195447384, BASIC_CONNECTION = 1195447392, NO_DIRECT_UDP = 1195447383;
	static final int PASSWORD_REQUIRED = -572662307, PASSWORD_OK = -1412623820;
	static final int CHANNELS_OK = -286348613, ENCRYPTION_NEXT = -17895697, USER_OK = 287484603;
	/** The multiplexer channels the technician's side of a Message session may use. */
	static final int SESSION_CHANNELS = 20;
	/** The channels in the order the agent's Message session instance opens its servers. */
	public static final int INPUT = 0, SCREEN = 1, CLIPBOARD = 2, CHAT = 3, FTP = 4, ASYNC = 9, PORT_REDIRECT = 10, SOUND = 11, TERMINAL = 12, MACHINE_STREAM = 13, TOOL_API = 14;

	final int port;
	final boolean json;
	final boolean refuseTcp;
	final String queuePassword;
	final String machinePassword;
	final BasicTechUser technician;
	final Map<String, String> switches = new HashMap<>();
	final File webFolder;
	/** Files served at paths of their own, and the one invitation code the stand-in knows (or null). */
	final Map<String, File> served = new HashMap<>();
	String invitationCode;
	/** Whether the customer is asked to accept the technician; the URL the agent opens when the session ends (or null). */
	boolean acceptPrompt;
	String endOfSessionURL;

	final Node node = new Node();
	final AsymmetricCipherKeyPair keys;
	final Map<Long, PatchRequest> patches = new HashMap<>();
	final List<Session> sessions = new ArrayList<>();
	ServerSocket listener;

	public StandInSupportServer(int port, boolean json, boolean refuseTcp, String queuePassword, String machinePassword, String technicianName, File webFolder) {
		this.port = port;
		this.json = json;
		this.refuseTcp = refuseTcp;
		this.queuePassword = queuePassword;
		this.machinePassword = machinePassword;
		this.technician = new BasicTechUser(1, System.getProperty("user.name"), technicianName);
		this.webFolder = webFolder;
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
		keys = gen.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: StandInSupportServer PORT [--json] [--no-tcp] [--queue-password=P] [--machine-password=P] [--technician=NAME] [--web=DIR] [--switch=KEY=VALUE]... [--details=FILE] [--disclaimer=FILE] [--invitation=CODE] [--accept-prompt] [--end-url=URL]");
			return;
		}
		boolean json = false, noTcp = false;
		String queuePassword = null, machinePassword = null, name = "Technician";
		File web = new File(".");
		Map<String, String> switches = new HashMap<>(), served = new HashMap<>();
		String invitation = null, endURL = null;
		boolean acceptPrompt = false;
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--json")) json = true;
			else if (a.equals("--no-tcp")) noTcp = true;
			else if (a.startsWith("--queue-password=")) queuePassword = value(a);
			else if (a.startsWith("--machine-password=")) machinePassword = value(a);
			else if (a.startsWith("--technician=")) name = value(a);
			else if (a.startsWith("--web=")) web = new File(value(a));
			else if (a.startsWith("--switch=") && value(a).contains("=")) switches.put(value(a).substring(0, value(a).indexOf('=')), value(value(a)));
			else if (a.startsWith("--details=")) served.put("/simplehelpdetails.txt", value(a));
			else if (a.startsWith("--disclaimer=")) served.put("/disclaimer.txt", value(a));
			else if (a.startsWith("--invitation=")) invitation = value(a);
			else if (a.equals("--accept-prompt")) acceptPrompt = true;
			else if (a.startsWith("--end-url=")) endURL = value(a);
			else System.out.println("[StandInSupportServer] Ignoring unknown option " + a);
		}
		StandInSupportServer server = new StandInSupportServer(Integer.parseInt(args[0]), json, noTcp, queuePassword, machinePassword, name, web);
		server.switches.putAll(switches);
		served.forEach((path, file) -> server.served.put(path, new File(file)));
		server.invitationCode = invitation;
		server.acceptPrompt = acceptPrompt;
		server.endOfSessionURL = endURL;
		server.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			try {
				System.out.println(server.command(line));
			} catch (Exception x) {
				System.out.println("[StandInSupportServer] " + line + " failed: " + x);
			}
		}
		synchronized (server) {
			server.wait();
		}
	}

	/** Runs one console command on the latest connected session; returns what to print. */
	public String command(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty()) return "";
		if (words[0].equals("help")) {
			StringBuilder help = new StringBuilder("help\nend");
			for (String[] lines : new String[][] { ScreenInputCommands.HELP, FileCommands.HELP, SessionCommands.HELP, ChatClipboardTerminalCommands.HELP, TunnelFsToolCommands.HELP }) {
				for (String l : lines) help.append('\n').append(l);
			}
			return help.toString();
		}
		Session session = null;
		synchronized (sessions) {
			for (Session s : sessions) {
				if (s.connected) session = s;
			}
		}
		if (session == null) return "No technician session is up";
		if (words[0].equals("end")) {
			for (NodeLink l : session.links) {
				l.stop("technician ended the session");
			}
			session.connected = false;
			return "Session ended: " + session.links.size() + " links stopped";
		}
		String answer = ScreenInputCommands.run(session, words);
		if (answer == null) answer = FileCommands.run(session, words);
		if (answer == null) answer = SessionCommands.run(session, words);
		if (answer == null) answer = ChatClipboardTerminalCommands.run(session, words);
		if (answer == null) answer = TunnelFsToolCommands.run(session, words);
		return answer != null ? answer : "Unknown command " + words[0] + ": try help";
	}

	static String value(String option) {
		return option.substring(option.indexOf('=') + 1);
	}

	void step(String text) {
		System.out.println("[StandInSupportServer] " + text);
	}

	/** Starts listening; the links and the HTTP requests are served on daemon threads. */
	public void start() throws Exception {
		int tcpPort = freePort(), httpPort = freePort();
		node.acceptIncomingOn(new TcpEndpoint("127.0.0.1", tcpPort));
		node.acceptIncomingOn(new HttpEndpoint(new URL("http://127.0.0.1:" + httpPort + "/data")));
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon("StandIn-Listener", () -> {
			while (!listener.isClosed()) {
				try {
					Socket sock = listener.accept();
					daemon("StandIn-Connection", () -> serveSocket(sock, tcpPort, httpPort));
				} catch (IOException x) {
					if (!listener.isClosed()) step("Accept failed: " + x);
				}
			}
		});
		daemon("StandIn-NodeLinks", () -> {
			while (!listener.isClosed()) {
				try {
					NodeLink nl = new NodeLink(node, 600000, 180000, false, false);
					daemon("StandIn-Link", () -> serveLink(nl));
				} catch (Exception x) {
					if (!listener.isClosed()) step("No link accepted: " + x);
				}
			}
		});
		step("Listening on 127.0.0.1:" + port + (json ? " (JSON sessions)" : " (Message sessions)") + (refuseTcp ? ", NodeLink over HTTP only" : ""));
	}

	public void stop() throws IOException {
		listener.close();
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// ---- the public port: HTTP requests, or a NodeLink carried over TCP or HTTP ----

	void serveSocket(Socket sock, int tcpPort, int httpPort) {
		try {
			InputStream in = sock.getInputStream();
			byte[] head = StreamUtils.readBytes(in, 4);
			String start = new String(head, StandardCharsets.US_ASCII);
			if (!start.equals("GET ") && !start.equals("POST") && !start.equals("HEAD")) {
				if (refuseTcp) {
					step("Refusing a NodeLink over plain TCP");
					sock.close();
				} else {
					relay(sock, new SequenceInputStream(new ByteArrayInputStream(head), in), tcpPort);
				}
				return;
			}
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(head);
			// the request head runs to the first empty line
			int c, last = 0;
			while (last != 0x0d0a0d0a && (c = in.read()) != -1) {
				request.write(c);
				last = last << 8 | c;
			}
			String text = request.toString(StandardCharsets.ISO_8859_1);
			String path = text.substring(text.indexOf(' ') + 1, text.indexOf(' ', text.indexOf(' ') + 1));
			if (path.startsWith("/data")) {
				relay(sock, new SequenceInputStream(new ByteArrayInputStream(request.toByteArray()), in), httpPort);
			} else {
				serveWeb(sock, start.startsWith("HEAD"), path);
			}
		} catch (Exception x) {
			try { sock.close(); } catch (IOException x2) {}
		}
	}

	/** Hands a connection to the node's own TCP or HTTP transport listening inside this process. */
	void relay(Socket sock, InputStream in, int internalPort) throws IOException {
		Socket inner = new Socket(InetAddress.getLoopbackAddress(), internalPort);
		inner.setTcpNoDelay(true);
		sock.setTcpNoDelay(true);
		daemon("StandIn-Relay-Out", () -> pump(inner, sock));
		pump(in, inner);
	}

	void pump(Socket from, Socket to) {
		try {
			pump(from.getInputStream(), to);
		} catch (IOException x) {
		}
	}

	void pump(InputStream in, Socket to) {
		try {
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException x) {
		}
		try { to.close(); } catch (IOException x) {}
	}

	void serveWeb(Socket sock, boolean head, String path) throws IOException {
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
		path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		byte[] body = null;
		long lastModified = -1;
		if (path.equals("/availableports")) {
			body = String.valueOf(port).getBytes(StandardCharsets.US_ASCII);
		} else if (served.containsKey(path)) {
			body = Files.readAllBytes(served.get(path).toPath());
		} else {
			File f = new File(webFolder, path).getCanonicalFile();
			if (f.getPath().startsWith(webFolder.getCanonicalPath()) && f.isFile()) {
				body = Files.readAllBytes(f.toPath());
				lastModified = f.lastModified();
			}
		}
		step("HTTP " + path + (query.isEmpty() ? "" : "?" + query) + " -> " + (body == null ? "404" : body.length + " bytes"));
		StringBuilder h = new StringBuilder();
		h.append(body == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
		h.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
		if (lastModified > 0) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			h.append("Last-Modified: ").append(format.format(lastModified)).append("\r\n");
		}
		h.append("Connection: close\r\n\r\n");
		OutputStream out = sock.getOutputStream();
		out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
		if (body != null && !head) out.write(body);
		out.flush();
		sock.close();
	}

	// ---- NodeLinks from the agent ----

	void serveLink(NodeLink nl) {
		try {
			InputStream in = nl.getInputStream();
			OutputStream out = nl.getOutputStream();
			long first = StreamUtils.readLong(in);
			// The agent's connector validates each new link with pings, answered in kind.
			while (first != BuildDateUtil.getCustMagicBuildDate() && first != BuildDateUtil.getPatchMagicBuildDate()) {
				StreamUtils.writeLong(out, first);
				out.flush();
				step("Link " + nl.getConversation() + " validated");
				first = StreamUtils.readLong(in);
			}
			StreamUtils.writeLong(out, first);
			out.flush();
			if (first == BuildDateUtil.getPatchMagicBuildDate()) {
				step("Patch link " + nl.getConversation() + ": build-date magic matched");
				long patchID = StreamUtils.readLong(in);
				PatchRequest request = new PatchRequest(nl, StreamUtils.readInt(in));
				step("Patch request " + patchID + " (fwd ID " + request.fwdID + ", conversation " + StreamUtils.readInt(in) + ", node " + StreamUtils.readNStringUTF8(in, 1000)
						+ ", base " + StreamUtils.readBoolean(in) + ")");
				synchronized (patches) {
					patches.put(patchID, request);
					patches.notifyAll();
				}
			} else {
				step("Session link " + nl.getConversation() + ": build-date magic matched");
				Session session = new Session(nl);
				synchronized (sessions) {
					sessions.add(session);
				}
				session.setUp();
			}
		} catch (Exception x) {
			step("Link " + nl.getConversation() + " ended: " + x);
		}
	}

	/** An agent's shell link waiting to be patched, and the forwarding ID it asked for. */
	static class PatchRequest {
		final NodeLink shell;
		final int fwdID;

		PatchRequest(NodeLink shell, int fwdID) {
			this.shell = shell;
			this.fwdID = fwdID;
		}
	}

	/**
	 * Waits for the agent's patch request naming the given ID, tells the agent the patch is ready,
	 * syncs over the given streams and opens the new link to the agent's patch node.
	 */
	NodeLink patch(int patchID, InputStream syncIn, OutputStream syncOut) throws Exception {
		PatchRequest request;
		long until = System.currentTimeMillis() + 60000;
		synchronized (patches) {
			while ((request = patches.remove((long) patchID)) == null) {
				long wait = until - System.currentTimeMillis();
				if (wait <= 0) throw new IOException("No patch request " + patchID + " from the agent");
				patches.wait(wait);
			}
		}
		Node agent = request.shell.getTargetNode();
		node.sendToSpecific(String.valueOf(patchID).getBytes(StandardCharsets.US_ASCII), agent, new NodeLinkConversation(request.fwdID));
		StreamUtils.readBoolean(syncIn);
		StreamUtils.writeBoolean(syncOut, true);
		syncOut.flush();
		request.shell.clearNodeAndStop("shell link replaced by patch " + patchID);
		NodeLink patched = new NodeLink(node, agent, 40000, 180000L, false, false);
		step("Patch " + patchID + " done: new link " + patched.getConversation() + " to " + agent);
		return patched;
	}

	/** One agent's session, from its first link to the technician's details. */
	public class Session {
		final NodeLink link;
		BCUtil bcu;
		Customer customer;
		MultiplexerInputStream mxin;
		MultiplexerOutputStream mxout;
		JSONMultiplexerReader jsonIn;
		JSONMultiplexerWriter jsonOut;
		volatile boolean connected;
		final List<NodeLink> links = new ArrayList<>();
		final Map<Integer, MessageWriter> writers = new HashMap<>();
		final Map<Integer, LinkedBlockingQueue<Message>> queues = new HashMap<>();
		final Map<Integer, LinkedBlockingQueue<JsonElement>> jsonQueues = new HashMap<>();

		Session(NodeLink link) {
			this.link = link;
		}

		/** The technician this stand-in is in the session. */
		public BasicTechUser getTechnician() {
			return technician;
		}

		public boolean isJSON() {
			return jsonIn != null;
		}

		/** The raw stream of a Message session's channel, for channels the agent serves as bytes. */
		public InputStream input(int channel) {
			return mxin.getInputStream((short) channel, "Technician-" + channel);
		}

		public OutputStream output(int channel) {
			return mxout.getOutputStream((short) channel);
		}

		/** Sends a request on a Message session's channel. */
		public void send(int channel, Message m) throws IOException {
			MessageWriter writer;
			synchronized (writers) {
				writer = writers.computeIfAbsent(channel, c -> new MessageWriter(output(c)));
			}
			writer.write(m);
			writer.flush();
		}

		/** The next message the agent sent on a channel, or null after the timeout. */
		public Message next(int channel, long timeoutMs) throws InterruptedException {
			return next(queues, channel, () -> new MessageReader(input(channel)), timeoutMs);
		}

		/** Sends a request on a JSON session's plane. */
		public void sendJSON(int plane, AbstractSerialisableMessage m) throws IOException {
			AbstractTransactionWriter<JsonElement> writer = jsonOut.getWriter((short) plane);
			writer.write(m);
			writer.flush();
		}

		/** The next element the agent sent on a JSON session's plane, or null after the timeout. */
		public JsonElement nextJSON(int plane, long timeoutMs) throws InterruptedException {
			return next(jsonQueues, plane, () -> jsonIn.getReader((short) plane, "Technician-" + plane), timeoutMs);
		}

		/** Queues what arrives on a channel from the first call on, and takes the next item. */
		<T> T next(Map<Integer, LinkedBlockingQueue<T>> queues, int channel, Supplier<AbstractTransactionReader<T>> reader, long timeoutMs) throws InterruptedException {
			LinkedBlockingQueue<T> queue;
			synchronized (queues) {
				queue = queues.get(channel);
				if (queue == null) {
					LinkedBlockingQueue<T> q = queue = new LinkedBlockingQueue<>();
					queues.put(channel, q);
					AbstractTransactionReader<T> r = reader.get();
					daemon("StandIn-Channel-" + channel, () -> {
						try {
							while (true) q.add(r.read());
						} catch (IOException x) {
						}
					});
				}
			}
			return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		}


		void setUp() throws Exception {
			InputStream in = link.getInputStream();
			OutputStream out = link.getOutputStream();
			bcu = new BCUtil();
			bcu.setServerRsaKeys(keys, null);
			bcu.handshake(in, out, false, null);
			step("BCUtil handshake done (server key hash " + BCUtil.getHashOfRsaPublicKey((RSAKeyParameters) keys.getPublic()) + ")");

			Message request = BCUtilMessenger.readMsg(bcu, in);
			String invitation = request.getType() == 61000 ? request.getNextString() : null;
			if (request.getType() == 60100) request.getNextMessage();
			customer = Customer.fromMessage(request.getNextMessage());
			String host = request.getNextString();
			int agentPort = request.getNextInt();
			String url = request.getNextString();
			String password = request.getNextString();
			String technicianFilter = request.getNextString();
			String groupFilter = request.getNextString();
			step("Connect request " + request.getType() + " from customer '" + customer.name + "' with details " + customer.details + " for " + host + ":" + agentPort + " (" + url
					+ "), technician filter " + technicianFilter + ", group filter " + groupFilter + (invitation != null ? ", invitation code " + invitation : ""));
			if (invitation != null && !invitation.equals(invitationCode)) {
				step("Unknown invitation " + invitation + ": refused");
				BCUtilMessenger.writeMsg(bcu, out, new Message(62000));
				out.flush();
				return;
			}
			if (queuePassword != null && !queuePassword.equals(password)) {
				step("Wrong queue password: refused");
				BCUtilMessenger.writeMsg(bcu, out, new Message(64000));
				out.flush();
				return;
			}
			if (acceptPrompt) {
				// no timeout, no avatar, the agent's own message
				Message ask = new Message(64100);
				ask.append(technician.username);
				ask.append(0L);
				BCUtilMessenger.writeMsg(bcu, out, ask);
				out.flush();
				boolean accepted = BCUtilMessenger.readMsg(bcu, in).getType() == 64100;
				step("The customer " + (accepted ? "accepted" : "declined") + " the technician");
				if (!accepted) return;
			}
			Message reply = new Message(request.getType());
			reply.append(false);
			reply.append(false);
			reply.append((String) null);
			if (invitation != null) {
				// the invitation as Invitation.fromMessage reads it: creator, code, times, no filters, no details
				Message m = new Message();
				m.append(technician.uniqueID);
				m.append(technician.getName());
				m.append(invitation);
				m.append(System.currentTimeMillis());
				m.append(-1L);
				m.append(-1);
				m.append(false);
				m.append(0);
				m.append(false);
				m.append(false);
				reply.append(m);
			}
			reply.append(endOfSessionURL != null ? "URL" : null);
			if (endOfSessionURL != null) {
				reply.append(endOfSessionURL);
				reply.append(true); // support sessions
				reply.append(false); // access sessions
			}
			BCUtilMessenger.writeMsg(bcu, out, reply);
			out.flush();
			step("Connect reply sent");

			StreamUtils.writeLong(out, System.nanoTime() | 1);
			out.flush();
			StreamUtils.readLong(in);
			int stats = StreamUtils.readInt(in);
			for (int i = 0; i < stats; i++) {
				MessageUtils.readMessage(in);
			}
			step("Queue probe answered with " + stats + " stats messages");
			StreamUtils.writeLong(out, LIVE_TESTS_DONE);
			out.flush();
			if (StreamUtils.readLong(in) != LIVE_TESTS_DONE) throw new IOException("Bad live-tests answer");
			step("Live tests done");
			Message debug = new Message();
			for (Map.Entry<String, String> e : switches.entrySet()) {
				debug.append(e.getKey());
				debug.append(e.getValue());
			}
			MessageUtils.writeMessage(out, debug);
			out.flush();
			step("Debug switches sent: " + switches);
			StreamUtils.writeBoolean(out, !json);
			out.flush();
			step(json ? "JSON path chosen" : "Message path chosen");

			InputStream fin = new BCUtilInputStream(in, bcu);
			OutputStream fout = new BCUtilOutputStream(out, bcu);
			fin.read();
			fout.write(8);
			fout.flush();
			if (json) {
				links.add(link);
				setUpJSON(fin, fout);
			} else {
				setUpMessages(fin, fout);
			}
			connected = true;
			step("Session up: technician " + technician.getName() + " connected to " + customer.name);
		}

		void setUpMessages(InputStream fin, OutputStream fout) throws Exception {
			Message details = MessageUtils.readMessage(fin);
			step("Machine details: ID " + details.getNextString() + ", " + OS.fromMessage(details.getNextMessage()));
			StreamUtils.writeInt(fout, PRE_PROTOCOL);
			Message pre = new Message();
			pre.append(0); // screen session
			pre.append(0L); // no file transfer limit
			pre.append(-1); // bit rate
			pre.append(0); // no colour RLE
			pre.append(false);
			pre.append(-1); // default compression level
			pre.append((byte) -1); // default compression type
			pre.append(new Message()); // tools' initial state
			pre.append(false);
			pre.append(false);
			pre.append(false);
			MessageUtils.writeMessage(fout, pre);
			StreamUtils.writeInt(fout, BASIC_CONNECTION);
			int directID = new SecureRandom().nextInt() | 1;
			StreamUtils.writeInt(fout, directID);
			fout.flush();
			StreamUtils.readInt(fin);
			step("Pre-protocol sent; patching the data line");
			NodeLink direct = patch(directID, fin, fout);
			fin = new BCUtilInputStream(direct.getInputStream(), bcu);
			fout = new BCUtilOutputStream(direct.getOutputStream(), bcu);
			int replaceID = new SecureRandom().nextInt() | 1;
			StreamUtils.writeInt(fout, replaceID);
			fout.flush();
			StreamUtils.readInt(fin);
			NodeLink replace = patch(replaceID, fin, fout);
			links.add(direct);
			links.add(replace);
			InputStream tin = new BCUtilInputStream(replace.getInputStream(), bcu);
			OutputStream tout = new BCUtilOutputStream(replace.getOutputStream(), bcu);
			step("Transport line: " + StreamUtils.readNStringUTF8(tin, 128));
			StreamUtils.writeStringUTF8(tout, "Hello Agent");
			tout.flush();
			StreamUtils.writeInt(fout, NO_DIRECT_UDP);
			fout.flush();

			mxin = new MultiplexerInputStream(fin, "StandIn-SessionDemultiplexer");
			mxout = new MultiplexerOutputStream(fout);
			InputStream in0 = mxin.getInputStream((short) 0, "Socket Setup");
			OutputStream out0 = mxout.getOutputStream((short) 0);
			boolean passwordRequired = StreamUtils.readInt(in0) == PASSWORD_REQUIRED;
			StreamUtils.writeInt(out0, SESSION_CHANNELS);
			out0.flush();
			if (StreamUtils.readInt(in0) != CHANNELS_OK || StreamUtils.readInt(in0) != ENCRYPTION_NEXT) throw new IOException("Channels refused");
			StreamUtils.writeBytes(out0, technician.username.getBytes(StandardCharsets.UTF_8));
			out0.flush();
			if (StreamUtils.readInt(in0) != USER_OK) throw new IOException("User " + technician.username + " refused");
			step("User " + technician.username + " accepted");
			if (passwordRequired && machinePassword != null) {
				StreamUtils.writeInt(out0, 1);
				StreamUtils.writeBytes(out0, machinePassword.getBytes(StandardCharsets.UTF_8));
			} else {
				StreamUtils.writeInt(out0, passwordRequired ? 0 : 2);
			}
			out0.flush();
			if (StreamUtils.readInt(in0) != PASSWORD_OK) {
				StreamUtils.writeInt(out0, 0);
				out0.flush();
				throw new IOException("Machine password refused");
			}
			step("Machine password " + (passwordRequired ? "accepted" : "not required"));
			StreamUtils.readInt(in0);
			step("Agent licence state: " + StreamUtils.readInt(in0) + " uses, " + StreamUtils.readInt(in0) + " wait");
			StreamUtils.readInt(in0);
			MessageUtils.writeMessage(out0, technician.toMessage());
			out0.flush();
			step("Technician details sent");
		}

		void setUpJSON(InputStream fin, OutputStream fout) throws Exception {
			step("Machine details: " + new JSONReader(fin).read());
			jsonIn = new JSONMultiplexerReader(new JSONReader(fin), "StandIn-SessionDemultiplexer-JSON");
			jsonOut = new JSONMultiplexerWriter(new JSONWriter(fout));
			AbstractTransactionReader<JsonElement> in0 = jsonIn.getReader((short) 0, "Socket Setup");
			AbstractTransactionWriter<JsonElement> out0 = jsonOut.getWriter((short) 0);
			TypedSerialisableMessage setup = new TypedSerialisableMessage();
			setup.fromJSON(in0.read());
			MachinePasswordRequest password = new MachinePasswordRequest();
			password.password = setup.type == PASSWORD_REQUIRED ? machinePassword : null;
			out0.write(password);
			out0.flush();
			TypedSerialisableMessage answer = new TypedSerialisableMessage();
			answer.fromJSON(in0.read());
			if (answer.type != PASSWORD_OK) throw new IOException("Machine password refused");
			step("Machine password " + (setup.type == PASSWORD_REQUIRED ? "accepted" : "not required"));
			out0.write(technician);
			out0.flush();
			step("Technician details sent");
		}
	}
}
