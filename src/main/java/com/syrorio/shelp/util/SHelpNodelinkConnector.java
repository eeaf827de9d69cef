/*
 * Opens a NodeLink to a server by racing several transports and also writes a text report that
 * tests the same transports. The transports are direct TCP, HTTP-encapsulated, HTTPS-encapsulated
 * on the same port, and HTTPS on a port learned from the server. All of them go into one
 * ConcurrentAttempt, each with its own start delay, and each must pass a one-round-trip ping
 * validation before it counts. A background PortsThread fetches /availableports, and callers block
 * on its getSSLPort for at most about 8 s; SSLPortProvider caches that answer and builds the HTTPS
 * URL lazily. The host and port of the last successful connection are kept in static fields, so
 * the diagnosis registered with CentralDebugging targets them; until a connection succeeds they
 * are null and 0.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.AttemptAuthorization;
import com.syrorio.nodelink.attempt.AttemptValidation;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.ConcurrentAttemptListener;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sgateway.SGHttpsUtil;
import com.syrorio.tests.TestConfig;
import com.syrorio.tests.Testing;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import valriza.message.Message;
import valriza.message.MessageUtils;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.networking.URLUtil;
import utils.progtools.threads.ThreadUtils;
import utils.progtools.time.TimeHierarchy;
import utils.stream.StreamUtils;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class SHelpNodelinkConnector implements ConcurrentAttemptListener { 
	/**
	 * Only when true does CountPingValidator consult the TERMINATE_CONNECTIONS_* debug flags and
	 * deliberately fail validation.
	 */
	public static boolean IS_REMOTE = false;

	/**
	 * These flags are read on each diagnoseConnectionIssues call, so changing them affects the
	 * next diagnosis.
	 */
	public static boolean DIAGNOSE_INCLUDE_UDP_TO_SERVER = true;
	public static boolean DIAGNOSE_INCLUDE_PURE_HTTP = true;
	public static boolean DIAGNOSE_INCLUDE_DIRECT_TCP = true;
	
	static {
		// The handler is registered when the class is loaded, and it reaches the one-argument
		// overload, which uses lastHost and lastPort.
		CentralDebugging.addConnDiagnosticsHandler(SHelpNodelinkConnector::diagnoseConnectionIssues);
	}

	/**
	 * Before any getConnection succeeds, lastHost is null and lastPort is 0, and these are passed
	 * on unchanged.
	 */
	public static String diagnoseConnectionIssues(boolean extended) throws Exception {
		return diagnoseConnectionIssues(lastHost, lastPort, extended, true);
	}

	public static String diagnoseConnectionIssues(String host, int http_port, boolean extended, boolean liveConnection) throws Exception {
		return diagnoseConnectionIssues(host, http_port, extended, liveConnection, new StringBuffer());
	}

	/**
	 * The tests run in sequence: TCP, then UDP, then HTTP. The summary gets each test's headline
	 * and verdict, while sb gets the timestamped detail. The caller's sb is appended to rather
	 * than replaced. The result is summary followed by sb, and it is also written to
	 * ConnectionDiagnosis.txt in the working directory.
	 */
	public static String diagnoseConnectionIssues(String host, int http_port, boolean extended, boolean liveConnection, StringBuffer sb) throws Exception {
		StringBuffer summary = new StringBuffer();
		summary.append("Checking for issues with connection to ("+SGHttpsUtil.getRequiredHttpProtocol()+") "+host+":"+http_port+" ["+extended+"]...\n");
		sb.append("More detailed debug information follows...\n\n");

		sb.append(new Date()+": Diagnosing NodeLink connection types\n");
		sb.append( "\n");
		sb.append( new Date()+": Please NOTE: This connection test will test various aspects of your connection \n");
		sb.append( new Date()+": including the ongoing stability of your connections to the SH server.\n");
		sb.append( new Date()+": It will take some minutes to complete...\n");
		sb.append( "\n");

		int http_or_tcp_port = http_port;

		// getSSLPort blocks until the query ends or about 8 s after the thread was made. It yields
		// 443 only if the server lists 443, and the HTTP port otherwise.
		final PortsThread portquery = new PortsThread(new URL(SGHttpsUtil.getRequiredHttpProtocol()+"://"+host+":"+http_port+"/availableports"), http_port);
		portquery.start();
		final int ssl_proxying_port = portquery.getSSLPort();
		// Only the first transport whose result is not FAIL is labelled the preferred connection
		// by appendResult.
		boolean workedSoFar = false;
		// One shared Node stands for the server in every attempt; each attempt gets its own
		// single-use local node.
		final Node them = new Node();
		if (DIAGNOSE_INCLUDE_DIRECT_TCP) {
			sb.append( new Date()+": Testing Pure TCP connection\n");
			Node tmpme = new Node();
			tmpme.setSingleUse(true);
			tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port));
			NodelinkAttempt attempt = new NodelinkAttempt("Pure TCP connection on port "+http_or_tcp_port, tmpme, them, 2, DEF_VALIDATOR);
			ConnectionDiagnosis diag = new ConnectionDiagnosis();
			// quick mode is the opposite of extended; appendResult reads element 0 of the returned
			// array as text and element 2 as the outcome.
			boolean worked = appendResult(summary, !workedSoFar, diag.diagnoseFromClient(attempt, !extended, extended, liveConnection, sb));
			workedSoFar = workedSoFar || worked;
		}

		if (DIAGNOSE_INCLUDE_UDP_TO_SERVER) {
			final DecimalFormat df = new DecimalFormat("###0.###");
			sb.append( new Date()+": Testing UDP to server\n");
			sb.append( new Date()+": - (port "+http_or_tcp_port+")\n");
			// All the work happens inside the constructor, so this line blocks for about 5.4 s
			// plus 7 s in quick mode, or 54 s plus 7 s in extended mode.
			UDPTestWait test = new UDPTestWait(host, http_or_tcp_port, sb, !extended);
			if (test.workedOK) {
				// Loss is 100 − (100/requests)·validResponses; for example, 36 requests and 27
				// replies give 100 − 2.777…·27 = 25%.
				sb.append( new Date()+": -- Successful responses ("+test.validResponses+"/"+test.requests+" = "+df.format(100d-(100d/(double)test.requests)*test.validResponses)+"% loss, "+(test.requests-test.validResponses)+" packets) from server for UDP on "+http_or_tcp_port+"\n");
			} else {
					sb.append( new Date()+": -- No response from server for UDP on "+http_or_tcp_port+"\n");
			}
			// A second UDP check runs only when the port query returned 443 and the HTTP port is
			// not 443.
			if (http_or_tcp_port!=ssl_proxying_port) {
				sb.append( new Date()+": - (port "+ssl_proxying_port+")\n");
				test = new UDPTestWait(host, ssl_proxying_port, sb, !extended);
				if (test.workedOK) {
					sb.append( new Date()+": -- Successful response ("+test.validResponses+"/"+test.requests+" = "+df.format(100d-(100d/(double)test.requests)*test.validResponses)+"%loss, "+(test.requests-test.validResponses)+" packets)  from server for UDP on "+ssl_proxying_port+"\n");
				} else {
					sb.append( new Date()+": -- No response from server for UDP on "+ssl_proxying_port+"\n");
				}
			}
		}

		if (DIAGNOSE_INCLUDE_PURE_HTTP) {
			sb.append( new Date()+": Testing Pure HTTP connection\n");
			try {
				// The proxy lookup only feeds the report; if it fails, the failure is logged and
				// the HTTP test still runs.
				Proxy proxy = JWSystem.getDefaultDetectedProxy();
				if (proxy==null) {
					sb.append( new Date()+": - No HTTP Proxy (null)\n");
				} else {
					sb.append( new Date()+": "+proxy+"\n");
				}
			} catch (Throwable t) {
				sb.append( new Date()+": - Unable to check proxy settings "+t+"\n");
			}
	
			Node tmpme = new Node();
			tmpme.setSingleUse(true);
			// Port 80 is left out of the URL because it is the http default.
			if (http_or_tcp_port==80) {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+"/data")));
			} else {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+":"+http_or_tcp_port+"/data")));
			}
			NodelinkAttempt attempt = new NodelinkAttempt("HTTP connection (via HTTP proxy if necessary) on port "+http_or_tcp_port, tmpme, them, 0, DEF_VALIDATOR);
			ConnectionDiagnosis diag = new ConnectionDiagnosis();
			// The return value is not kept because no test follows.
			appendResult(summary, !workedSoFar, diag.diagnoseFromClient(attempt, !extended, extended, liveConnection, sb));
		}

		sb.append( "\n");
		sb.append( new Date()+": All tests are complete, please press the 'copy to clipboard' button and email the results to your tech.\n");

		// The summary goes first so the verdicts sit above the log; if the file write fails, the
		// error is only printed and the text is still returned.
		final String result = summary+"\n"+sb;
		try {
			FileUtil.writeFile(new File("ConnectionDiagnosis.txt"), result.getBytes());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends, waits and closes within the constructor, so its counters are settled by the time the
	 * caller reads them; replies are counted through handleMessage during the sleeps.
	 */
	static class UDPTestWait implements UDPListener {
		UDPClient client;
		boolean finished = false;
		boolean workedOK = false;
		int validResponses=0;
		int requests=0;
		public UDPTestWait(String host, int port, StringBuffer sb, boolean quick) {
			int freq = 150;
			int i = quick ? 6 : 60;
			try {
				int Nsecs = i;
				sb.append( new Date()+": -- Testing UDP (t="+freq+"ms, s="+Nsecs+"s)...\n");
				client = new UDPClient(host, port, this);
				Message m = new Message(55430003);
				// Integer division makes 1000/150 equal 6, so quick mode sends 6·6 = 36 packets
				// and full mode sends 6·60 = 360.
				int npackets = (1000/freq)*Nsecs;
				for (int i1=0; i1<npackets;i1++) {
					client.send(MessageUtils.messageToBytes(m));
					Thread.sleep(freq);
					requests++;
				}
				// This 7 s grace period lets late replies to the last packets be counted before
				// the client is closed.
				Thread.sleep(1000*7);
				sb.append( new Date()+": -- Finished waiting for responses\n");
			} catch (Exception x) {
				x.printStackTrace();
				workedOK = false;
				finished = true;
			}
			try {
				die();
			} catch (Exception e) {}
		}

		@Override
		public void handleMessage(byte[] dat, Object srcID, UDPResponder respond, String remoteSocketIPAddress) {
			Message m = MessageUtils.bytesToMessage(dat);
			if (m.getType() == 55430003) {
				workedOK = true;
				finished = true;
				validResponses++;
			} else {
				System.out.println("Received invalid message");
			}
		}

		public void die() {
			client.die();
		}
		
	}

	/**
	 * Always appends result[0] and returns false only when result[2] equals FAIL, ignoring case.
	 * For the first non-failing result, it adds a PROBLEM note if the text contains "died" and an
	 * OK note otherwise. result needs at least three elements.
	 */
	private static boolean appendResult(StringBuffer summary, boolean noneWorkedSoFar, String result[]) {
		summary.append(result[0]);
		if (result[2].equalsIgnoreCase("FAIL")) {
			return false;
		} else {
			if (noneWorkedSoFar) {
				if (result[0].contains("died")) {
					summary.append(" -- ***PROBLEM*** This is the preferred connection but it appeared to fail one or more times after it was established.\n");
					summary.append(" -- This might indicate that the a network security device or virus/network protection software is interfering with the connection after it has been established on the port mentioned above.\n");
				} else {
					summary.append(" -- ***OK*** This is the preferred connection and it appeared to work OK without any failures.\n");
				}
			}
			return true;
		}
	}

	/***
	 * one of TCP (2), HTTP (4) or HTTPS (3)
	 */
	public static NodeLink getSpecificConnection(int type, String host, int http_port, NodeLinkStatusListener status) throws Exception {
		// With a null timer, getConnection creates its own.
		return getConnection(type, host, http_port, status, (TimeHierarchy)null);
	}	

	/***
	 * one of TCP (2), HTTP (4) or HTTPS (3)
	 */
	public static NodeLink getSpecificConnection(int type, String host, int http_port, NodeLinkStatusListener status, TimeHierarchy innerTimer) throws Exception {
		return getConnection(type, host, http_port, status, innerTimer);
	}	

	public static NodeLink getConnection(String host, int http_port, NodeLinkStatusListener status) throws Exception {
		return getConnection(host, http_port, status, (TimeHierarchy)null);
	}
	
	public static NodeLink getConnection(String host, int http_port, NodeLinkStatusListener status, TimeHierarchy innerTimer) throws Exception {
		// A type of -1 asks for no specific transport, so all enabled transports race using their
		// default delays.
		return getConnection(-1, host, http_port, status, innerTimer);
	}
	
	/**
	 * Puts every enabled attempt into one layer of a ConcurrentAttempt, each with a start delay,
	 * and returns the NodeLink of whichever attempt attemptNow yields. If it yields null, a
	 * ConnectException is thrown. The timer records each phase under its own label.
	 */
	private static NodeLink getConnection(int type, String host, int http_port, NodeLinkStatusListener status, TimeHierarchy timer) throws Exception {
		if (timer==null) {
			timer = new TimeHierarchy();
		}
		timer.start("Preinit");
		System.out.println("[Nodelink] Using NodeLink attempt utility to make connection...");
		// Only in tests with RANDOMISE_CONNECTION_TYPES, an unspecified type becomes HTTP, TCP or
		// HTTPS with 25% chance each, and stays -1 for the remaining 25%.
		if (Testing.amTesting() && TestConfig.getBoolean("RANDOMISE_CONNECTION_TYPES") && type==-1) {
			final double rand = Math.random();
			if (rand<0.25) {
				System.out.println("[Testing] Randomly forced HTTP transport");
				type = 4;
			} else if (rand<0.5) {
				System.out.println("[Testing] Randomly forced TCP transport");
				type = 2;
			} else if (rand<0.75) {
				System.out.println("[Testing] Randomly forced HTTPS transport");
				type = 3;
			} else {
				System.out.println("[Testing] Forced no specific transport to test multi-connects");
			}
		}
		int http_or_tcp_port = http_port;
		
		// The port query starts right away, so it runs while the earlier attempts are already
		// underway.
		final SSLPortProvider ssl_proxying_port = new SSLPortProvider(host, http_or_tcp_port);

		final Node them = new Node();
		
		// By default TCP starts at once, HTTP after 3 s, HTTPS on the same port after 4.5 s, and
		// HTTPS on the SSL port after 4.5 + 1 = 5.5 s.
		long TCP_DIRECT_DELAY = 0; // no delay for TCP
		long HTTP_ENCAPSULATED_DELAY = 3000l;
		long HTTPS_ENCAPSULATED_DELAY = 4500l;
		long SSL_HTTPS_URL_DELAY = 6000l;

		// Only attempts matching the requested type are appended below; for type 3, the two HTTPS
		// attempts start at 0 s and 1 s.
		if (type==4) {
			System.out.println("[Nodelink] Trying to specifically establish an HTTP connection...");
			HTTP_ENCAPSULATED_DELAY = 0;
			TCP_DIRECT_DELAY = 1500;
			HTTPS_ENCAPSULATED_DELAY = 3000;
		} else if (type==3) {
			System.out.println("[Nodelink] Trying to specifically establish an HTTPS connection...");
			HTTPS_ENCAPSULATED_DELAY = 0;
			SSL_HTTPS_URL_DELAY = 0;
			TCP_DIRECT_DELAY = 4000;
			HTTP_ENCAPSULATED_DELAY = 5000;
		} else if (type==2) {
			System.out.println("[Nodelink] Trying to specifically establish a pure TCP connection...");
			TCP_DIRECT_DELAY = 0; // no delay for TCP
		}
		
		final ConcurrentAttempt cat = new ConcurrentAttempt(new SHelpNodelinkConnector());
		if (!CentralDebugging.DISABLE_CONNECTION_TCP) {
			// Either force flag leaves out the TCP attempt but, unlike DISABLE_CONNECTION_TCP,
			// leaves the other delays unshifted.
			if (!CentralDebugging.NL_FORCE_HTTP_ONLY && !CentralDebugging.NL_FORCE_HTTPS_IF_POSSIBLE) {
				Node tmpme = new Node();
				tmpme.setSingleUse(true);
				tmpme.setRemoteNodeAddress(them, new TcpEndpoint(host, http_or_tcp_port));
				if (type==-1 || type==2) {
					cat.appendAttemptToCurrentLayer(new NodelinkAttempt("TCP connection ("+host+":"+http_or_tcp_port+")", tmpme, them, 2, DEF_VALIDATOR, TCP_DIRECT_DELAY));
				}
			}
		} else {
			// Subtracts the smallest delay so the earliest non-TCP attempt starts at once; with
			// the defaults the minimum is 3000, giving HTTP 0, HTTPS 1500 and SSL 3000.
			long min = Math.min(HTTP_ENCAPSULATED_DELAY,Math.min(HTTPS_ENCAPSULATED_DELAY,SSL_HTTPS_URL_DELAY));
			HTTP_ENCAPSULATED_DELAY -= min;
			HTTPS_ENCAPSULATED_DELAY -= min;
			SSL_HTTPS_URL_DELAY -= min;
		}
		timer.stop("Preinit");
		timer.start("Setting up Concurrent Attempts");
		if (!CentralDebugging.DISABLE_CONNECTION_HTTP) {
			Node tmpme = new Node();
			tmpme.setSingleUse(true);
			if (http_or_tcp_port==80) {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+"/data")));
			} else {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("http://"+host+":"+http_or_tcp_port+"/data")));
			}
			if (type==-1 || type==4) {
				cat.appendAttemptToCurrentLayer(new NodelinkAttempt("HTTP encapsulated ("+host+":"+http_or_tcp_port+")", tmpme, them, 0, DEF_VALIDATOR, HTTP_ENCAPSULATED_DELAY));
			}
		}
// FDHTTPS
		if (!CentralDebugging.DISABLE_CONNECTION_FDHTTPS) {
			Node tmpme = new Node();
			tmpme.setSingleUse(true);
			// Port 443 is left out of the URL because it is the https default.
			if (http_or_tcp_port==443) {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("https://"+host+"/data"), true));
			} else {
				tmpme.setRemoteNodeAddress(them, new HttpEndpoint(new URL("https://"+host+":"+http_or_tcp_port+"/data"), true));
			}
			if (type==-1 || type==3) {
				cat.appendAttemptToCurrentLayer(new NodelinkAttempt("HTTPS encapsulated ("+host+":"+http_or_tcp_port+")", tmpme, them, 1, DEF_VALIDATOR, HTTPS_ENCAPSULATED_DELAY));
			}
		}
// SSL_HTTPS_URL
		{
			// No DISABLE flag governs this attempt; its URL comes from SSLPortProvider only when
			// it is needed.
			Node tmpme = new Node();
			tmpme.setSingleUse(true);
			tmpme.setRemoteNodeAddress(them, new HttpEndpoint(ssl_proxying_port, true));
			if (type==-1 || type==3) {
				// Calling getSSLPort here may block until the port query ends; since the query
				// falls back to the HTTP port, this attempt is refused unless the server listed
				// 443.
				AttemptAuthorization authorization = ( () -> { return http_or_tcp_port!=ssl_proxying_port.getSSLPort(); } ); // dont try and connect via ssl if http and ssl ports are the same
				// The name is built from a supplier so that the SSL port is looked up only when
				// the name is read.
				cat.appendAttemptToCurrentLayer(new NodelinkAttempt(() -> {return "HTTPS encapsulated ("+host+":"+ssl_proxying_port.getSSLPort()+")";}, tmpme, them, 1, DEF_VALIDATOR, HTTPS_ENCAPSULATED_DELAY+1000, authorization));
			}
		}
		timer.stop("Setting up Concurrent Attempts");
		timer.start("ConcurrentAttempts");
		
		// null means no attempt succeeded; the error message names the SSL port only when it
		// differs from the HTTP port.
		final Attempt attempt = cat.attemptNow();
		if (attempt==null) {
			if (http_or_tcp_port!=ssl_proxying_port.getSSLPort()) {
				throw new ConnectException("Unable to connect to "+host+":"+http_or_tcp_port+" or "+host+":"+ssl_proxying_port.getSSLPort());
			} else {
				throw new ConnectException("Unable to connect to "+host+":"+http_or_tcp_port);
			}
		}
		timer.stop("ConcurrentAttempts");
		timer.start("LastBit");
		// The cast holds because every attempt added above is a NodelinkAttempt.
		final NodelinkAttempt nla = (NodelinkAttempt)attempt;
		final NodeLink sock = nla.getNodeLink(); 
	
		// These fields are updated only after a successful connection and are used by the
		// one-argument diagnosis.
		lastHost = host;
		lastPort = http_port;
		
		System.out.println("[SHelpNodelinkConnector] Connection made by: "+nla.getName()+" - "+sock);
		timer.stop("LastBit");
		return sock;
	}
	
	// CountPingValidator - attempts n pings
	static class CountPingValidator implements AttemptValidation {
		long count;
		public CountPingValidator(long count) {
			this.count = count;
		}


		/**
		 * Validation fails by throwing: any IOException is logged and rethrown, and the value read
		 * back is not checked.
		 */
		@Override
		public void validate(String desc, NodeLink nl) throws IOException {
			try {
				System.out.println("[SHelpNLConn] Validating "+desc+" n="+count+"...");
				if (IS_REMOTE) {
					boolean terminate = false;
					// The branches are checked in order, and the !contains("HTTPS") test keeps
					// "HTTPS encapsulated" under the SSL flag rather than the HTTP flag.
					if (CentralDebugging.TERMINATE_CONNECTIONS_TCP && desc.contains("TCP")) {
						terminate = true;
					} else if (CentralDebugging.TERMINATE_CONNECTIONS_SSL && (desc.contains("HTTPS") || desc.contains("SSL"))) {
						terminate = true;
					} else if (CentralDebugging.TERMINATE_CONNECTIONS_HTTP && desc.contains("HTTP") && !desc.contains("HTTPS")) {
						terminate = true;
					}
					if (terminate) {
						ThreadUtils.safeSleep(1000);
						throw new IOException("TERMINATE_CONNECTIONS is true for "+desc);
					}
				}
				// Each round trip writes and flushes one long, then blocks until one long is read
				// back; a count of 0 skips the exchange entirely.
				for(int i=0; i<count; i++) {
					StreamUtils.writeLong(nl.getOutputStream(), 653377110706450433L);
					nl.getOutputStream().flush();
					StreamUtils.readLong(nl.getInputStream());
				}
				System.out.println("[SHelpNLConn] Validated "+desc+" n="+count);
			} catch (IOException x) {
				System.out.println("[SHelpNLConn] Failed to validate "+desc+" n="+count);
				throw x;
			}
		}
	}

	/**
	 * This default validator is shared by every attempt and does one round trip each.
	 */
	public static AttemptValidation DEF_VALIDATOR = new CountPingValidator(1);

	@Override
	public void layerFailed(int layerIndex) {
		// Only layer index 0 produces a message; any other index is ignored.
		if (layerIndex==0) {
			System.out.println("Direct or proxied TCP connections failed");
		}
	}

	private static String lastHost;
	private static int lastPort;

	/**
	 * Instances are created only inside getConnection, as the listener for ConcurrentAttempt.
	 */
	private SHelpNodelinkConnector() {
		super();
	}

	static class SSLPortProvider implements HttpEndpoint.URLProvider {
		private final String host;
		private final int http_port;
		/**
		 * -1 means not fetched yet; the first getSSLPort call replaces it with the query's answer,
		 * which is 443 or the HTTP port.
		 */
		private int sslPort = -1;
		private final Object LOCK = new Object();
		private URL url = null;
		private PortsThread portquery = null;
		@Override
		public String toString() { return "SSLPort@"+hashCode()+":"+sslPort; }
		
		public SSLPortProvider(String host, int http_port) {
			this.host = host;
			this.http_port = http_port;
			try {
				portquery = new PortsThread(new URL(SGHttpsUtil.getRequiredHttpProtocol()+"://"+host+":"+http_port+"/availableports"), http_port);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			portquery.start();
		}
		
		/**
		 * The first call may block until about 8 s after the query thread was created; later calls
		 * return the cached value under LOCK.
		 */
		public int getSSLPort() {
			synchronized(LOCK) {
				if (sslPort==-1) {
					sslPort = portquery.getSSLPort();
				}
				return sslPort;
			}
		}

		@Override
		public URL getURL() {
			synchronized(LOCK) {
				int sslport = getSSLPort();
				if (url==null) {
					try {
						if (sslport==443) {
							url = new URL("https://"+host+"/data");
						} else if (sslport==-1) {
							url = new URL("https://"+host+":"+http_port+"/data");
						} else {
							url = new URL("https://"+host+":"+sslport+"/data");
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				return url;
			}
		}
	}
	
	private static class PortsThread extends Thread {
		private final int http_port;
		private final URL url;
		/**
		 * This stays 0 until run finds 443 in the server's list; getSSLPort then turns a 0 into
		 * http_port.
		 */
		private int ssl_proxying_port;
		private long start;
		
		public PortsThread(URL url, int http_port) {
			this.url = url;
			this.http_port = http_port;
			this.start = System.currentTimeMillis();
		}
		
		@Override
		public void run() {
			// Resetting the clock here makes the 8 s budget count from when the query actually
			// began.
			start = System.currentTimeMillis();
			int[] ports;
			try {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Reads the whole body in 500-byte chunks until end of stream.
				try (final InputStream in = new BufferedInputStream(URLUtil.openStream(url))) {
				final byte[] buf = new byte[500];
				int n=0;
				while (n!=-1) {
					n = in.read(buf);
					if (n>0) {
						bout.write(buf,0,n);
					}
				}
				}
				String allports = new String(bout.toByteArray(), StandardCharsets.UTF_8);
				// The body is parsed as comma-separated integers, and entries that do not parse
				// are skipped. "8080,443" gives 8080 and 443, so 443 is chosen; in "8080, 443" the
				// " 443" fails Integer.parseInt, leaving only 8080.
				String[] all = allports.split(",");
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (String s : all) {
					try {
						list.add(Integer.parseInt(s));
					} catch (Exception e) {}
				}
				if (!list.isEmpty()) {
					int[] tmp = new int[list.size()];
					for (int i=0; i<tmp.length; i++) {
						tmp[i] = list.get(i);
						System.out.println("[SHelpNodelinkConnector] Server is available on port "+tmp[i]);
					}
					ports = tmp;
				} else {
					ports = null;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				ports = null;
			}
			if (ports!=null) {
				for (int port : ports) {
					// 443 is the only port ever chosen; other listed ports are only logged.
					if (port==443) {
						ssl_proxying_port = 443;
						System.out.println("[SHelpNodelinkConnector] Proxying attempts will be made to port 443 (default is "+http_port+")");
					}
				}
			}
		}

		/**
		 * The wait is counted from when the thread was made (or run() began), so the port-list
		 * query gets at most about 8 s in total. Waits of 10 ms or less are skipped.
		 */
		public synchronized int getSSLPort() {
			// A positive value means run has already found 443, so there is no wait.
			if (ssl_proxying_port>0) {
				return ssl_proxying_port;
			}
			// wait up to 8 seconds from the start of the query for the port list
			long wait = 8000-(System.currentTimeMillis()-start);
			if (wait>10) {
				try {
					// join returns as soon as run ends. For example, a call 3000 ms after the
					// start waits at most 5000 ms, and a call after 8000 ms does not wait. An
					// interruption ends the wait silently.
					join(wait);
				} catch (InterruptedException e) {
				}
			}
			// After falling back to http_port here, run can still overwrite the value with 443 if
			// it finishes later; SSLPortProvider keeps whatever its first call got.
			if (ssl_proxying_port == 0) {
				ssl_proxying_port = http_port;
			}
			return ssl_proxying_port;
		}
	}
}
