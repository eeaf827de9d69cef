/*
 * Installs a process-wide hook on UDP socket creation and tracks each datagram socket as it binds
 * and closes. The private constructor reads the platform's socket implementation class from a
 * throwaway socket. It then uses reflection to write its own factory into the static factory field
 * of DatagramSocket, so every later socket gets a wrapper around a fresh platform implementation.
 * The wrapper forwards each operation to that implementation and, on bind and close, notifies the
 * registered listeners under a shared lock. A built-in listener keeps the counts and optional
 * socket lists that the public getters report, and interceptSockets builds the single instance on
 * first use.
 */
package dortanix.jwutils.network;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.DatagramSocketImplFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import utils.networking.URLUtil;

public class JWDatagramSockets {
	/**
	 * Guards the listener list and the counters and lists in stats; bind and close notify
	 * listeners while holding it, and the stats callbacks take it again, which works because the
	 * lock is reentrant.
	 */
	private final Object LOCK = new Object();
	private final ArrayList<JWDatagramSocketsListener> listeners = new ArrayList<JWDatagramSocketsListener>();

	/**
	 * Registered as a listener at the end of the constructor; every count and list getter below
	 * delegates to it.
	 */
	private final SockStats stats = new SockStats();
	
	/**
	 * printAll is read by the stats listener, traceBinds by the wrapper's bind and traceClosures
	 * by its close, each on every call.
	 */
	private boolean printAll = false;
	private boolean traceBinds = false;
	private boolean traceClosures = false;
	
	
	public void printAllSocketActivity(boolean print) {
		this.printAll = print;
	}
	
	public void traceAllSocketClosures(boolean trace) {
		this.traceClosures = trace;
	}
	
	public void traceAllSocketBinds(boolean trace) {
		this.traceBinds = trace;
	}
	
	public void addListener(JWDatagramSocketsListener listener) {
		synchronized(LOCK) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(JWDatagramSocketsListener listener) {
		synchronized(LOCK) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns a copy taken under the lock; it stays empty unless retainLiveSockets(true) was
	 * called before the sockets bound.
	 */
	public ArrayList<DatagramSocket> getLiveSockets() {
		return stats.getLiveSockets();
	}
	
	public ArrayList<DatagramSocket> getClosedSockets() {
		return stats.getClosedSockets();
	}
	
	public void clearLiveSockets() {
		stats.clearLiveSockets();
	}
	
	public void clearClosedSockets() {
		stats.clearClosedSockets();
	}
	
	/**
	 * Turning retention off also empties the stored list, but the counts keep running either way.
	 */
	public void retainLiveSockets(boolean keep) {
		stats.retainLiveSockets(keep);
	}
	
	public void retainClosedSockets(boolean keep) {
		stats.retainClosedSockets(keep);
	}
	
	/**
	 * Opened minus closed, counted whether or not sockets are retained.
	 */
	public int getLiveSocketCount() {
		return stats.getLiveSocketCount();
	}
	
	public int getOpenedSocketCount() {
		return stats.getOpenedSocketCount();
	}
	
	public int getClosedSocketCount() {
		return stats.getClosedSocketCount();
	}
	
	
	
	// INTERNAL IMPLEMENTATION
	
	static JWDatagramSockets INSTANCE = null;
	/**
	 * Platform implementation class captured once by the constructor; the factory instantiates it
	 * for every new socket.
	 */
	static Class implClass;
	
	private JWDatagramSockets() throws Exception {
		// create a datagram socket to get the impl class
		DatagramSocket sock = new DatagramSocket();
		sock.close();
		
		// get the implClass
		Field field = DatagramSocket.class.getDeclaredField("impl");
		field.setAccessible(true);
		DatagramSocketImpl impl = (DatagramSocketImpl) field.get(sock);
		// Must be read before the factory is swapped, because after the swap each socket's impl
		// would be the wrapper itself.
		implClass = impl.getClass();

		System.out.println("[JWDatagramSockets] Impl class is "+implClass);
		
		// replace socket impl factory
		field = DatagramSocket.class.getDeclaredField("factory");
		field.setAccessible(true);
		JWDatagramSockImplFactory jws = new JWDatagramSockImplFactory();
		// The target is null because factory is a static field, so the change applies to every
		// DatagramSocket created afterwards in the process.
		field.set(null, jws);
		
		// create a test socket to ensure we can
		jws.printTest = true;
		
		// A second socket checks that the new factory can build a working impl; printTest limits
		// the factory's logging to this one creation.
		sock = new DatagramSocket();
		sock.close();

		jws.printTest = false;
		
		// report on datagram socket stats
		addListener(stats);
	}
	
	/**
	 * Builds a wrapper around a new instance of implClass for each socket; if construction fails
	 * it prints the error and returns null.
	 */
	private class JWDatagramSockImplFactory implements DatagramSocketImplFactory {
		boolean printTest = false;
		
		@Override
		public DatagramSocketImpl createDatagramSocketImpl() {
			try {
				if(printTest)
					System.out.println("[JWDatagramSockets] Creating new test socket");
				
				Class psi = implClass;
				if(printTest)
					System.out.println("[JWDatagramSockets] Have plain impl "+psi);
				
				JWDatagramSockImpl impl;
				
				try {
					// Tries the no-argument constructor first and falls back to one taking a
					// boolean, passing true, when the class has none.
					Constructor con = psi.getDeclaredConstructor();
					con.setAccessible(true);
					impl = new JWDatagramSockImpl((DatagramSocketImpl)con.newInstance());
				} catch(NoSuchMethodException x) {
					Constructor con = psi.getDeclaredConstructor(boolean.class);
					con.setAccessible(true);
					impl = new JWDatagramSockImpl((DatagramSocketImpl)con.newInstance(true));				
				}
				
				if(printTest)
					System.out.println("[JWDatagramSockets] Created impl, returning "+impl);
				
				return impl;
			} catch(Exception x) {
				if(printTest)
					System.out.println("[JWDatagramSockets] Error creating impl: "+x);
				
				x.printStackTrace();
				
				return null;
			}			
		}
	}

	
	private class JWDatagramSockImpl extends DatagramSocketImpl {
		final Class clazz;
		final DatagramSocketImpl impl;
		/**
		 * Set only after a successful bind, so it stays null for a socket that never bound;
		 * socketClosed relies on that to skip such sockets.
		 */
		InetAddress bound_inet;
		int bound_port;

		JWDatagramSockImpl(DatagramSocketImpl impl) {
			this.impl = impl;
			// Methods are looked up on the abstract base class, where these protected methods are
			// declared; Method.invoke then dispatches to the wrapped object's override, so the
			// same lookup works whatever the concrete class is.
			this.clazz = DatagramSocketImpl.class;
		}
		
		public String toString() {
			return impl.toString()+" ("+bound_inet+":"+bound_port+")";
		}
	
		// INTERCEPTS
		
		@Override
		public Object getOption(int optID) throws SocketException {
			return impl.getOption(optID);
		}

		@Override
		public void setOption(int optID, Object value) throws SocketException {
			impl.setOption(optID, value);
		}

		
		/**
		 * Unwraps a reflective failure and rethrows it if it is a SocketException; any other cause
		 * returns normally, and the caller then only prints it. For example, a BindException
		 * raised inside the wrapped bind arrives as an InvocationTargetException and leaves as
		 * that BindException.
		 */
		void rethrowSocketException(Throwable t)  throws SocketException{
			if(t instanceof InvocationTargetException) {
				InvocationTargetException inv = (InvocationTargetException)t;
				t = inv.getTargetException();
			}
			
			if(t instanceof SocketException) {
				throw (SocketException)t;
			}
		}
		
		/**
		 * Same unwrapping for IOException, which also covers SocketException and its subclasses.
		 */
		void rethrowIOException(Throwable t)  throws IOException {
			if(t instanceof InvocationTargetException) {
				InvocationTargetException inv = (InvocationTargetException)t;
				t = inv.getTargetException();
			}
			
			if(t instanceof IOException) {
				throw (IOException)t;
			}
		}
		
		@Override
		protected void bind(int port, InetAddress address) throws SocketException {
			try {
				Method method = clazz.getDeclaredMethod("bind", int.class, InetAddress.class);
				method.setAccessible(true);
				// The address is recorded and listeners are told only after the wrapped bind
				// returns, so a failed bind neither counts as opened nor sets bound_inet.
				method.invoke(impl, port, address);
				
				bound_inet = address;
				bound_port = port;

				if(traceBinds)
					new Throwable("JWDatagramSocket "+this+" bound ("+bound_inet+":"+bound_port+")").printStackTrace(System.out);

				synchronized(LOCK) {
					for(JWDatagramSocketsListener l : listeners) {
						l.socketBound(this);
					}
				}
			} catch(Exception x) {
				rethrowSocketException(x);
				x.printStackTrace();
			}
		}

		@Override
		protected void close() {
			if(traceClosures)
				new Throwable("JWDatagramSocket "+this+" closed ("+bound_inet+":"+bound_port+")").printStackTrace(System.out);
			
			try {
				Method method = clazz.getDeclaredMethod("close");
				method.setAccessible(true);
				method.invoke(impl);
			} catch(Exception x) {
				x.printStackTrace();
			}
			
			synchronized(LOCK) {
				for(JWDatagramSocketsListener l : listeners) {
					l.socketClosed(this);
				}
			}
		}

		@Override
		protected void connect(InetAddress address, int port) throws SocketException {
			try {
				Method method = clazz.getDeclaredMethod("connect", InetAddress.class, int.class);
				method.setAccessible(true);
				method.invoke(impl, address, port);
			} catch(Exception x) {
				rethrowSocketException(x);
				x.printStackTrace();
			}
		}
		
		@Override
		protected void disconnect() {
			try {
				Method method = clazz.getDeclaredMethod("disconnect");
				method.setAccessible(true);
				method.invoke(impl);
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
		
		@Override
		protected int getLocalPort() {
			try {
				Method method = clazz.getDeclaredMethod("getLocalPort");
				method.setAccessible(true);
				return (Integer)method.invoke(impl);
			} catch(Exception x) {
				x.printStackTrace();
			}
			return -1;
		}
		
		@Override
		protected void create() throws SocketException {
			try {
				Method method = clazz.getDeclaredMethod("create");
				method.setAccessible(true);
				method.invoke(impl);
			} catch(Exception x) {
				rethrowSocketException(x);
				x.printStackTrace();
			}			
		}
		
		@Override
		protected byte getTTL() throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("getTTL");
				method.setAccessible(true);
				return (Byte)method.invoke(impl);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
			return -1;
		}

		@Override
		protected int getTimeToLive() throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("getTimeToLive");
				method.setAccessible(true);
				return (Integer)method.invoke(impl);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void join(InetAddress address) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("join", InetAddress.class);
				method.setAccessible(true);
				method.invoke(impl, address);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}

		@Override
		protected void joinGroup(SocketAddress group, NetworkInterface netInterface) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("joinGroup", SocketAddress.class, NetworkInterface.class);
				method.setAccessible(true);
				method.invoke(impl, group, netInterface);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}

		@Override
		protected void leave( InetAddress address ) throws IOException
		{
			try {
				Method method = clazz.getDeclaredMethod("leave", InetAddress.class);
				method.setAccessible(true);
				method.invoke(impl, address);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}
			
		@Override
		protected void leaveGroup(SocketAddress group, NetworkInterface netInterface) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("leaveGroup", SocketAddress.class, NetworkInterface.class);
				method.setAccessible(true);
				method.invoke(impl, group, netInterface);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}

		@Override
		protected int peek(InetAddress i) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("peek", InetAddress.class);
				method.setAccessible(true);
				// Per the DatagramSocketImpl contract, peek fills in the sender address in i and
				// returns the sender's port.
				return (Integer)method.invoke(impl, i);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
			return -1;
		}

		@Override
		protected int peekData(DatagramPacket p) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("peekData", DatagramPacket.class);
				method.setAccessible(true);
				return (Integer)method.invoke(impl, p);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void receive(DatagramPacket p) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("receive", DatagramPacket.class);
				method.setAccessible(true);
				method.invoke(impl, p);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}

		@Override
		protected void send(DatagramPacket p) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("send", DatagramPacket.class);
				method.setAccessible(true);
				method.invoke(impl, p);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}
		
		@Override
		protected void setTTL(byte ttl) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("setTTL", byte.class);
				method.setAccessible(true);
				method.invoke(impl, ttl);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}

		@Override
		protected void setTimeToLive(int ttl) throws IOException {
			try {
				Method method = clazz.getDeclaredMethod("setTimeToLive", int.class);
				method.setAccessible(true);
				method.invoke(impl, ttl);
			} catch(Exception x) {
				rethrowIOException(x);
				x.printStackTrace();
			}
		}
	};
	
	
	
	// MAIN INTERFACE 

	public static JWDatagramSockets interceptSockets() throws Exception {
		// Creates the instance only on the first call; later calls return it without installing
		// the factory again.
		if(INSTANCE == null)
			INSTANCE = new JWDatagramSockets();
		
		return INSTANCE;
	}
	
	
	
	
	// STATS 

	class SockStats implements JWDatagramSocketsListener {
		/**
		 * Both counters only increase, and socksClosed counts only sockets that had bound, so
		 * opened minus closed gives the live count.
		 */
		int socksOpened = 0;
		int socksClosed = 0;
		
		/**
		 * Filled only while keepLive or keepClosed is set; entries are the wrapper impl objects
		 * passed to the callbacks.
		 */
		ArrayList<DatagramSocketImpl> live = new ArrayList<>();
		ArrayList<DatagramSocketImpl> closed = new ArrayList<>();

		boolean keepLive = false;
		boolean keepClosed = false;
		
		public void retainLiveSockets(boolean keep) {
			keepLive = keep;
			if(!keep)
				clearLiveSockets();
		}
		
		public void retainClosedSockets(boolean keep) {
			keepClosed = keep;
			if(!keep)
				clearClosedSockets();			
		}
		
		/**
		 * Replaces the list under the lock and leaves the counters unchanged.
		 */
		public void clearLiveSockets() {
			synchronized(LOCK) {
				live = new ArrayList<>();
			}
		}
		
		public void clearClosedSockets() {
			synchronized(LOCK) {
				closed = new ArrayList<>();
			}
		}
		
		public ArrayList<DatagramSocket> getLiveSockets() {
			ArrayList list;
			
			synchronized(LOCK) {
				// The clone is taken under the lock, so callers can iterate it while sockets keep
				// binding and closing.
				list = (ArrayList)live.clone();
			}
			
			return list;
		}
		
		public ArrayList<DatagramSocket> getClosedSockets() {
			ArrayList list;
			
			synchronized(LOCK) {
				list = (ArrayList)closed.clone();
			}
			
			return list;
		}
		
		private String getStats() {
			return("(live="+getLiveSocketCount()+" opened="+getOpenedSocketCount()+" closed="+getClosedSocketCount()+")");
		}
		
		@Override
		public void socketBound(DatagramSocketImpl sock) {
			synchronized(LOCK) {
				socksOpened++;
				// The contains check stops a wrapper that binds again from being listed twice,
				// though each bind still raises socksOpened.
				if(keepLive && !live.contains(sock))
					live.add(sock);
			}
			
			if(printAll)
				System.out.println("[JWDatagramSockets] DatagramSocket bound => "+sock+" "+getStats());
		}

		@Override
		public void socketClosed(DatagramSocketImpl sock) {
			// Sockets that never bound were never counted as opened.
			if(sock instanceof JWDatagramSockImpl && ((JWDatagramSockImpl)sock).bound_inet == null)
				return;
			
			synchronized(LOCK) {
				socksClosed++;
				// Removal is a no-op for a socket that bound before retention was turned on and so
				// was never listed.
				if(keepLive)
					live.remove(sock);
				if(keepClosed && !closed.contains(sock))
					closed.add(sock);
			}
		
			if(printAll)
				System.out.println("[JWDatagramSockets] DatagramSocket closed    => "+sock+" "+getStats());
		}
		
		/**
		 * For example, three binds and one close of a bound socket give 3 - 1 = 2, while a socket
		 * closed without binding changes neither count.
		 */
		public int getLiveSocketCount() {
			return socksOpened - socksClosed;
		}
		
		public int getOpenedSocketCount() {
			return socksOpened;
		}

		public int getClosedSocketCount() {
			return socksClosed;
		}
	}

	

	
	// TEST PROGRAM
	
	public static void main(String[] args) throws Exception {
		// Demo that installs the hook, turns on retention and logging, opens two URLs, and then
		// prints the counts and the sockets it kept.
		JWDatagramSockets socks = JWDatagramSockets.interceptSockets();
		
		socks.retainLiveSockets(true);
		socks.retainClosedSockets(true);
		socks.printAllSocketActivity(true);
		
		URL url = new URL("http://google.com");
		URLUtil.openStream(url);
		
		url = new URL("http://myhttp.info");
		URLUtil.openStream(url);
		
		// Waits half a second before reading the counts, so binds and closes that happen shortly
		// after the requests are included.
		Thread.sleep(500);
		
		System.out.println("[JWDatagramSockets] "+socks.getLiveSocketCount()+" live sockets");
		ArrayList<DatagramSocket> list = socks.getLiveSockets();
		// Each entry prints through the wrapper's toString as the platform impl followed by its
		// bound address and port.
		for(Object sock : list) {
			System.out.println("[JWDatagramSockets] Open: "+sock);
		}
		
		list = socks.getClosedSockets();
		for(Object sock : list) {
			System.out.println("[JWDatagramSockets] Closed: "+sock);
		}
	}
}
