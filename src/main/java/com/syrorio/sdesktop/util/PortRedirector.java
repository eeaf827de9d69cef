/*
 * Tunnels TCP connections over one message channel, with each connection identified by a long UID.
 * This thread reads Messages from mr. A RedirectListener bound to loopback accepts local sockets
 * and asks the peer to open the matching socket to host:rport. Each socket then gets a
 * RedirectInstance thread that sends its bytes as data messages, optionally gzip-compressed and
 * Blowfish-encrypted. Open, data and close messages for a UID go into a per-UID
 * InstanceMessageHandler queue, so each connection is handled in order on its own thread. The
 * listener, instance and handler maps and the byte counters are shared across threads, each
 * guarded by its own lock object.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.tech.TechHelpUIIPCInstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.encryption.Blowfish;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.progtools.threads.ThreadManager;
import utils.stream.AsyncStreamPiper;
import utils.stream.StreamUtils;

public class PortRedirector extends Thread implements MSG {
	private final ThreadManager threadManager;
	/**
	 * When true, instance UIDs come from the sequential UID_count; otherwise they are built from
	 * the clock, a random part and counter.
	 */
	private static boolean PAIRED_REDIRECTORS_NO_CLASH_USE_SMALL_UIDS = false;
	private MessageReader mr;
	private MessageWriter mw;
	/**
	 * Set only when a key pair is passed to the constructor; the secure send path and filter bit 2
	 * on receipt call into them.
	 */
	private Blowfish encrypt,decrypt;
	/**
	 * Set by peer messages 589830 and 589831 and read by every RedirectInstance thread for each
	 * chunk it sends.
	 */
	private boolean compress = false;
	private boolean secure = false;
	/**
	 * When true, redirectSocket connects straight to host:rport from this side and sends nothing
	 * over the channel.
	 */
	private boolean skipTunnel = false;
	private boolean socks = false;
	private int socksPort = 1080;
	private final Object UID_LOCK = new Object();
	private int UID_count = 0;
	/**
	 * The "Before" totals count payload bytes and the "After" totals count bytes on the wire, so
	 * comparing them shows what framing and compression cost or save.
	 */
	private final Object totalSent_LOCK = new Object();
	private double totalSentBefore = 0.0;
	private double totalSentAfter = 0.0;
	private final Object totalRecv_LOCK = new Object();
	/**
	 * On receipt, "Before" is measured after decryption but before decompression, and "After"
	 * after decompression.
	 */
	private double totalRecvBefore = 0.0;
	private double totalRecvAfter = 0.0;
	private int next = 10000;
	private final Object next_LOCK = new Object();

	public PortRedirector(MessageReader mr, MessageWriter mw, ThreadManager threadManager) {
		// Without keys, encrypt and decrypt stay null.
		this(mr, mw, null, threadManager);
	}
	public PortRedirector(MessageReader mr, MessageWriter mw, Blowfish[] enc_dec, ThreadManager threadManager) {
		super("PortRedirector");
		this.mr = mr;
		this.mw = mw;
		this.threadManager = threadManager;
		if(enc_dec != null) {
			encrypt = enc_dec[0];
			decrypt = enc_dec[1];
		}
		// The reader thread starts inside the constructor, so mr and mw must be usable before the
		// constructor returns.
		start();
	}
	private boolean die = false;

	public void run() {
		Message m = null;
		try {
			while(!die) {
				m = mr.read();
				long T = System.currentTimeMillis();
				int type = m.getType();
				// An open message always creates the handler for its UID first, because none
				// exists yet on this side; the message is then queued for it.
				if(type == 589824) {
					Long instanceUID = (Long)m.get(0);
					InstanceMessageHandler imh = startInstanceMessageHandler(instanceUID);
					imh.bob.add(m);
				} else if(type == 589825 || type == 589826) {
					Long instanceUID = (Long)m.get(0);
					InstanceMessageHandler imh;
					synchronized(msgHandlers_LOCK) {
						imh = msgHandlers.get(instanceUID);
					}
					if(imh != null) {
						imh.bob.add(m);
					}
				} else if(!handleMessage(m)) {
					return;
				}
				T = System.currentTimeMillis() - T;
				if(T > 2000) {
					System.err.println("Slow transaction ("+T+"): "+m);
				}
			}
		} catch(Throwable e) {
			// Any failure, including a failed read, ends the reader after being logged with the
			// last message.
			CentralDebugging.logServerTerminationException(e, getName(), m);
		}
	}
	private final Object msgHandlers_LOCK = new Object();
	private HashMap<Long,InstanceMessageHandler> msgHandlers = new HashMap<Long,InstanceMessageHandler>();

	/**
	 * Drains its queue one message at a time through handleMessage, so a slow socket write stalls
	 * only its own connection. It exits when bob.next throws, which closeInstanceHandler triggers.
	 */
	class InstanceMessageHandler extends Thread {
		Long instanceUID;
		BlockingObjectInputStream bob = new BlockingObjectInputStream();

		public InstanceMessageHandler(Long instanceUID) {
			super("PortRedirector.InstanceMessageHandler");
			this.instanceUID = instanceUID;
		}

		public void run() {
			try {
				while(true) {
					Message m = (Message)bob.next();
					handleMessage(m);
				}
			} catch(Exception x) {
				System.out.println("(Port Redirector Util) Instance message handler closed "+instanceUID+" - "+x);
			}
		}
	}
	private InstanceMessageHandler startInstanceMessageHandler(Long instanceUID) {
		System.out.println("(Port Redirector Util) Starting instance message handler on "+instanceUID);
		InstanceMessageHandler imh = new InstanceMessageHandler(instanceUID);
		synchronized(msgHandlers_LOCK) {
			// A duplicate UID only logs a warning; put then replaces the old map entry.
			if(msgHandlers.containsKey(instanceUID)) {
				System.err.println("(Port Redirector Util) WARNING Asked to create instance with existing UID "+instanceUID);
			}
			msgHandlers.put(instanceUID,imh);
		}
		imh.start();
		return imh;
	}
	/**
	 * Closing the queue makes the handler thread's next() throw, which ends that thread. An
	 * unknown UID gives null here, and the resulting exception is swallowed.
	 */
	private void closeInstanceHandler(Long instanceUID) {
		InstanceMessageHandler imh;
		synchronized(msgHandlers_LOCK) {
			imh = msgHandlers.remove(instanceUID);
		}
		try {
			imh.bob.setClosed(new IOException("Instance handling for "+instanceUID+" closed"));
		} catch(Throwable e) {}
	}

	/**
	 * One listener per redirection UID. Each accepted socket becomes a tunnelled instance, and
	 * uids records those instance UIDs so shutdown can close them.
	 */
	class RedirectListener extends Thread {
		int lport;
		int rport;
		String host;
		long UID;
		ServerSocket ssock;
		boolean die = false;
		ArrayList<Long> uids = new ArrayList<Long>();

		public RedirectListener() {
			super("PortRedirector.RedirectListener");
		}
		public void startup() throws IOException {
			// Backlog 250, bound to loopback only. An lport of 0 lets the OS choose a free port,
			// which is why the port actually bound is read back from ssock.
			ssock = new ServerSocket(lport,250,InetAddress.getLoopbackAddress());
		}
		/**
		 * Closing ssock makes the blocked accept throw, so run leaves its loop through the catch.
		 */
		public void shutdown() {
			die = true;
			try {
				ssock.close();
			} catch(Exception e) {}

			for(Long UID : uids) {
				shutdownRedirectInstance(UID);
			}
			try {
				synchronized(LOCK) {
					listeners.remove(UID);
				}
			} catch(Exception e) {}
		}

		public void run() {
			try {
				startup();
				System.out.println("[C-PortRedirector] bound to "+ssock.getLocalPort()+" OK, waiting for sockets");
				try {
					System.out.println("[C-PortRedirector] Calling sendPortForward");
					// The bound port is reported to the UI side; a failure there is only printed,
					// and listening continues.
					TechHelpUIIPCInstance.INSTANCE.sendPortForwardPort(ssock.getLocalPort());
				} catch(Throwable t) {
					t.printStackTrace();
                }
				System.out.println("[C-PortRedirector] Entering socket loop (die:"+die+")");
				InfiniteLoop il = new InfiniteLoop();
				while(!die) {
					il.LOOP();
					Socket sock = ssock.accept();
					System.out.println("[C-PortRedirector] socket came in on "+ssock.getLocalPort());
					// Runs on the listener thread, so its write of the open message delays the
					// next accept until it finishes.
					redirectSocket(sock, new DataInputStream(new BufferedInputStream(sock.getInputStream())), host, rport, uids);
				}
				System.out.println("[C-PortRedirector] Socket loop complete");
			} catch(IOException x) {
				System.out.println("[C-PortRedirector] failed: "+x);
				x.printStackTrace();
				shutdown();
			}
		}
	}

	/**
	 * The peer is always told to close this UID, even when the local instance was already removed.
	 */
	private void shutdownRedirectInstance(Long UID) {
		RedirectInstance inst;
		synchronized(LOCK) {
			inst = instances.remove(UID);
		}
		try {
			if(inst != null) {
				inst.sock.close();
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
		Message m = new Message(589826);
		m.append(UID);
		m.append("redirection on this port shut down");
		try {
			mw.write(m);
		} catch(IOException x) {
			x.printStackTrace();
		}
	}

	/**
	 * The 50 ms read timeout goes on socksForMonitor. Whenever the pipe ends, both sockets in
	 * socksForPiper are closed, so either direction finishing tears down the pair.
	 */
	private void asyncPiper(InputStream localIn,OutputStream remoteOut,Socket[] socksForPiper,Socket socksForMonitor) throws SocketException {
		socksForMonitor.setSoTimeout(50);
		AsyncStreamPiper.pipeAsync(
				new BufferedInputStream(localIn),
				new BufferedOutputStream(remoteOut),
				50000,
				() -> {
					Arrays.stream(socksForPiper).forEach(s -> {
							try {
								s.close();
							} catch(Throwable e) {
							}
						});
					},
				true,
			    false,
			    true,
			    threadManager);
	}

	private void redirectSocket(Socket sock, DataInputStream din, String host, int rport, List<Long> uids) throws IOException {
		RedirectInstance inst = new RedirectInstance("[C-PortRedirector] ",din);
		// Direct mode uses two pipes, one per direction; no UID is assigned and nothing is
		// registered in instances.
		if(skipTunnel) {
			Socket localSock = new Socket(host,rport);
			Socket[] socks = new Socket[] {sock,localSock};
			asyncPiper(din, localSock.getOutputStream(), socks, sock);
			asyncPiper(localSock.getInputStream(), sock.getOutputStream(), socks, localSock);
			return;
		} else {
			inst.target = host+":"+rport;
			synchronized(LOCK) {
				inst.sock = sock;
				if(PAIRED_REDIRECTORS_NO_CLASH_USE_SMALL_UIDS) {
					synchronized(UID_LOCK) {
						inst.UID = UID_count++;
					}
				} else {
					// A millisecond count near 10^12 scales to about 10^17, well under
					// Long.MAX_VALUE (about 9.2×10^18). The random part and counter separate
					// sockets accepted in the same millisecond. counter is read and incremented
					// under LOCK.
					inst.UID = System.currentTimeMillis()*100000+(long)(Math.random()*100000)+(counter++);
				}
				instances.put(inst.UID, inst);
			}
			// Have the other side set up the socket to the actual target destination...
			System.out.println("[C-PortRedirector] ("+inst.UID+") creating corresponding socket to "+host+":"+rport+" on remote side");
			// The handler is registered before the open message is sent, so the peer's data and
			// close replies for this UID find a handler instead of being dropped in run.
			startInstanceMessageHandler(inst.UID);
			Message m = new Message(589824);
			m.append(inst.UID);
			m.append(host);
			m.append(rport);
			uids.add(inst.UID);
			mw.write(m);

			System.out.println("[C-PortRedirector] ("+inst.UID+") starting socket processing");
			// The read thread starts only after the open message is written, so on the channel
			// this UID's data always follows its open. That lets the peer's run create the handler
			// before any data arrives.
			inst.start();
		}
	}

	/**
	 * Used on both sides. Its thread turns socket reads into data messages, and write delivers
	 * incoming data to the same socket.
	 */
	class RedirectInstance extends Thread {
		DataInputStream din;
		/**
		 * Reused for every chunk and reset before each compression.
		 */
		ByteArrayOutputStream zout = new ByteArrayOutputStream();
		Socket sock;
		long UID;
		String prefix;
		String target;
		boolean debug = false;

		public RedirectInstance(String prefix, DataInputStream din) {
			super("PortRedirector.RedirectInstance");
			this.prefix = prefix;
			this.din = din;
		}

		public void run() {
			try {
				System.out.println(prefix+"Processing socket data ("+UID+")");
				byte[] buf = new byte[4096];
				int n = 0;
				InfiniteLoop il = new InfiniteLoop();
				while(n != -1) {
					il.LOOP();
					n = din.read(buf);
					synchronized(totalSent_LOCK) {
						totalSentBefore += (double)n;
					}
					// A read of -1 ends the loop.
					if(n > 0) {
						Message m = new Message(589825);
						m.append(UID);
						if(!compress && !secure) {
							m.append(0);
							// buf is reused for the next read; the message is serialized to bytes
							// below before that read happens.
							m.appendRef_WARNING_NO_GETS(buf,0,n);
						} else {
							int filters = 0;
							byte[] tmp = null;
							if(compress) {
								zout.reset();
								GZIPOutputStream gz = new GZIPOutputStream(zout);
								gz.write(buf,0,n);
								gz.finish();
								gz.close();
								// Compression is kept only if it shrinks the chunk. For example,
								// 4096 bytes of already-compressed data gzip to more than 4096, so
								// bit 1 stays clear and the raw bytes are used.
								if(zout.size() < n) {
									filters = filters | 1;
									tmp = zout.toByteArray();
								} else {
									// doesn't save any space
								}
							}
							// Encryption is applied after compression, which is why handleMessage
							// decrypts before it decompresses. A message with both filters has
							// filters = 3.
							if(secure) {
								filters = filters | 2;
								if(tmp == null) {
									tmp = encrypt.encryptSecure(buf, 0, n, false);
								} else {
									tmp = encrypt.encryptSecure(tmp, 0, tmp.length, false);
								}
							}
							// tmp is null only when compression did not help and secure is off, so
							// such a chunk goes out with filters 0.
							if(tmp == null) {
								m.append(0);
								m.appendRef_WARNING_NO_GETS(buf,0,n);
							} else {
								m.append(filters);
								m.append(tmp);
							}
						}
						byte[] dat = MessageUtils.messageToBytes(m);
						synchronized(totalSent_LOCK) {
							totalSentAfter += (double)dat.length;
						}
						mw.write(dat);
					}
				}
			} catch(Throwable x) {
				System.out.println(prefix+"closed, "+x);
			}
			// After the socket ends, the peer is told to close this UID and the instance is
			// dropped from the map; each step swallows its own failure.
			try {
				sock.close();
			} catch(Exception e) {}
			try {
				Message m = new Message(589826);
				m.append(UID);
				m.append("socket shut down");
				mw.write(m);
			} catch(Exception e) {}
			synchronized(LOCK) {
				try {
					instances.remove(UID);
				} catch(Exception e) {}
			}
			System.out.println(prefix+"Socket data processing complete ("+UID+")");
		}

		/**
		 * Flushes after every chunk so data reaches the local socket without waiting for more.
		 */
		public void write(byte[] b) throws IOException {
			OutputStream out = sock.getOutputStream();
			out.write(b,0,b.length);
			out.flush();
		}
	}

	/**
	 * Guards listeners, instances and counter.
	 */
	private final Object LOCK = new Object();
	private Map<Long,RedirectListener> listeners = new HashMap<Long,RedirectListener>();
	private Map<Long,RedirectInstance> instances = new HashMap<Long,RedirectInstance>();
	private long counter = 0;

	/**
	 * Called directly or on peer request 589827. The listener is mapped before it starts, so a
	 * removal request can find it immediately.
	 */
	public void addRedirection(int lport, String host, int rport, long UID) {
		RedirectListener listener = new RedirectListener();
		listener.lport = lport;
		listener.rport = rport;
		listener.host = host;
		listener.UID = UID;
		System.out.println("[PortRedirector] asked to redirect "+lport+" to "+host+":"+rport+" ("+UID+")");
		synchronized(LOCK) {
			listeners.put(UID, listener);
		}
		listener.start();
	}
	/**
	 * Stops the accept loop but leaves connections already made open. sendRemote is false when the
	 * peer itself asked, which avoids echoing the request back.
	 */
	private void removeRedirection(long UID, boolean sendRemote) {
		RedirectListener listener;
		synchronized(LOCK) {
			listener = listeners.remove(UID);
		}
		if(listener != null) {
			listener.die = true;
			try {
				listener.ssock.close();
			} catch(IOException x) {
				x.printStackTrace();
			}
		}
		try {
			if(sendRemote) {
				Message m = new Message(589828);
				m.append(Long.valueOf(UID));
				mw.write(m);
			}
		} catch(Throwable e){}
	}
	public void removeAllRedirection() {
		removeAllRedirection(true);
	}
	private void removeAllRedirection(boolean sendRemote) {
		synchronized(LOCK) {
			// The keys are copied first because shutdown removes entries from listeners. It can
			// still take LOCK here because Java monitors are reentrant.
			Long[] ls = listeners.keySet().toArray(new Long[0]);
			for(Long l : ls) {
				RedirectListener listener = listeners.remove(l);
				listener.shutdown();
			}
		}
		try {
			if(sendRemote) {
				Message m = new Message(589829);
				mw.write(m);
			}
		} catch(Throwable e){}
	}

	/**
	 * Returns false only for 589832, which the reader takes as the end of the session.
	 */
	private boolean handleMessage(Message m) {
		int type = m.getType();
		if(type == 589825) {
			long instanceUID = (Long)m.get(0);
			// filter bits: 1 = gzip compressed, 2 = encrypted
			int filters = (Integer)m.get(1);
			byte[] data = (byte[])m.get(2);
			// Decryption happens before decompression, the reverse of the sender's order.
			if((filters & 2) != 0) {
				data = decrypt.decryptSecure(data,0,false);
			}
			synchronized(totalRecv_LOCK) {
				totalRecvBefore += (double)data.length;
			}
			if((filters & 1) != 0) {
				try {
					GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
					data = StreamUtils.readAll(gz);
				} catch(IOException x) {
					x.printStackTrace();
					System.out.println("GZIP ERROR msg = "+m);
					System.out.println("GZIP ERROR decrypt? = "+((filters & 2) != 0));
					System.out.println("GZIP ERROR data len = "+data.length);
					System.out.println("GZIP ERROR filters = "+filters);
					System.out.println("GZIP ERROR filters hex = "+Integer.toHexString(filters));
				}
			}
			synchronized(totalRecv_LOCK) {
				totalRecvAfter += (double)data.length;
			}
			RedirectInstance inst;
			synchronized(LOCK) {
				inst = instances.get((Long)instanceUID);
			}
			// A missing instance makes write throw, which takes the same path as a failed write: a
			// close message carrying the error text goes back to the peer.
			try {
				inst.write(data);
			} catch(Throwable x) {
				try {
					inst.sock.close();
				} catch(Exception e) {}
				Message mres = new Message(589826);
				mres.append(instanceUID);
				mres.append(""+x);
				try {
					mw.write(mres);
				} catch(IOException xx) {
					xx.printStackTrace();
				}
			}
		} else if(type == 589827) {
			int lport = (Integer)m.get(0);
			String host = (String)m.get(1);
			int rport = (Integer)m.get(2);
			long instanceUID = (Long)m.get(3);
			addRedirection(lport,host,rport,instanceUID);
		} else if(type == 589832) {
			// May now close connection.
			return false;
		} else if(type == 589828) {
			long listenerUID = (Long)m.get(0);
			removeRedirection(listenerUID, false);
		} else if(type == 589829) {
			removeAllRedirection(false);
		} else if(type == 589830) {
			compress = (Boolean)m.get(0);
			if(compress) {
				System.out.println("[S-PortRedirector] asked to compress all outgoing data");
			} else {
				System.out.println("[S-PortRedirector] asked to not compress all outgoing data");
			}
		} else if(type == 589831) {
			secure = (Boolean)m.get(0);
			if(secure) {
				System.out.println("[S-PortRedirector] asked to encrypt all outgoing data");
			} else {
				System.out.println("[S-PortRedirector] asked to not encrypt all outgoing data");
			}
		} else if(type == 589824) {
			// Reached through the per-UID handler thread that run created for this open message.
			// The socket connects to the target (a null host means localhost), and its read thread
			// starts. A failure is reported back as a close message carrying the error.
			long instanceUID = (Long)m.get(0);
			String host = (String)m.get(1);
			int port = (Integer)m.get(2);
			System.out.println("[S-PortRedirector] asked to create redirected remote socket to "+host+":"+port);
			try {
				if(host == null) {
					host = "localhost";
				}
				Socket sock = new Socket(host,port);

				RedirectInstance tsock = new RedirectInstance("[S-PortRedirector-"+instanceUID+"] ",new DataInputStream(new BufferedInputStream(sock.getInputStream())));
				tsock.UID = instanceUID;
				tsock.sock = sock;
				synchronized(LOCK) {
					instances.put(instanceUID,tsock);
				}
				System.out.println("[S-PortRedirector] starting processing redirected socket ("+instanceUID+")");
				tsock.start();
			} catch(Exception x) {
				x.printStackTrace();
				Message mres = new Message(589826);
				mres.append(instanceUID);
				mres.append(""+x);
				try {
					mw.write(mres);
				} catch(IOException xx) {
					xx.printStackTrace();
				}
			}
		} else if(type == 589826) {
			// The instance is removed and its socket closed, then the UID's handler queue is
			// closed so its thread exits.
			long instanceUID = (Long)m.get(0);
			String err = (String)m.get(1);
			RedirectInstance inst;
			synchronized(LOCK) {
				inst = instances.remove(instanceUID);
			}
			if(inst == null) {
				System.out.println("[PortRedirector] ("+instanceUID+") Unable to close missing instance "+instanceUID);
			} else {
				System.out.println("[PortRedirector] ("+inst.UID+") Told to close redirected socket because alternate died: "+err);
				System.out.println("[PortRedirector] ("+inst.UID+") Closing redirected socket in 3...");
				try {
					if(inst.sock != null) {
						inst.sock.close();
					}
				} catch(Exception x) {
					System.out.println("[PortRedirector] closed, "+x);
				}
			}
			closeInstanceHandler(instanceUID);
		}
		return true;
	}
}
