/*
 * Sends and receives node packets over UDP, keeping one DatagramSocket per target node UID in the
 * socks map guarded by socks_LOCK. sendPacketTo finds or creates the socket for a target, frames
 * the payload with an optional forwarding header, a magic number and the sender UID, and sends it
 * to the endpoint's address. Each socket the transport binds itself is drained by a PacketReader
 * thread, which checks the magic number, registers a return endpoint the first time a sender
 * appears, and either hands the payload to the local node or resends it through a forwarding
 * transport. ensureAcceptingOn starts the same reading on a listening socket through an Accepter
 * thread, while swapTargetsWith and copyTransportData move sockets between targets when
 * connections are handed over.
 */
package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

import utils.progtools.Cache;
import utils.progtools.clock.TimingClock;
import utils.stream.StreamUtils;

public class UdpTransport implements Transport {

	public static boolean VERBOSE_PACKET_RATE = false;
	public static boolean VERBOSE_LIVENESS = false;
	public static boolean VERBOSE_EVERY_PACKET_SENT = false;
	public static boolean VERBOSE_UDP_PACKET_TIMING = false;
	public static boolean VERBOSE_EVERY_PACKET_RECEIVED = false;
	
	/**
	 * With FAIL_ON_NO_DATA set, sendPacketTo treats silence longer than FAIL_ON_NO_DATA_TIMEOUT
	 * milliseconds as a lost link; lastReceivedData is volatile because reader threads update it
	 * while senders poll it.
	 */
	private static boolean FAIL_ON_NO_DATA = false;
	private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;
	volatile long lastReceivedData = 0;

	@Override
	public String getHumanReadableTransportSpecificConnectionInfoFor(Node target)
	{
		// Addresses come from the fromAddresses cache, which PacketReader fills per sender UID
		// from normal packets, so a node not yet heard from is reported as loopback.
		InetAddress addr = fromAddresses.get(target.toString());
		if (addr==null) return "UDP::127.0.0.1";
		return "UDP::"+addr; 
	}
	
	
	Node mynode;
	long udpConnectTimeout;

	public UdpTransport(Node selfnode,long udpConnectTimeout)
	{
		mynode = selfnode;		
		this.udpConnectTimeout = udpConnectTimeout;
	}

	
	
	/**
	 * Debugging aid; if set <> 0 send ALL packets here whether those nodes are relevant or not. Break actual addressing.
	 */
	public static InetAddress HACK_SEND_TO_IP = null; 
	public static int HACK_SEND_TO_PORT = -1;
	
	
	/**
	 * nextWritePrint throttles the VERBOSE_LIVENESS output; falloff is a discard period in
	 * milliseconds that a successful send with no earlier failure puts back to falloffReset.
	 */
	long nextWritePrint = 0;
	int waitCount=0;
	final int falloffReset = 100;
	int falloff = falloffReset;
	
	static InetAddress oneLanIP;
	static final Object oneLanIP_LOCK = new Object();
	
	/**
	 * Walks every network interface and returns the first address with a 4-byte (IPv4) form,
	 * caching it in a static field under oneLanIP_LOCK so all transports share one lookup; throws
	 * IOException if no interface has an IPv4 address.
	 */
	private static InetAddress getOneLanIP() throws IOException
	{
		synchronized (oneLanIP_LOCK)
		{
			if (oneLanIP!=null) return oneLanIP;
			if (oneLanIP==null)
			{
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
					NetworkInterface ni = en.nextElement();
				
					for (Enumeration<InetAddress> ips = ni.getInetAddresses(); ips.hasMoreElements();)	
					{
						InetAddress addr = ips.nextElement();
						if (addr.getAddress().length==4)
						{
							// first IPv4 address
							return (oneLanIP = addr); 
						}
					}
				}
			}
		}
		throw new IOException("No LAN IPs found");
	}
	
	/**
	 * Binds the port on all local addresses and, if that port is already taken, tries again bound
	 * to the one LAN IPv4 address; port 0 asks the system for any free port. target is only used
	 * in the log line and may be null.
	 */
	private static DatagramSocket getDatagramSocket(Node target,int port) throws IOException 
	{
		DatagramSocket ds;
		try
		{
			ds = new DatagramSocket(port);
		}
		catch (BindException x)
		{
			ds = new DatagramSocket(port,getOneLanIP());
		}
		
		System.out.println("[UdpTransport] created UDP socket "+ds+" on "+ds.getLocalPort()+" to reach "+target);
		return ds;
	}
	
	/**
	 * While set, sends are counted as dropped and return early, and PacketReader threads discard
	 * every received packet after counting it.
	 */
	boolean dropAll = false;
	
	@Override
	public void dropAllPackets() {  dropAll = true; }
	@Override
	public void stopDroppingAllPackets() { dropAll = false; }
	
	@Override
	public void setMyNode(Node node,Endpoint ep) {
		mynode = node;
	}

	boolean importedFromOtherUDP = false;
	
	/**
	 * Acts only when the other transport is also UDP. With a proxied endpoint the two transports
	 * exchange the sockets held for their targets, mark the received socket as notouch, and both
	 * set importedFromOtherUDP so copyTransportData will not overwrite the swapped socket. Without
	 * a forwarding ID both flags are cleared and no socket moves. This transport's lock is taken
	 * before the other's.
	 */
	@Override
	public void swapTargetsWith(Node myTarget,Transport fromTransport, Endpoint fromEndpoint, Node fromTarget) {

		System.out.println("[UDPTransport] Swapping transport targets with "+fromTransport.getClass().getName());
		System.out.println("[UDPTransport] My target is "+myTarget);
		System.out.println("[UDPTransport] Other target is "+fromTarget);
		
		if (!(fromTransport instanceof UdpTransport))
		{
			// not from a UDP stream
		}
		else
		{
			// from a UDP stream
			UdpTransport udp = (UdpTransport)fromTransport;
			
			synchronized(socks_LOCK)
			{
				synchronized(udp.socks_LOCK)
				{
					UdpEndpoint ue = (UdpEndpoint)fromEndpoint;
				
					boolean directUDP = ue.hasForwardingID();
				
					if (directUDP)
					{
						// swap them
						DatagramSocket fromDS = udp.socks.get(fromTarget.getUID());
						DatagramSocket myDS = socks.get(myTarget.getUID());
					
						System.out.println("[UDPTransport] Imported DSocket from shell "+fromDS.getLocalPort());
						System.out.println("[UDPTransport] Pushed back DSocket into shell "+myDS.getLocalPort());
					
						udp.socks.put(fromTarget.getUID(), myDS);
						socks.put(myTarget.getUID(),fromDS);
						
						// when we have two new connections we don't delete the socket 
						// as it always belongs to the inbound
						notouch = fromDS;
						udp.notouch = myDS;
						
						importedFromOtherUDP = true;
						udp.importedFromOtherUDP = true;
					}
					else
					{
						// swapping socks will be wrong
						importedFromOtherUDP = false;
						udp.importedFromOtherUDP = false;
					}
				}
			}
		}
	}

	/**
	 * Per-second counters for VERBOSE_PACKET_RATE; lastRateSent holds the clock time after which
	 * the next report is printed and the counters restart.
	 */
	long lastRateSent=0;
	long lastPacketsSent=0;
	long lastDroppedSent=0;
		
	@Override
	public void sendPacketTo(Node target, Endpoint ep, byte[] data,boolean rarelyVerifyLiveness) throws Exception {
		sendPacketTo(mynode,target,ep,data,rarelyVerifyLiveness);
	}


	/**
	 * Steps in order: count the packet, return if dropping everything or if the endpoint's
	 * discardAllUntil time has not passed, get or create the socket for the target's UID,
	 * optionally resend reestablish packets, then build and send one datagram. The socket is
	 * looked up and created inside socks_LOCK so two concurrent sends to a new target cannot both
	 * create one.
	 */
	@Override
	public void sendPacketTo(Node sentFrom,Node target, Endpoint ep, byte[] data,boolean rarelyVerifyLiveness) throws Exception {
		
		if (VERBOSE_UDP_PACKET_TIMING)
		{
			System.out.println("[UdpTransport] Asked to send packet "+data.length);
		}
		
		if (dropAll) { lastDroppedSent++; }
		else { lastPacketsSent++; }

		if (VERBOSE_PACKET_RATE)
		{
			long T = TimingClock.currentTimeMillis();
			if (T>lastRateSent)
			{
				System.out.println("[UDPTransport] Packets Sent = "+lastPacketsSent+"/sec, Dropped = "+lastDroppedSent+"/sec");
				lastPacketsSent=0;
				lastDroppedSent=0;
				lastRateSent = T+ 1000;
			}
		}
		
		if (dropAll)
		{
			return;
		}
		
		UdpEndpoint et = (UdpEndpoint)ep;
		if (TimingClock.currentTimeMillis()<et.discardAllUntil)
			return;
		
		DatagramSocket sock = null;
		synchronized (socks_LOCK)
		{
			sock = socks.get(target.getUID());
			if (sock==null)
			{
				// A socket set on the endpoint is stored as-is and gets no PacketReader here, so
				// replies on it are only read if ensureAcceptingOn already started a reader for
				// it.
				if (et.useSock!=null)
				{
					sock = et.useSock;
					System.out.println("[UdpTransport] using existing dsocket on local port "+et.useSock.getLocalPort()+" expect ensureAcceptingOn has been called already");
					socks.put(target.getUID(), sock);
				}
				else
				{				
					if (et.lport!=-1) 
					{
						System.out.println("[UdpTransport] creating new dsocket on local port "+et.lport);						
						sock = getDatagramSocket(target,et.lport);
					}
					else
					{
						sock = getDatagramSocket(target,0);
					}
					socks.put(target.getUID(),sock);
				
					// A newly bound socket needs its own reader thread, otherwise replies sent
					// back to its local port would never be processed; storeIncoming is true so
					// unknown senders get registered.
					PacketReader pr =new PacketReader(sock,et,true);
					
					if (FAIL_ON_NO_DATA)
					{
						lastReceivedData = System.currentTimeMillis();
					}
					
					pr.start();
				}
			}
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		if (FAIL_ON_NO_DATA)
		{
			// Example: with a timeout of 5000 ms and no data for 6000 ms, a reestablish datagram
			// goes out every 250 ms until a reader thread updates lastReceivedData; if 60000 ms
			// pass without data an exception ends the send. After recovery four more copies are
			// sent 250 ms apart.
			if (TimingClock.currentTimeMillis() - lastReceivedData > FAIL_ON_NO_DATA_TIMEOUT)
			{
				// nothing heard for too long: resend reestablish
				out.reset();
				if (et.forwardingID!=0)
				{
					// forwarding header
					StreamUtils.writeInt(out,55430004);
					StreamUtils.writeShort(out,et.forwardingID);				
				}
	
				// reestablish magic number
				StreamUtils.writeInt(out, 1439389131);
				DatagramPacket dp = new DatagramPacket(out.toByteArray(),out.size());
				if (HACK_SEND_TO_IP!=null)
				{
					dp.setAddress(HACK_SEND_TO_IP);
					dp.setPort(HACK_SEND_TO_PORT);					
				}
				else
				{
					dp.setAddress(et.inetaddr);				
					dp.setPort(et.port);
				}
				
				while (TimingClock.currentTimeMillis() - lastReceivedData > FAIL_ON_NO_DATA_TIMEOUT)
				{
					sock.send(dp);					
					Thread.sleep(250);
					if (TimingClock.currentTimeMillis() - lastReceivedData > 60000)
					{
						// been sending for a minute not working; lets shout loudly for some help
						throw new Exception("Unable to reestablish");
					}
				}
				
				Thread.sleep(250);
				sock.send(dp);
				Thread.sleep(250);
				sock.send(dp);
				Thread.sleep(250);
				sock.send(dp);
				Thread.sleep(250);
				sock.send(dp);
				
				Thread.sleep(50);
			}
		}

		// The buffer may still hold reestablish bytes, so it is reset before framing the real
		// packet: optional forwarding header, magic number, sender UID, then the payload.
		out.reset();
		if (et.forwardingID!=0)
		{
			// forwarding header
			StreamUtils.writeInt(out,55430004);
			StreamUtils.writeShort(out,et.forwardingID);				
		}

		// normal data magic number
		StreamUtils.writeInt(out, 1313098827);			
		StreamUtils.writeBytes(out, sentFrom.getUIDasBytes() );
		StreamUtils.writeBytes(out, data );				
		
		DatagramPacket dp = new DatagramPacket(out.toByteArray(),out.size());
		// HACK_SEND_TO_IP replaces the endpoint's address and port for every packet while it is
		// non-null.
		if (HACK_SEND_TO_IP!=null)
		{
			dp.setAddress(HACK_SEND_TO_IP);
			dp.setPort(HACK_SEND_TO_PORT);					
		}
		else
		{
			dp.setAddress(et.inetaddr);				
			dp.setPort(et.port);
		}

		// Overhead is the datagram length minus the payload, i.e. the bytes the framing above
		// adds; only a warning is printed and the packet is still sent.
		if (dp.getLength()>512)
		{
			System.err.println("***WARNING Datagram Packet length is "+dp.getLength()+" overhead "+(dp.getLength()-data.length));
		}
		
		// The loop runs once per call: a successful send ends it, and a send that throws returns
		// from the method without rethrowing, so the packet is lost and the caller sees no error.
		boolean sent = false;
		boolean failed=false;
		while (!sent)
		{
			try
			{
				if (VERBOSE_UDP_PACKET_TIMING)
				{
					System.out.println("[UdpTransport] Sending through socket");
				}
				
				sock.send(dp);
				sent=true;
				if (VERBOSE_EVERY_PACKET_SENT || VERBOSE_UDP_PACKET_TIMING)
				{
					System.out.println("[UDP Transport] ^"+sock.getPort()+" @"+dp.getAddress()+":"+dp.getPort()+"  >>"+dp.getLength()+" (fid "+et.forwardingID+")");
				}
				if (VERBOSE_LIVENESS)
				{
					if (TimingClock.currentTimeMillis()>=nextWritePrint)
					{
						System.out.println("*** UDP packets going OUT from ^"+sock.getPort()+" to "+dp.getAddress()+":"+dp.getPort());					
						nextWritePrint = TimingClock.currentTimeMillis()+0;
					}
				}
				if (!failed) falloff = falloffReset;
			}
			catch (Exception x)
			{
				if (VERBOSE_EVERY_PACKET_SENT)
				{
					if (sock==null)
					{
						System.out.println("[UDP Transport] ^"+sock+" @"+dp.getAddress()+":"+dp.getPort()+"  >>"+dp.getLength()+" (fid "+et.forwardingID+") *** Failed to send: "+x);						
					}
					else
					{
						System.out.println("[UDP Transport] ^"+sock.getPort()+" @"+dp.getAddress()+":"+dp.getPort()+"  >>"+dp.getLength()+" (fid "+et.forwardingID+") *** Failed to send: "+x);						
					}
				}
				
				if (failed)
				{
					System.err.println(x+" (will discard for "+falloff+")");
					et.discardAllUntil = TimingClock.currentTimeMillis() + falloff;
					falloff*=2;
				}
				
				failed=true;
				
				return;
			}
		}  
		
		if (failed)
		{
			System.err.println("Able to send OK again...");
		}
		
	}
	
	
	
	/**
	 * Keyed by the endpoint's host:port text; a repeated call for the same endpoint replaces the
	 * entry and opens another socket unless the endpoint carries one.
	 */
	final HashMap<String,Accepter> accepters = new HashMap<String,Accepter>();
	
	@Override
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		UdpEndpoint e=(UdpEndpoint)ee;
		e.setIsServerEndpoint(true);
		Accepter accepter = new Accepter(e);
		accepters.put(e.toString(), accepter);
	}

	/**
	 * Opens its socket in the constructor, from the endpoint's own socket, its bindIp, or
	 * getDatagramSocket on the endpoint's port, then starts itself; run only starts a PacketReader
	 * on that socket. Bind failures surface as exceptions from ensureAcceptingOn.
	 */
	class Accepter extends Thread
	{
		UdpEndpoint e;
		DatagramSocket ssock;
		PacketReader pr;		
		public Accepter(UdpEndpoint e) throws Exception
		{
			this.e=e;
			setName("UdpTransport$Accepter");
			setDaemon(true);
			if (e.useSock!=null)
			{
				ssock = e.useSock;
			}
			else 
			{
				if (e.bindIp!=null)
				{
					ssock = new DatagramSocket(e.port,InetAddress.getByName(e.bindIp));	
				}
				else
				{
					ssock = UdpTransport.getDatagramSocket(null,e.port);
				}
			}
			
			start();
		}
		
		@Override
		public void run()
		{				
			pr = new PacketReader(ssock,e,true);
			
			if (FAIL_ON_NO_DATA)
			{
				lastReceivedData = TimingClock.currentTimeMillis();
			}
			
			pr.start();
		}
	}

	
	/**
	 * Filled by PacketReader with each sender's source address, keyed by sender UID, and read by
	 * getHumanReadableTransportSpecificConnectionInfoFor.
	 */
	final Cache<String,InetAddress> fromAddresses = new Cache<String,InetAddress>("UdpTransport",1000);
	/**
	 * Socket received in swapTargetsWith; cleanupAllConnections leaves it open.
	 */
	DatagramSocket notouch;
				
	/**
	 * When fwdTransport is non-null, each accepted normal payload is resent to fwdNode at
	 * fwdEndpoint instead of reaching the local node.
	 */
	Transport fwdTransport;
	Node fwdNode;
	Endpoint fwdEndpoint;
	
	class PacketReader extends Thread
	{
		final DatagramSocket sock;
		final UdpEndpoint e;
		final boolean storeIncoming;
		boolean die=false;
		/**
		 * havestored records senders already registered; lastsaw repeats the most recent one so a
		 * run of packets from the same sender skips the map lookup.
		 */
		final HashMap<String,String> havestored = new HashMap<String,String>();
		String lastsaw = "";

		public PacketReader(DatagramSocket sock,UdpEndpoint e,boolean storeIncoming)
		{
			setName("UdpTransport$PacketReader");
			this.sock = sock;
			this.e=e;
			this.storeIncoming=storeIncoming;
			setDaemon(true);
			super.setPriority(Thread.MAX_PRIORITY);
		}
		
		long lastRateReceived=0;
		long lastPacketsReceived=0;
		long lastDroppedReceived=0;

		@Override
		public void run()
		{
			long nextReadPrint = 0;
			
			try
			{
				// The buffer and the stream over it are reused for every packet; datagrams longer
				// than the buffer are truncated by receive.
				byte[] buf = new byte[NodeLink.DEFAULT_MAX_DATA_PER_WRITE*2];
				ByteArrayInputStream bin  = new ByteArrayInputStream(buf);
								
				while (!die)
				{
					DatagramPacket packet = new DatagramPacket(buf,buf.length);			
					sock.receive(packet);
					
					if (VERBOSE_EVERY_PACKET_RECEIVED)
					{
						System.out.println("[UDP Transport] ^"+sock.getPort()+" @"+packet.getAddress()+":"+packet.getPort()+"  <<"+packet.getLength());
					}
					
					if (dropAll) { lastDroppedReceived++; }
					else { lastPacketsReceived++; }
			
					if (VERBOSE_PACKET_RATE)
					{
						long T = TimingClock.currentTimeMillis();
						if (T>lastRateReceived)
						{
							System.out.println("[UDPTransport] Packets Received = "+lastPacketsReceived+"/sec, Dropped = "+lastDroppedReceived+"/sec");
							lastPacketsReceived=0;
							lastDroppedReceived=0;
							lastRateReceived = T+1000;
						}
					}
			
					if (dropAll)
						continue;
					
					String fromnode = null;
					try
					{				
						if (VERBOSE_LIVENESS)
						{
							if (TimingClock.currentTimeMillis()>=nextReadPrint)
							{
								System.out.println("*** UDP packets coming IN to ^"+sock.getPort()+" from "+packet.getSocketAddress());
								nextReadPrint = TimingClock.currentTimeMillis()+0;
							}
						}
				
						// No mark is ever set, so reset rewinds the stream to offset 0, the start
						// of the packet just received.
						bin.reset();  
						
						// A reestablish packet only refreshes the liveness time, an unknown value
						// goes to the endpoint's alternate handler or is logged and dropped, and
						// only the normal value continues to the UID and payload.
						int magic = StreamUtils.readInt(bin);
						
						if (magic==1439389131)
						{
							// reestablish packet: it got through, nothing else to read
							if (FAIL_ON_NO_DATA)
							{
								System.out.println("DELETEME REESTABLISH RECEIVED");
								lastReceivedData = TimingClock.currentTimeMillis();
							}
							continue;						
						}
						else if (magic!=1313098827)
						{
							UdpPacketHandler alt = e.getAlternateSocketHandler();
							if (alt!=null)
							{
								alt.incomingPacket(sock,packet);
								continue;
							}
							else
							{
								// can't recognise packet
								System.out.println("Unrecognised packet ("+magic+") with no alternate handler");
								continue;
							}
						}
						
						fromnode = StreamUtils.readNStringUTF8(bin,100000);
						fromAddresses.add(fromnode, packet.getAddress());
						
						byte[] dat = StreamUtils.readNBytes(bin,10000000);
		
						if (storeIncoming)
						{
							// First packet from a sender: a return endpoint is built from the
							// datagram's source address and port, inheriting this endpoint's
							// reused socket and forwarding ID, and registered with the local node;
							// the UID is mapped to this socket so sendPacketTo answers through the
							// socket the packet came in on.
							if ( (!lastsaw.equals(fromnode)) && (!havestored.containsKey(fromnode) ) )
							{
								if (FAIL_ON_NO_DATA)
								{
									lastReceivedData  = TimingClock.currentTimeMillis();
								}
				
								UdpEndpoint ue =  new UdpEndpoint(packet.getAddress(),packet.getPort());
								if (this.e.useSock!=null)
									ue.setExistingDatagramSocket(this.e.useSock);
								if (this.e.hasForwardingID())
									ue.setForwardingID(this.e.forwardingID);
								
								// first packet from this source: register its return address
								mynode.setRemoteNodeAddress(new Node(fromnode),ue,UdpTransport.this);
								
								synchronized(socks_LOCK)
								{
									socks.put(fromnode,sock);
								}	
								
								havestored.put(fromnode,fromnode);
								lastsaw = fromnode;
							}
						}
						
						if (FAIL_ON_NO_DATA)
						{
							lastReceivedData  = TimingClock.currentTimeMillis();							
						}
						
						// if forwarding is on, re-forward to the real source
						if (areForwarding())
						{
							fwdTransport.sendPacketTo(fwdNode,fwdEndpoint,dat,false);
						}
						else
						{
							mynode.processPacket(dat,fromnode);
						}
					} catch (Exception e)
					{
						// A malformed packet is logged and skipped; the loop keeps reading.
						System.out.println("ERROR interpreting packet length "+packet.getLength()+" from "+fromnode);
						e.printStackTrace();				
					}
				}
			} catch (Exception e)
			{
			}
			
			// Any exception from receive, such as from a closed socket, ends the loop silently,
			// and the reader then closes its socket.
			try
			{
				sock.close(); //somebody needs to do it
			} catch (Exception e2) { 
			}
		}
	}
	
	
	/**
	 * Closes every socket in socks except notouch, under socks_LOCK; the map keeps its entries,
	 * and a socket shared by several UIDs is closed once per entry.
	 */
	@Override
	public void cleanupAllConnections() {
		synchronized(socks_LOCK)
		{
			try
			{
				Object[] all = socks.values().toArray();
				
				System.out.println("[UDPTransport] cleaning up "+all.length+" sockets");
				
				for (Object o : all)
				{
					try
					{						
						if (o!=notouch)
						{
							System.out.println("[UDPTransport] closing "+o);						
							((DatagramSocket)o).close();
						}
						else
							System.out.println("[UDPTransport] Leaving "+o);
					} catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	public boolean areForwarding() {
		return fwdTransport!=null;
	}

	final Object socks_LOCK = new Object();
	final HashMap<String,DatagramSocket> socks = new HashMap<String,DatagramSocket>();	
	
	
	/**
	 * For a proxied endpoint the new target shares the current target's socket, unless
	 * swapTargetsWith already placed an imported socket; direct endpoints keep separate sockets.
	 */
	@Override
	public void copyTransportData(Node currentTarget, Node newTarget,
			Endpoint myEndpoint) {

		UdpEndpoint ue = (UdpEndpoint)myEndpoint;
				
		if (ue.hasForwardingID())
		{		
			if (!importedFromOtherUDP) 
			{	
				System.out.println("[UDPTransport] Proxied UDP - copying DSocket from current target "+currentTarget+" to new target "+newTarget);
				synchronized(socks_LOCK)
				{
					DatagramSocket myDS = socks.get(currentTarget.getUID());
					socks.put(newTarget.getUID(), myDS);
				}
			}
			else
			{
				System.out.println("[UDPTransport] Proxied UDP but socket already imported from other UDP transport");
			}
		}
		else
			System.out.println("[UDPTransport] Direct UDP - not copying DSocket from current target "+currentTarget+" to new target "+newTarget);

	}
	@Override
	public boolean isProxiedConnection(Endpoint ep) {
		return ((UdpEndpoint)ep).hasForwardingID();
	}

	/**
	 * UDP gives no delivery guarantee and this transport adds no retransmission.
	 */
	@Override
	public boolean isReliable() {
		return false;
	}
	
}
