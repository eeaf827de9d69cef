/*
 * Carries node packets over long-lived HTTP POST requests in both directions, acting as both
 * client and server. On the client side, sendPacketTo queues framed packets in one shared outgoing
 * buffer. Once per endpoint it also starts a pusher thread, which streams that buffer as a single
 * large request body, and a puller thread, which reads sender-and-packet records from a response
 * stream. On the server side, processHttpRequest reads a header naming the from node, the fetch
 * node and the direction. A pusher's packets are read and then processed or forwarded, while a
 * puller's connection becomes the output for a per-node buffer that sendPacketTo fills when
 * sending on the server endpoint. The buffers map, the pollers map, lastData and the dead flag are
 * shared across these threads, and die closes every buffer and stops the request loops.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.TraceableSocket;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.BlockingObjectHandler;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.CommunicationSource;
import com.syrorio.nodelink.utils.SocketCloseListenerHandler;
import com.syrorio.nodelink.utils.SocketRestrictor;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import utils.progtools.Cache;
import utils.progtools.SocketCloseTimeoutMap;
import utils.progtools.clock.TimingClock;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.threads.ThreadUtils;
import utils.stream.ByteArrayUtils;
import utils.stream.StreamUtils;

public class FullDuplexHttpTransport implements Transport, HttpRequestProcessor {

	/**
	 * Gates most diagnostic printing; several server-side messages print regardless of it.
	 */
	public static boolean VERBOSE_OPS = true;
	
	//	Randomised stream length of 845 to 889 million bytes.
	static final int STREAM_LEN_NORMAL = (845 + (int)(Math.random()*45)) * 1000000;
	/**
	 * Used as the declared length of every pusher request body and reported by
	 * getStreamContentLength; it is fixed once per class load, and the largest product stays below
	 * Integer.MAX_VALUE, so it cannot overflow.
	 */
	static final int STREAM_LEN = STREAM_LEN_NORMAL;
	
	/**
	 * Key in the buffers map for the client's single outgoing queue, shared by every packet sent
	 * on any non-server endpoint.
	 */
	final String CLIENT_PUSHING = "clientout";
	/**
	 * Key under which the client puller obtains a buffer through getBufferFromServer.
	 */
	final String CLIENT_PULLING = "clientin";

	/**
	 * Time of the last packet a client puller received, also reset when each Poller starts; it is
	 * volatile because both poller threads read and write it.
	 */
	volatile long lastData;
	
	/**
	 * Once set, no new pollers are created, running pollers return on their next loop, and
	 * makeHttpRequest throws with deadReason; nothing here clears it again.
	 */
	boolean dead = false;
	String deadReason = "";
	/**
	 * Marks the transport dead and closes every buffer with an IOException that carries the
	 * reason.
	 */
	private void die(String reason){
		dead = true;
		deadReason = reason;
		closeAllBuffers(deadReason);
	}
	
	//	The main server.
	HttpEndpoint server;
	/**
	 * Local node: it processes received packets, records remote node addresses, and is the default
	 * sender when none is given.
	 */
	Node mynode;
	/**
	 * Optional second node set by addFetchTarget; when present, its UID replaces the from node as
	 * the fetch node in every header and pushed frame, so the server joins both nodes' buffers.
	 */
	Node alsoFetch;
	
	//	Our connections to the server.
	final Object pollers_LOCK = new Object();
	/**
	 * One two-element array per endpoint string, with index 0 the pusher and index 1 the puller;
	 * guarded by pollers_LOCK.
	 */
	final HashMap<String,Poller[]> pollers = new HashMap<String, Poller[]>();
	
	//	Packet buffers, keyed by node or by direction.
	final Object buffers_LOCK = new Object();
	/**
	 * Maps either a direction key or a node string to a queue; after equaliseBuffer, two node keys
	 * can map to the same queue object. All access goes through buffers_LOCK.
	 */
	final HashMap<String,BlockingObjectInputStream> buffers = new HashMap<String, BlockingObjectInputStream>();
	
	/**
	 * Shared by all instances; the server pusher loop hands each socket to it with a 300000 ms
	 * limit before every read.
	 */
	static final SocketCloseTimeoutMap closemap = new SocketCloseTimeoutMap("FDHTTP", SocketCloseListenerHandler.INSTANCE);
	
	
	public FullDuplexHttpTransport(Node n){
		mynode = n;
	}
	
	
	/**
	 * Builds a fresh server endpoint and registers this object to handle requests on ee's URL.
	 * sendPacketTo tests ep==server by reference, so only this exact object, which
	 * processHttpRequest records for each connecting node, selects the server path; calling this
	 * again replaces it.
	 */
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		HttpEndpoint e = (HttpEndpoint)ee;
		server = new HttpEndpoint(new URL("http://SERVER/"));
		e.factory.redirectUrlRequests(e.getURL(), this);	//	We're a receiver for requests on this endpoint.
	}
	
	
	//	Block until the buffer has room, giving up after 5 minutes.
	void waitForBufferSpace(BlockingObjectInputStream buffer) throws IOException {
		long tquit = TimingClock.currentTimeMillis()+300000L;
		// Room means a size of 5 or less, checked every 30 ms; the check and the caller's later
		// add are separate steps, so concurrent senders can push the size past 6.
		while (buffer.size()>5) {
			ThreadUtils.safeSleep(30);
			if (TimingClock.currentTimeMillis()>tquit){
				// The IOException propagates out of sendPacketTo, and the packet is not queued.
				throw new IOException("FullDuplexHttpTransport timed out waiting for space");
			}
		}
		
	}
	

	/**
	 * Sends with the local node as the sender.
	 */
	public void sendPacketTo(Node target, Endpoint ep, byte[] d, boolean rarelyVerifyLiveness)	throws Exception	{
		sendPacketTo(this.mynode, target, ep, d, rarelyVerifyLiveness);
	};
	
	
	
	/**
	 * On the server endpoint, queues the packet for the puller connected for target. On any other
	 * endpoint, appends a frame to the shared outgoing queue and makes sure that endpoint has its
	 * pusher and puller threads; the actual sending is done later by a Poller.
	 */
	public void sendPacketTo(Node sentFrom,Node target, Endpoint ep, byte[] d, boolean rarelyVerifyLiveness)	throws Exception	{

		// While dropping, packets are discarded before any queueing or poller start-up.
		if (dropAll) return;
		
		//	If this is a SERVER endpoint we're sending on, then we'll write to the pullers for that node
		if (ep==server){
			
			//	Get the buffer that pullers for this node drain, creating it if need be.
			BlockingObjectInputStream<DestinedPacket> buffer = getBufferToClient(target, true);	//	will return a buffer or null
			
			// canCreate is true, so a buffer exists even before the target's puller connects, and
			// packets can wait there.
			if (buffer!=null) {
				// With no puller draining the buffer, six packets fill it, and the seventh send
				// waits up to five minutes and then fails.
				waitForBufferSpace(buffer);
				// The sender travels with the data so the puller's handler can write its UID ahead
				// of the packet.
				buffer.add(new DestinedPacket(sentFrom,d));
			}
			else System.out.println("UNEXPECTED ERROR server making HTTP request? "+d.length);
			
		} else {
			
			//	Get a buffer for pushing packets out; create if need be
			BlockingObjectInputStream<byte[]> buffer = getBufferToServer(CLIENT_PUSHING, true);
			
			//	Length-prefixed copy of the data; unused below.
			byte[] packet = new byte[4+d.length];
			ByteArrayUtils.writeInt(packet, 0, d.length);
			System.arraycopy(d, 0, packet, 4, d.length);

			//	Write from node, fetch node, packet
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Frame layout is from UID, fetch UID, then data, each written by writeBytes; the
			// server pusher loop reads them back as string, string, int length and bytes.
			StreamUtils.writeBytes(bout, sentFrom.getUIDasBytes());
			
			
			//	Fetch node: the node we also fetch for, if any
			if(alsoFetch == null) StreamUtils.writeBytes(bout, sentFrom.getUIDasBytes());
			else StreamUtils.writeBytes(bout, alsoFetch.getUIDasBytes());

			StreamUtils.writeBytes(bout, d);
			
			//	Queue for the pusher once there is room.
			 waitForBufferSpace(buffer);
			 // Queued frames leave only through the pusher's request body.
			 buffer.add(bout.toByteArray());


			HttpEndpoint e = (HttpEndpoint)ep;
			
			//	Poller initialisation
			synchronized(pollers_LOCK) {
				//	If it's not initialised we need to get some pollers going!
				Poller[] poller = pollers.get(e.toString());
				// Started once per endpoint string while not dead, and only the first target seen
				// for that endpoint is passed on; holding pollers_LOCK stops two senders from both
				// starting threads.
				if (poller==null && !dead){
					poller = new Poller[2];
					for (int i=0; i<1; i++){
						poller[i] = new Poller(e, target, true);
						poller[i].start();
					}
					pollers.put(e.toString(), poller);


					for (int i=1; i<2; i++){
						poller[i] = new Poller(e, target, false);
						poller[i].start();
					}
					pollers.put(e.toString(), poller);
				}
			}
		}
	}
	
	
	//	Run one HTTP request as a pusher or puller until it ends.
	private void makeHttpRequest(Node sentFrom, HttpEndpoint e, BlockingObjectInputStream buffer,Node target,boolean puller) throws Exception {
		
		// A dead transport refuses new requests, and the poller counts the refusal as a failure.
		if (dead) throw new IOException(deadReason);
		// 180000 ms is three minutes without a received packet; this kills the whole transport,
		// not just this request.
		if (TimingClock.currentTimeMillis()-lastData>180000L){
			if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] Quit due to no incoming data for extended period");
			die("[FDHTTP "+e+"] Quit due to no incoming data for extended period");
			throw new IOException(deadReason);
		}
		
		String name = "Puller";
		if (!puller) name = "Pusher";
		
		//	Put the right from-node into the thing, depending on the state we exist in.
		if (sentFrom==null) {
			// Pollers pass null, so the from node becomes the last explicit sender seen here, or
			// else the local node.
			if (lastSentFrom!=null) {
				sentFrom = lastSentFrom;
			} else {
				sentFrom = mynode;	
			}
		} else {
			lastSentFrom = sentFrom;
		}

		//	A request that ends with no data having come in since it began failed or was dropped: it is rethrown so the poller counts it and backs off.
		long started = TimingClock.currentTimeMillis();
		HttpRequestPoster poster = e.cfactory.newClient();
		// Published so cleanupAllConnections can close an in-flight request from another thread.
		if (Thread.currentThread() instanceof Poller) ((Poller)Thread.currentThread()).current = poster;
		try {
			//	header: from node, fetch node, bool isPuller. 
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Header read by processHttpRequest: from UID, fetch UID (the from UID again when
			// there is no fetch target), then the direction flag.
			StreamUtils.writeBytes(bout, sentFrom.getUIDasBytes());
			if(alsoFetch == null){
				StreamUtils.writeBytes(bout, sentFrom.getUIDasBytes());
			} else {
				StreamUtils.writeBytes(bout, alsoFetch.getUIDasBytes());
			}
			StreamUtils.writeBoolean(bout, puller);

			if (puller){

				// Content length 0 and no body source mean the header is the whole request, and
				// the response is then read as an open-ended stream of records.
				BufferedInputStream bbin = new BufferedInputStream(poster.doPost(e.getURL(), bout.toByteArray(), 0, null));
				bout = null;
				if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+name+" got inputstream to pull from");
				
				try {
					
					while (true){
						// Each record is a sender string limited to 10000 bytes, followed by a
						// packet limited to 10,000,000 bytes.
						String str = StreamUtils.readNStringUTF8(bbin, 10000);
						// Records that this sender is reachable through endpoint e.
						mynode.setRemoteNodeAddress(new Node(str),e,this);
						byte[] packet = StreamUtils.readNBytes(bbin, 10000000);
						// A zero-length packet marks the end of the stream and ends the loop by
						// exception.
						if (packet.length==0) throw new IOException("[FDHTTP "+e+"] "+name+" HTTP connection ended");
						
						// Fresh data keeps the 180 s watchdog quiet and makes a later failure of
						// this request non-fatal to the poller.
						lastData = TimingClock.currentTimeMillis();

						if (!dropAll) {
							// While forwarding, the packet goes to fwdNode over fwdTransport
							// instead of to the local node.
							if (areForwarding()){
								fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, packet, false);
							} else {
								mynode.processPacket(packet, str);
							}
						}
					}
				} finally {
					// The poster is closed here and again in the outer finally; failures of either
					// close are ignored.
					try { bbin.close(); } catch (Throwable x){}
					try { poster.close(); } catch (Throwable x){}
				}
			} else {
				// Pusher: the header is followed by whatever the poster takes from the shared
				// outgoing queue, under a declared length of STREAM_LEN.
				poster.doPost(e.getURL(), bout.toByteArray(), STREAM_LEN, getBufferToServer(CLIENT_PUSHING,true));
			}

			
		} catch (IOException x){
			if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+name+" request terminated - " + x);
			// Example: started at 1000 with lastData still 900 gives a rethrow; lastData of 1500
			// means data arrived, so the request ends quietly and the poller resets its error
			// count.
			if (lastData<=started) throw x;
		} catch (Throwable x){
			if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+name+" request terminated - " + x);
			if (VERBOSE_OPS) x.printStackTrace();
			if (lastData<=started) throw x;
		} finally {
			try { poster.close(); } catch (Throwable x){
				if (VERBOSE_OPS) x.printStackTrace();
			}
		}
	}
	
	/**
	 * Shared by all instances; entries are looked up with a 300000 ms age limit.
	 */
	static final TimeoutMap<String,CommunicationSource> commSources = new TimeoutMap<String, CommunicationSource>("FDHTTP-CommSources");
	private void setSocketCommSource(Socket sock, String nodeUID){
		// Preset comms sock IP using last 5m logged in addr. 	
		CommunicationSource commSource = commSources.get(nodeUID,300000L);
		if (commSource!=null) CommunicationSource.setCommSourceFor(sock,commSource);
	}

	
	/**
	 * Last seen client address per from-node string, holding up to 1000 entries, used only for the
	 * connection-info text.
	 */
	final Cache<String,InetAddress> fromAddresses = new Cache<String, InetAddress>("HttpTransport",1000);
	
	@Override
	public int getStreamContentLength() {
		return STREAM_LEN;
	}

	@Override
	public boolean isStreamProcessor() {
		return true;
	}
	
	@Override
	public byte[] processHttpRequest(byte[] incoming, boolean isSslConnection, InetAddress fromAddr) throws Exception {
		// Only the stream form of processHttpRequest is supported; isStreamProcessor returning
		// true selects it.
		throw new Exception("Unsupported HTTP processing method");
	}
	
	/*	Serve an incoming HTTP request, either from a remote puller or from a remote pusher.
	 */
	@Override
	public void processHttpRequest(final Socket sock, InputStream in, final OutputStream out, boolean isSslConnection, final InetAddress fromAddr) throws Exception {
		
		System.out.println("[FDHTTP "+fromAddr+"] Processing new HTTP request... (ssl:"+isSslConnection+")");
		if (SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS && !isSslConnection) throw new Exception("Refusing non-SSL session connections");

		//	Get the from/fetch node from incoming.
		String fromnode = StreamUtils.readNStringUTF8(in, 100000);
		String fetchnode = StreamUtils.readNStringUTF8(in, 10000);
		
		setSocketCommSource(sock, fromnode);
		setSocketCommSource(sock, fetchnode);
		fromAddresses.add(fromnode, fromAddr);
		// Ties the remote node to the server endpoint object, which is what later routes
		// sendPacketTo to the server branch for that node.
		mynode.setRemoteNodeAddress(new Node(fromnode), server, this);
		
		
		boolean puller = StreamUtils.readBoolean(in);	//	Otherwise we got a pusher - read the packets coming in & shove them in
		
		if (puller) {
			
			System.out.println("[FDHTTP "+fromAddr+"] Server got connection to puller for "+fromnode+" / "+fetchnode);
			
			//	Name the socket for tracing
			if (sock instanceof TraceableSocket) ((TraceableSocket)sock).setHumanReadableName("FDHTTP Puller "+fromAddr);
	
			// Joining the from and fetch keys sends packets for either node down this one puller
			// connection; for example, from A fetching for B maps both "A" and "B" to one queue.
			equaliseBuffer(fromnode, fetchnode, true);
			
			//	This is a puller, then :D We get the buffer we use, and hook up to push packets out to it :-)
			BlockingObjectInputStream<DestinedPacket> buffer = getBufferToClient(fromnode,true);
			// The current request thread becomes the queue's owner before the handler is attached.
			buffer.setOwner(Thread.currentThread());
			System.out.println("[FDHTTP "+fromAddr+"] Puller for "+fromnode+" set up OK");

			try {
				final String packetsNode = fromnode, packetsFetch = fetchnode;
				final InputStream packetsIn = in;
				final OutputStream packetsOut = out;
				
				// Create a blocking object handler that gets each packet and writes it to the output stream
				buffer.setBlockingObjectHandler(new BlockingObjectHandler<DestinedPacket>(){
					// Only the first packet on a connection is logged in detail.
					boolean first = true;
					// Set on the first write failure; after that, packets reaching this handler
					// are dropped without error.
					boolean closed = false;
					public void processBlockingObject(DestinedPacket dp) {
						// Stop once the connection has failed
						if(closed) return;
						
						if(first) System.out.println("[FDHTTP "+fromAddr+"] SEND server dumping packet into stream "+dp.getData().length);
						
						// Start trying to send packet
						if(first) System.out.println("[FDHTTP "+fromAddr+"] writing packet "+dp.getData().length+" from "+dp.getNode()+" to "+packetsNode+"/"+packetsFetch);
						try {
							FullDuplexHttpTransport.this.setSocketCommSource(sock,dp.getNode().getUID());
							// Record format read by the client puller: sender UID, then packet.
							StreamUtils.writeBytes(packetsOut, dp.getNode().getUIDasBytes());	//	from-node
							StreamUtils.writeBytes(packetsOut, dp.getData());	//	packet
							// Flushed per packet so the client receives each one as soon as it is
							// written.
							packetsOut.flush();
						} catch (IOException x){
							try { packetsIn.close(); } catch (Exception e){}
							try { packetsOut.close(); } catch (Exception e){}
							System.out.println("[FDHTTP "+fromAddr+"] HTTP connection ended - "+x);
							closed = true;
						}
						if(first) System.out.println("[FDHTTP "+fromAddr+"] Packet sent to "+packetsNode);
						first = false;
					} // End of ProcessBlockingObject
				});

			}catch (Exception x){				
				// Attaching the handler failed, so both streams are closed and the request fails
				// with a short message.
				try { in.close(); } catch (Exception e){}
				try { out.close(); } catch (Exception e){}
				System.out.println("[FDHTTP "+fromAddr+"] HTTP connection ended - "+x);
				throw new Exception("[FDHTTP "+fromAddr+"] HTTP connection ended");
			}

		} else {
			 // This is a pusher, read packets coming in and hand them to mynode.processPacket() or forward them
			
			
			System.out.println("[FDHTTP "+fromAddr+"] Server got connection to pusher for "+fromnode);
			
			//	Name the socket for tracing
			if (sock instanceof TraceableSocket) ((TraceableSocket)sock).setHumanReadableName("FDHTTP Pusher "+fromAddr);
			
			// Loops until a read fails, a length is out of range, or an empty packet arrives; that
			// IOException is swallowed, so the request ends without error.
			try {
				boolean first = false;
				while (true){

					closemap.closeSocketIfNoUpdate(sock, 300000);
					
					// Every frame repeats its from and fetch nodes, so addresses and sources are
					// refreshed per packet.
					fromnode = StreamUtils.readNStringUTF8(in, 100000);
					fetchnode = StreamUtils.readNStringUTF8(in, 10000);
					
					setSocketCommSource(sock, fromnode);
					setSocketCommSource(sock, fetchnode);
					
					fromAddresses.add(fromnode, fromAddr);
					mynode.setRemoteNodeAddress(new Node(fromnode), server, this);
					
					int size = StreamUtils.readInt(in);
					if(first) System.out.println("[FDHTTP "+fromAddr+"] RECEIVE server got len "+size);
					// For example, a length of 10,000,001 or -1 ends the connection before any
					// bytes are read.
					if (size < 0 || size > 10000000) {
						throw new IOException("[FDHTTP "+fromAddr+"] Invalid packet length "+size);
					}
					byte[] packet = StreamUtils.readBytes(in, size);
					if(first) System.out.println("[FDHTTP "+fromAddr+"] RECEIVE server got "+packet);
					
					// A zero length marks the end of the pusher stream.
					if (packet.length==0) {
						if(first) System.out.println("[FDHTTP "+fromAddr+"] Packet empty, HTTP connection ended");
						throw new IOException("[FDHTTP "+fromAddr+"] HTTP connection ended");
					}
					
					// Same drop and forwarding rules as the client puller.
					if (!dropAll) {
						if (areForwarding()){
							if(first) System.out.println("[FDHTTP "+fromAddr+"] forwarding packet "+packet.length+" from "+fromnode);
							fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, packet, false);
						} else {
							if(first) System.out.println("[FDHTTP "+fromAddr+"] processing packet "+packet.length+" from "+fromnode);
							mynode.processPacket(packet, fromnode);
						}
					}
					if(first) System.out.println("[FDHTTP "+fromAddr+"] Packet read from "+fromnode);
					first = false;
				}



			} catch (IOException x){
				
			}
		}
	}
	
	

	/**
	 * Closes but does not remove buffers; a queue held under two keys is closed twice, and errors
	 * are ignored so every key is visited.
	 */
	private void closeAllBuffers(String reason){
		synchronized(buffers_LOCK){
			for (String key : buffers.keySet().toArray(new String[0])){
				BlockingObjectInputStream bin = buffers.get(key);
				try {
					bin.setClosed(new IOException("FDHTTP shut down "+ reason));
				} catch (Exception e){}
			}
		}
	}
	
	/**
	 * Runs on every buffer lookup, inside buffers_LOCK.
	 */
	public void clearOldBuffers(){
		//	Close and drop buffers unused for over 5 minutes.
		synchronized (buffers_LOCK){
			// Iterates over a copy of the keys so entries can be removed during the loop.
			for (String key : buffers.keySet().toArray(new String[0])){
				BlockingObjectInputStream bin = buffers.get(key);
				// Idle means unused for over 300000 ms by the queue's own last-use time; a queue
				// held under two keys is closed and removed once per key.
				if (TimingClock.currentTimeMillis()-bin.getLastUsedSC()>300000L){
					long age = TimingClock.currentTimeMillis()-bin.getLastUsedSC();
					bin.setClosed(new IOException("FullDuplexHttpStream ("+key+") shut down >"+5+"m ("+age+"ms)"));
					buffers.remove(key);
				}
			}
		}
	}

	/**
	 * Returns the queue for a direction key, creating it when allowed; it returns null only when
	 * the queue is absent and canCreate is false.
	 */
	private BlockingObjectInputStream getBufferToServer(String end, boolean canCreate){
		synchronized(buffers_LOCK){
			clearOldBuffers();
			BlockingObjectInputStream buffer = buffers.get(end);
			if (buffer==null && canCreate) {
				buffer = new BlockingObjectInputStream<byte[]>();
				buffers.put(end,buffer);
			}
			return buffer;
		}
	}
	
	/**
	 * Client-side pulling lookup, using the same node-keyed rules as getBufferToClient.
	 */
	private BlockingObjectInputStream getBufferFromServer(String end, boolean canCreate){
		return getBufferToClient(end,canCreate);
	}

	/**
	 * Keys by node.toString(), while server code keys by the strings read off the wire.
	 */
	private BlockingObjectInputStream getBufferToClient(Node node, boolean canCreate){
		return getBufferToClient(node.toString(),canCreate);
	}
	
	/**
	 * Same as getBufferToServer but for DestinedPacket queues, logging whenever it creates one
	 * outside equaliseBuffer.
	 */
	private BlockingObjectInputStream getBufferToClient(String node, boolean canCreate){
		synchronized(buffers_LOCK){
			clearOldBuffers();
			BlockingObjectInputStream buffer = buffers.get(node);
			if (buffer==null && canCreate) {
				if (VERBOSE_OPS) System.out.println("[HttpTransport] ***WARNING Creating buffer on get for "+node+" without equalising");
				buffer = new BlockingObjectInputStream<DestinedPacket>();
				buffers.put(node,buffer);
			}
			return buffer;
		}
	}
	
	
	
	//	Make both node keys share a single buffer, creating it if allowed.
	private void equaliseBuffer(String node, String node2, boolean canCreate){
		// Reuses the queue under node first, then the one under node2; Java monitors are
		// re-entrant, so the nested getBufferToClient call can take buffers_LOCK again.
		synchronized (buffers_LOCK){
			BlockingObjectInputStream bin = buffers.get(node);
			if (bin==null) bin = buffers.get(node2);
			if (bin==null && canCreate){
				if (VERBOSE_OPS) System.out.println("[HttpTransport] Creating buffer for "+node+" / "+node2);
				bin = getBufferToClient(node, canCreate); // Create a buffer to client. The following lines make another reference to the same buffer
			}if (bin != null){
				if (VERBOSE_OPS) System.out.println("[HttpTransport] Equalising buffers for "+node+" / "+node2);
				// After these puts, both keys return the same object, so later sends to either
				// node land in it.
				buffers.put(node,bin);
				buffers.put(node2,bin);
			}
		}
	}
	
	/**
	 * Client thread that keeps one HTTP request of its kind open and reconnects with backoff until
	 * the transport dies, the restrictor says quit, or failures pile up.
	 */
	class Poller extends Thread {
		final HttpEndpoint e;
		final Node target,orig;
		byte[] empty = new byte[0];
		final boolean pusher;
		final String type;
		volatile HttpRequestPoster current;
		public Poller(HttpEndpoint e, Node target, boolean pusher) {
			type = pusher?"Pusher":"Puller";
			setName("HttpTransport_"+type+"_"+e+" (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
			this.e = e;
			this.target = target;
			this.orig
			= target;
			this.pusher = pusher;
			// A daemon thread, so these threads never keep the JVM alive on their own.
			setPriority(Thread.MAX_PRIORITY);
			setDaemon(true);
			if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+type+" created for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
		}

		public void run() {
			int errors = 0;
			String name = "Puller";
			if (pusher) name = "Pusher";
			
			SocketRestrictor sres = new SocketRestrictor();
			// Resets the watchdog so a new poller does not inherit an old gap.
			lastData = TimingClock.currentTimeMillis();
			
			// Incremented before each attempt, so the first attempt is request 2.
			int REQ = 1;
			long initialConnectTimeout = TimingClock.currentTimeMillis()+60000L;
			
			try {
				
				while (true){

					if (dead) {
						return;
					}
					
					try {
						
						REQ++;
						// STREAM_LEN is at least 845,000,000, so the restrictor's answer alone
						// decides whether to quit.
						if (STREAM_LEN!=20000000 && sres.requestCreateOrQuit("FDHTTP "+e)) {
							System.out.println("[FDHTTP "+e+"] "+name+" quit for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
							return;
						}
						
						if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+name+" attempting request "+REQ+" ("+((TimingClock.currentTimeMillis()-lastData)/1000)+"s since data)");
						if (pusher){
							FullDuplexHttpTransport.this.makeHttpRequest(null, e, null, target, false);
						} else {
							FullDuplexHttpTransport.this.makeHttpRequest(null, e, getBufferFromServer(CLIENT_PULLING,true), target, true);
						}
						// A request that ended normally, or after data arrived, resets the
						// backoff.
						errors = 0;
						
					} catch (Throwable t){
						if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] Break ("+t+") will reconnect");
						// Ten failures in a row are tolerated; the eleventh leaves the loop, and
						// the thread ends without calling die.
						if (errors < 10){
							errors++;
						} else {
							if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+name+" quit established connection for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
							break;
						}
						
						// Backoff grows linearly: 1 s after the first failure, up to 10 s after
						// the tenth.
						try { ThreadUtils.safeSleep(errors*1000); }catch (Exception e){}
					}

					//	Give up if requests keep ending during the first minute.
					if (TimingClock.currentTimeMillis()<initialConnectTimeout && REQ>3){
						// Example: attempts numbered 2, 3 and 4 all ending inside the first 60 s
						// leave REQ at 4, which kills the transport.
						if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] "+name+" quit initial connect for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
						die("FDHTTP "+e+" quit initial connect for "+target);
						return;
					}
				}

			} catch (Throwable t){
				// Any throwable escaping the loop also kills the transport.
				System.out.println("[FDHTTP "+e+"] [HttpTransport] Died due to "+name+" quits");	
				die("FDHTTP "+e+" "+name+" died unexpectedly - "+t);
			}

		}
	}
	
	
	public Object getLockObject() {
		return null;
	}
	
	/**
	 * Marks the transport dead first, so loops exit and no new pollers start. It then interrupts
	 * every poller, closes each one's in-flight request to break blocking I/O, and joins them all
	 * while holding pollers_LOCK, which stalls sendPacketTo's poller setup meanwhile.
	 */
	public void cleanupAllConnections() throws Exception {
		System.out.println("[FDHTTP] Cleaning up all connections");
		die("FDHTTP asked to clean up all connections (NL shutdown)");
		synchronized(pollers_LOCK) {
			System.out.println("[FDHTTP] Trying to shut down threads");
			Object[] arrays = pollers.values().toArray();
			for (int i=0; i<arrays.length; i++){
				Poller[] tmp = (Poller[])arrays[i];
				for (Poller poller : tmp) {System.out.println("[FDHTTP] Interrupting"+" "+poller);poller.interrupt();
					HttpRequestPoster p = poller.current;
					if (p!=null) try { p.close(); } catch (Throwable x){}
				}
				for (Poller poller : tmp) {poller.join();}
				System.out.println("[FDHTTP] Joined "+(1+i)+" of "+arrays.length);
			}
		}
	}

	public void setMyNode(Node node,Endpoint e) {
		if (VERBOSE_OPS) System.out.println("[FDHTTP "+e+"] My Node set to "+mynode+" from "+node);
		mynode = node;
	}
	
	/**
	 * Only one extra node is kept, and a later call replaces it.
	 */
	public void addFetchTarget(Node node){
		if (VERBOSE_OPS) System.out.println("[FDHTTP] Also fetching packets for node "+node);
		this.alsoFetch = node;
	}
	
	/**
	 * Read without a lock by senders and by both receive paths.
	 */
	boolean dropAll = false;
	/**
	 * Forwarding is on whenever fwdTransport is non-null; fwdNode and fwdEndpoint then name the
	 * destination.
	 */
	Transport fwdTransport;
	Node fwdNode;
	Endpoint fwdEndpoint;
	public void dropAllPackets() {
		dropAll = true;
	}
	public void stopDroppingAllPackets() {
		dropAll = false;
	}
	public void swapTargetsWith(Node myTarget,Transport fromTransport,
			Endpoint fromEndpoint, Node fromTarget) {
	}
	public boolean isProxiedConnection(Endpoint ep){
		return false;
	}
	public boolean areForwarding(){
		return fwdTransport!=null;
	}
	
	/**
	 * Set only when makeHttpRequest receives an explicit sender.
	 */
	private Node lastSentFrom;

	public void copyTransportData(Node currentTarget,Node newTarget,Endpoint myEp){

	}
	
	public boolean isReliable() {
		return true;
	}
	public String getHumanReadableTransportSpecificConnectionInfoFor(Node target) {
		InetAddress addr = fromAddresses.get(target.toString());
		// Nodes never seen by processHttpRequest report the loopback address.
		if (addr==null) return "HTTP::127.0.0.1";
		return "HTTP::"+addr.getHostAddress();
	}
}
