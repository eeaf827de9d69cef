/*
 * Links a launching parent process to the child it starts over one loopback TCP socket, then
 * carries many numbered channels over that socket, optionally through AES stream encryption.
 * Before launching, the parent calls setupForIPC, which binds a listening socket, reserves a port
 * for the child and writes host, ports, an ident and an optional wrapped key into the launch
 * properties. The parent then calls connectParent and the child calls connectChild with the same
 * prefix. Each side runs connectAgnostic, where an accept thread races a connect thread.
 * setupMultipleChannels must run before getInChannel or getOutChannel is used.
 */
package dortanix.jwutils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import valriza.bcutil.BCUtilJW;
import valriza.encryption.aes.Rijndael;
import valriza.encryption.aes.RijndaelDecryptionStream;
import valriza.encryption.aes.RijndaelEncryptionStream;
import valriza.multiplex.MultiplexerInputStreamJW;
import valriza.multiplex.MultiplexerOutputStreamJW;
import valriza.stream.StreamCloseDetector;
import valriza.stream.StreamCloseListener;
import valriza.string.encoding.Base64;

import dortanix.updater.JWLaunchProperties;

public class JWSockIPC implements JWGenericIPC{
	/**
	 * Gates only the diagnostic prints; the lines that print the loopback address, ident and close
	 * reason are written to stdout regardless.
	 */
	public static boolean DEBUG_STDOUT = false;
	
	private final Socket ipcSock;
	private MultiplexerInputStreamJW xin;
	private MultiplexerOutputStreamJW xout;
	/**
	 * Base64 text of the wrapped key taken from the launch properties; null or blank means
	 * setupMultipleChannels builds unencrypted streams.
	 */
	private final String aesString;
	/**
	 * Set by CloseNotifier when the StreamCloseDetector reports closure, and never cleared
	 * afterwards.
	 */
	private boolean closeDetected = false; 
	
	private JWSockIPC(Socket sock, String aesString) {
		this.ipcSock = sock;
		this.aesString = aesString;
	}
	
	/**
	 * The empty key string makes getAesKey return null, so any channels set up later are
	 * unencrypted.
	 */
	public static JWSockIPC createNewIPC(Socket sock) {
		return new JWSockIPC(sock, "");
	}
	
	public boolean isCloseDetected() {
		return closeDetected;
	}
	
	public String toString() {
		return "JWIPC-"+ipcSock;
	}
	
	/**
	 * Bytes written straight to this socket bypass both the channel framing and the encryption.
	 */
	public Socket getRawUnencryptedSocket(){
		return this.ipcSock;
	}

	/**
	 * Builds the streams only once, because it returns early when xin is already set. With a key,
	 * the cipher sits between the socket buffers and the multiplexer, so the whole framed stream
	 * is encrypted. Both ends must therefore agree on whether a key is present.
	 */
	public void setupMultipleChannels() throws IOException {
			if (xin == null){
				byte[] aesKey = getAesKey(aesString);
				if (aesKey == null){
					xin = new MultiplexerInputStreamJW(new BufferedInputStream(ipcSock.getInputStream()));
					// Frames that arrive for an unknown channel id create that channel, so the
					// peer may write to a channel before this side has asked for it.
					xin.setAutoCreateChannels(true);
					xout = new MultiplexerOutputStreamJW(new BufferedOutputStream(ipcSock.getOutputStream()));
				}else{
					xin = new MultiplexerInputStreamJW(new BufferedInputStream(new RijndaelDecryptionStream(new BufferedInputStream(ipcSock.getInputStream()), aesKey)));
					xin.setAutoCreateChannels(true);
					xout = new MultiplexerOutputStreamJW(new BufferedOutputStream(new RijndaelEncryptionStream(new BufferedOutputStream(ipcSock.getOutputStream()), aesKey)));
				}
					
			}
	}

	/**
	 * Guards both maps so that each channel id gets exactly one stream per direction, created on
	 * first request and reused afterwards.
	 */
	final Object map_LOCK = new Object();
	final HashMap<Short, OutputStream> outmap = new HashMap<>();
	final HashMap<Short, InputStream> inmap = new HashMap<>();


	/**
	 * The prefix is appended after each name, so "jwsockipc.hostname" with prefix "A" becomes
	 * "jwsockipc.hostnameA"; this lets several links share one Properties object.
	 */
	private static final String PROP_HOST = "jwsockipc.hostname";
	private static final String PROP_SERV_PORT = "jwsockipc.serverport";
	private static final String PROP_CLI_PORT = "jwsockipc.clientport";
	private static final String PROP_ENCRYPTED = "jwsockipc.aesenc";
	private static final String PROP_IDENT = "jwsockipc.ident";

	/**
	 * Returns the cached stream for the id, or asks xin for it on first use; xin is only set by
	 * setupMultipleChannels, which must run first.
	 */
	@SuppressWarnings("resource")
	public InputStream getInChannel(short id) {
		synchronized (map_LOCK) {
			InputStream in = inmap.get(id);
			if (in == null) {
				in = xin.getBufInputStream(id, "JWSockIPC-channel-"+id);
				inmap.put(id, in);
			}
			return in;
		}
	}

	/**
	 * Works like getInChannel: the buffered stream from xout is created once per id and returned
	 * again on every later call.
	 */
	@SuppressWarnings("resource")
	public OutputStream getOutChannel(short id) {
		synchronized (map_LOCK) {
			OutputStream out = outmap.get(id);
			if (out == null) {
				out = xout.getBufOutputStream(id);
				outmap.put(id, out);
			}
			return out;
		}
	}

	/**
	 * Closes the channels first and the socket last; each step swallows its own exception so that
	 * the later steps still run.
	 */
	public void close() {
		try { if (xin != null) xin.closeAll(); } catch (Exception ignore) { }
		try { if (xout != null) xout.closeAll(new IOException("JWSockIPC closed")); } catch (Exception ignore) { }
		try { ipcSock.close(); } catch (Exception ignore) { }
	}

	/**
	 * Maps an ident to the server sockets created by setupForIPC until connectParent or cancelIPC
	 * takes them out; LOCK guards insertion.
	 */
	private final static Object LOCK = new Object();
	private final static HashMap<String, ConnectSpec> map = new HashMap<>();
	/**
	 * Created lazily on the first setupForIPC call and shared by all later calls.
	 */
	static SecureRandom sr;
	
	/**
	 * listening is the parent's own accept socket; placeholder only holds a free port that the
	 * child binds after the parent releases it.
	 */
	private static class ConnectSpec {
		ServerSocket listening, placeholder;
	}
	
	public static void setupForIPC(Properties launchProperties, boolean aesEncrypted) throws IOException {
		setupForIPC("", launchProperties, aesEncrypted);
	}
	
	public static void dumpIPCProperties(Properties props) {
		dumpIPCProperties(props, "");
	}
	
	public static void dumpIPCProperties(Properties props, String propsprefix) {
		System.out.println("[JWSockIPC] Property dump:");
		System.out.println("[JWSockIPC] Host: "+props.getProperty(PROP_HOST+propsprefix));
		System.out.println("[JWSockIPC] Server Port: "+props.getProperty(PROP_SERV_PORT+propsprefix));
		System.out.println("[JWSockIPC] Client Port: "+props.getProperty(PROP_CLI_PORT+propsprefix));
		// Reports only whether a key property exists, never its contents.
		System.out.println("[JWSockIPC] Encrypted: "+(props.getProperty(PROP_ENCRYPTED+propsprefix) != null));
	}
	
	final static Object ipc_LOCK = new Object();
	/**
	 * ipc_LOCK serializes setups. Port 0 lets the OS choose each port, and the backlog of 1 fits a
	 * single peer. The ports are stored crosswise: the placeholder's port becomes the child's
	 * server port, and the parent's listening port becomes the child's client port.
	 */
	public static void setupForIPC(String propsprefix, Properties launchProperties, boolean aesEncrypted) throws IOException {
		synchronized(ipc_LOCK) {
			ConnectSpec spec = new ConnectSpec();
			String localhost = null;
			// InetAddress.getByName(null) resolves to the loopback address; the literal
			// "localhost" is used only if that lookup throws.
			try { localhost = InetAddress.getByName(null).getHostAddress(); } catch (Exception x) { localhost = "localhost"; }
			System.out.println("[JWSockIPC] Binding to loopback IP: "+localhost);
			//Create the real listening connection
			spec.listening = new ServerSocket(0, 1, InetAddress.getByName(localhost));
			//Create a placeholder to reserve a free port for the child's server socket
			spec.placeholder = new ServerSocket(0, 1, InetAddress.getByName(localhost));
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC "+PROP_IDENT+"] Creating listening   socket: "+spec.listening);
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC "+PROP_IDENT+"] Creating placeholder socket: "+spec.placeholder);
			//Stash the spec in the launch parameters
			launchProperties.put(PROP_HOST+propsprefix, localhost);
			launchProperties.put(PROP_SERV_PORT+propsprefix, ""+spec.placeholder.getLocalPort());
			launchProperties.put(PROP_CLI_PORT+propsprefix, ""+spec.listening.getLocalPort());
			// Stash the spec in our internal map
			String ident = ""+BCUtilJW.getNextAbsID();
			launchProperties.put(PROP_IDENT+propsprefix, ident);
			System.out.println("[JWSockIPC] IPC Ident: "+ident);
			if(sr==null)
				sr = new SecureRandom();
			// A fresh 16-byte key is drawn and wrapped with Rijndael in CTR mode on every call,
			// but it is written to the properties only when aesEncrypted is true.
			byte[] aesKey = new byte[16];
			sr.nextBytes(aesKey);
			Rijndael rd = new Rijndael();
			rd.init("REPLACE_WITH_IPC_KEY_WRAPPING_SECRET");
			aesKey = rd.encryptCTR(aesKey, 0, aesKey.length);
			if (aesEncrypted)
				launchProperties.put(PROP_ENCRYPTED+propsprefix, ""+Base64.INSTANCE.byteArrayToBase64(aesKey));
			//Close the placeholder so the child can bind to its port
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC "+PROP_IDENT+"] Attempting to close placeholder");
			// The port is freed so the child can bind it; the loop repeats close until the socket
			// reports itself closed.
			try { spec.placeholder.close(); } catch (Exception ignore) { }
			while(!spec.placeholder.isClosed()) {
				if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Issuing close...");
				spec.placeholder.close();
			}
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Closed.");
			
			// Published last, once the placeholder has been released, so connectParent never sees
			// a half-built spec.
			synchronized(LOCK) {
				map.put(ident, spec);
			}
			
		}
		
	}
	/**
	 * Reverses the wrapping done in setupForIPC: base64 decode, then CTR decryption under the same
	 * init string. Null or blank input yields null, which callers treat as no encryption.
	 */
	private static byte[] getAesKey(String stored) throws IOException{
		if(stored==null)
			return null;
		if(stored.trim().length()==0){
			return null;			
		}
		byte[] aesKey = Base64.INSTANCE.base64ToByteArray(stored);
		Rijndael rd = new Rijndael();
		rd.init("REPLACE_WITH_IPC_KEY_WRAPPING_SECRET");
		aesKey = rd.decryptCTR(aesKey, 0);
			
		return aesKey;
	}
	/**
	 * Removes the spec for this ident and closes both server sockets; closing the placeholder
	 * again does nothing, since ServerSocket.close on a closed socket has no effect.
	 */
	public static void cancelIPC(String propsprefix, Properties launchProperties) {
		String ipcIdent = launchProperties.getProperty(PROP_IDENT+propsprefix);
		if (DEBUG_STDOUT) System.out.println("[JWSockIPC] cancelIPC() ipcID:"+ipcIdent);
		
		ConnectSpec spec = map.remove(ipcIdent);
		if (spec != null) {
			try { spec.listening.close(); } catch (Throwable ignore) { }
			try { spec.placeholder.close(); } catch (Throwable ignore) { }
		}
	}
	
	/**
	 * Each side both accepts on ssock and connects to the peer's port, so either connection may
	 * form first. The choosing side (the parent) keeps the first winner and writes the byte 88 on
	 * it. The other side's threads report a socket only after reading that 88, so both ends settle
	 * on the same connection.
	 */
	private static Socket connectAgnostic(ServerSocket ssock, String clihost, int cliport, boolean choose) throws IOException {
		// Held until NOTIFY.wait releases it; the worker threads publish inside
		// synchronized(notify), so their notifyAll cannot fire before this thread is waiting.
		final Object NOTIFY = new Object();
		synchronized(NOTIFY) {
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Starting JWSockIPC server connect");
			// The flag is inverted: the non-choosing side's threads must read 88 before they
			// report a socket.
			ServerConnect scon = new ServerConnect(!choose);			
				scon.ssock = ssock;
			scon.notify = NOTIFY;
			scon.start();		
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Starting JWSockIPC client connect");
			ClientConnect ccon = new ClientConnect(!choose, clihost, cliport, NOTIFY);
			ccon.start();
			
			//Wait for one, or 5 minutes
			try {
				if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Waiting...");
				// Returns when a thread calls notifyAll, or after at most five minutes; the checks
				// below then look at whichever socket is set.
				NOTIFY.wait(5*60000L);
			} catch (InterruptedException x) {
				throw new IOException("Interrupted while waiting for connection");
			}
			
			//The choosing side sends 88 over the connection it keeps so the other side accepts it
			if (choose) {
				// When both threads have a socket, the client connection wins because it is
				// checked first.
				if (ccon.sock != null) {
					if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Result 1...");

					ccon.sock.getOutputStream().write(88);
					ccon.sock.getOutputStream().flush();

					scon.die();
					return ccon.sock;					
				}
				if (scon.sock != null) {
					if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Result 2...");

					scon.sock.getOutputStream().write(88);
					scon.sock.getOutputStream().flush();

					ccon.die();
					return scon.sock;
				}

			}else{
				if (ccon.sock != null) {
					if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Result 3...");
					scon.die();
					return ccon.sock;					
				}
				if (scon.sock != null) {
					if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Result 4...");
					ccon.die();
					return scon.sock;
				}

			}
			// Reached when neither thread published a socket before the wait ended.
			throw new IOException("Unable to connect to set up Sock IPC to process");
			
		}

	}
	
	public static JWSockIPC connectChild() throws IOException {
		return connectChild("");
	}
	
	@SuppressWarnings("resource")
	public static JWSockIPC connectChild(String propsprefix) throws IOException {
		// The child reads the properties its parent wrote during setupForIPC, through
		// JWLaunchProperties.
		String bindhost = JWLaunchProperties.getProperty(PROP_HOST+propsprefix);
		if (bindhost == null) throw new IOException("This process is not set up for JWSockIPC");
		
		String propServerPort = JWLaunchProperties.getProperty(PROP_SERV_PORT+propsprefix);
		if ((propServerPort == null)||(propServerPort.length()==0)) throw new IOException("This process is not set up for JWSockIPC");
		
		// A malformed port value throws NumberFormatException instead of IOException.
		int servport = Integer.parseInt(propServerPort);
		int cliport = Integer.parseInt(JWLaunchProperties.getProperty(PROP_CLI_PORT+propsprefix));
		String aesString = JWLaunchProperties.getProperty(PROP_ENCRYPTED+propsprefix);
		// The parent has only just freed the placeholder port, so binding it is retried up to 20
		// times with a random 50–99 ms pause between attempts.
		Random r = new Random(System.currentTimeMillis());
		ServerSocket ssock = null;

		int attempts = 0;
		int total = 20;
		
		while ((ssock == null)&&(attempts < total)) {
			attempts++;
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Attempting to bind to "+bindhost+":"+servport);
			try {
				ssock = new ServerSocket(servport, 1, InetAddress.getByName(bindhost));
			} catch (Throwable t) {
				if (DEBUG_STDOUT) t.printStackTrace();
				try { Thread.sleep(50+r.nextInt(50)); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	    // The child is the non-choosing side, so it keeps only the connection on which the parent
	    // sends 88.
	    return new JWSockIPC(connectAgnostic(ssock, bindhost, cliport, false), aesString);		
	}

    public static JWSockIPC connectParent(Properties launchProperties) throws IOException {
		return connectParent("", launchProperties);
	}
	
	/**
	 * Removing the spec means each setup can be connected once; a second call with the same
	 * properties finds nothing and throws.
	 */
	public static JWSockIPC connectParent(String propsprefix, Properties launchProperties) throws IOException {
		String ipcIdent = launchProperties.getProperty(PROP_IDENT+propsprefix);
		if (DEBUG_STDOUT) System.out.println("[JWSockIPC] ConnectParent() ipcID:"+ipcIdent);
		
		ConnectSpec spec = null;						
		if (ipcIdent != null) {
			spec = map.remove(ipcIdent);
		}
		if (DEBUG_STDOUT) System.out.println("[JWSockIPC] spec = "+spec);
		if (spec != null) {
			String bindhost = launchProperties.getProperty(PROP_HOST+propsprefix);
			int servport = Integer.parseInt(launchProperties.getProperty(PROP_SERV_PORT+propsprefix));
			String aesString = launchProperties.getProperty(PROP_ENCRYPTED+propsprefix);
			if (DEBUG_STDOUT) System.out.println("[JWSockIPC] Connecting to "+bindhost+":"+servport);
			// The parent listens on its own socket and connects to the port the child binds, which
			// is stored as the server port.
			return new JWSockIPC(connectAgnostic(spec.listening, bindhost, servport, true), aesString);
		}
		throw new IOException("No JWSockIPC set up for this set of Launch Properties");
	}
	
	/**
	 * Retries connecting until it succeeds, the five-minute deadline passes or it is cancelled.
	 * The creator's stack is captured so that the first failure can be traced when debugging.
	 */
	private static class ClientConnect extends Thread {
		public final Object notify;
		public final boolean listening;
		Socket sock;
		public final String host;
		public final int port;
		boolean cancelled = false;
		public final StackTraceElement[] stackTraceElements; 
		boolean print = true;
		public ClientConnect(boolean listening, String host, int port, Object notify) {
			super("ClientConnect-"+host+":"+port);
			this.listening = listening;
			this.host = host;
			this.port = port;
			this.notify = notify;
			this.stackTraceElements = Thread.currentThread().getStackTrace();
		}
		public void die() {
			cancelled = true;
			try { sock.close(); } catch (Exception ignore) { }
		}
		public void run() {
			long t = System.currentTimeMillis()+(5*60000);
			if (DEBUG_STDOUT) System.out.println("[ClientConnect] Connecting to "+host+":"+port);
			while ((System.currentTimeMillis() < t)&&(!cancelled)){
				try {
					Socket sock = new Socket(host, port);
					if (DEBUG_STDOUT) System.out.println("[ClientConnect] Connected to "+host+":"+port);
					int N = -999;
					// Waits up to 10 s for the choosing side's byte. Any other value, including -1
					// at end of stream, cancels the thread; a timeout throws, which the catch
					// turns into another attempt.
					if (listening) {
						int timeout = sock.getSoTimeout();
						sock.setSoTimeout(10000);
						N = sock.getInputStream().read();
						if (N != 88) cancelled = true;
						sock.setSoTimeout(timeout);
					}
					
					synchronized (notify) {
						// The cancel check and the publishing of sock happen under the monitor
						// that connectAgnostic waits on.
						if (cancelled) {
		   					try {
		   						if (DEBUG_STDOUT) System.out.println("[ClientConnect] I've been told to cancel");
		   						sock.close(); 
		   					} catch (Throwable ignore) { }							
							return;
						} else {
							// Equal local and remote ports mean the socket has connected to itself
							// on loopback. It is rejected, and the thrown exception is caught
							// below so that the loop tries again.
							if (sock.getLocalPort()==sock.getPort()){
								if (DEBUG_STDOUT) System.out.println("[ClientConnect] Not allowing simultaneous loopback connection");
								sock.close();
								Thread.sleep(100L);
								throw new SimultaneousOpenConnectionException();//Not allow loopback connections													
							}

							if (DEBUG_STDOUT) System.out.println("[ClientConnect] WINNER ("+N+"):"+sock+"("+sock.getLocalAddress()+":"+sock.getLocalPort()+"->"+sock.getInetAddress()+":"+sock.getPort()+")");
							this.sock = sock;
							notify.notifyAll();
							return;
						}
					}
				} catch (Exception ignored) {
					if ((DEBUG_STDOUT)&&(print)){ 
						System.out.println(ignored);
						for(StackTraceElement ste : stackTraceElements){
							System.out.println(ste.toString());
						}
						print = false;
					}
				}
				// Pauses 1 ms between attempts.
				try { synchronized(notify) { notify.wait(1L); } } catch (InterruptedException e) { { } }
				
			}
			
		}
	}
	static class SimultaneousOpenConnectionException extends Exception{
		SimultaneousOpenConnectionException(){}
	}
	
	/**
	 * Makes a single accept attempt with a five-minute timeout and no retry; on any exception it
	 * prints a message and ends without setting sock.
	 */
	private static class ServerConnect extends Thread {
		Object notify;
		Socket sock;
		ServerSocket ssock;
		final boolean listening;
		boolean cancelled = false;
		public ServerConnect(boolean listening) {
			super("ServerConnect");
			this.listening = listening;
		}
		public void die() {
			cancelled = true;
			try { sock.close(); } catch (Exception ignore) { }
		}
		public void run() {
			try {
				if (DEBUG_STDOUT) System.out.println("[ServerConnect] Listening on "+ssock);
				ssock.setSoTimeout(5*60000);
				Socket sock = ssock.accept();
				if (DEBUG_STDOUT) System.out.println("[ServerConnect] Connection accepted!");
				if (listening){
					int timeout = sock.getSoTimeout();
					sock.setSoTimeout(10000);
					int ins = sock.getInputStream().read();
					// The same 88 handshake as ClientConnect uses; end of stream reads as -1 and
					// cancels.
					if (ins != 88) {
						if (DEBUG_STDOUT) System.out.println("[ServerConnect] Read instruction to cancel.");
						cancelled = true;
					}

					sock.setSoTimeout(timeout);
				}
				synchronized (notify) {
					if (cancelled) {
	   					try { 
	   						if (DEBUG_STDOUT) System.out.println("[ServerConnect] I've been told to cancel");
	   						sock.close(); 
	   					} catch (Throwable ignore) { }
						return;
					} else {
						if (DEBUG_STDOUT) System.out.println("[ServerConnect] WINNER:"+sock+"("+sock.getLocalAddress()+":"+sock.getLocalPort()+"->"+sock.getInetAddress()+":"+sock.getPort()+")");
						this.sock = sock;
						notify.notifyAll();
						return;
					}
				}
			} catch (Exception x) {
				if (DEBUG_STDOUT) x.printStackTrace();
				System.out.println("[ServerConnect] Exception: "+(x.getClass().getSimpleName())+":"+x.getMessage());
			}
		}
	}


	/**
	 * Uses a 30000 ms timeout by default.
	 */
	public void setupPingsAndReportClosure(JWSockIPCListener listener, short channel) {
		setupPingsAndReportClosure( listener,  channel, 30000);
	}
	/**
	 * Builds the channels first if needed and prints any failure. The close detector then runs
	 * over this channel's pair of streams with the given timeout.
	 */
	public void setupPingsAndReportClosure(JWSockIPCListener listener, short channel, long timeoutMS) {

		if (xin==null){
			try {
				setupMultipleChannels();
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		new StreamCloseDetector(getInChannel(channel), getOutChannel(channel), new CloseNotifier(listener), timeoutMS);
		
	}

	/**
	 * Records the closure on the enclosing instance, prints the reason and calls the listener only
	 * when one was supplied.
	 */
	private class CloseNotifier implements StreamCloseListener{
		final JWSockIPCListener listener;
		public CloseNotifier(JWSockIPCListener listener){
			this.listener = listener;
		}

		@Override
		public void streamClosed(String reason) {
			closeDetected = true;
			System.out.println("[JWSockIPC] Stream closed: "+reason);
			if(listener!=null)
				listener.ipcClosed();
		}
		
	}
	
	

}
