/*
 * Node is one messaging participant. It maps remote node IDs to endpoint and transport pairs,
 * frames outgoing data with a forwarding ID, conversation key, length and optional out-of-band
 * section, and sends it with retries. Incoming bytes enter through processPacket, which either
 * relays them unchanged to a registered forward target or parses them and queues them per
 * conversation in incomingMk2. A packet is queued only if its conversation is open and not
 * expired; otherwise it goes to an orphan handler thread. Readers block in nextPacketFromSpecific
 * or nextFullPacketFromSpecific, which recycle packet wrappers through packetPool. Conversations
 * are reference counted: setConversationOpen must precede delivery, and each open is paired with a
 * setConversationClosed.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.http.FullDuplexHttpTransport;
import com.syrorio.nodelink.utils.BlockingObjectMapStream;
import com.syrorio.nodelink.utils.PacketPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

import utils.progtools.clock.TimingClock;
import utils.stream.ByteArrayUtils;
import utils.stream.StreamUtils;

public class Node {

	public static boolean VERBOSE_DEAD_CONVERSATIONS = false;
	public static boolean VERBOSE_CONVERSATION_CLEARING = false;
	public static boolean VERBOSE_ORPHAN_PACKETS = false;
	public static boolean VERBOSE_CONVERSATION_CLOSURE = false;
	public final boolean TRACE_ALL_NODE_CREATES = false;
	public final boolean DEBUG_SHOW_ALL_PACKETS_TRACE = false;

	/**
	 * currentTimeMillis is positive, so the remainder is always in 0..9999; for example 1234567 ms
	 * gives 4567.
	 */
	public static final int MACHID = (int) (System.currentTimeMillis() % 10000);
	public static final Object UID_LOCK = new Object();
	public static final Random rand = new Random(System.currentTimeMillis());
	public static int count = 0;
	/**
	 * Static initializers run in declaration order, so UID_LOCK and rand already exist when this
	 * constructor calls newUID; declaring this field above them would leave them null during that
	 * call.
	 */
	public static final Node CURRENT_JVM = new Node();

	OrphanPacketListener orphans;

	final Object packetPool_LOCK = new Object();
	/**
	 * Holds recycled NLFullPacket wrappers; processPacket takes from it and the readers return to
	 * it, always while holding packetPool_LOCK.
	 */
	final PacketPool<NLFullPacket> packetPool = new PacketPool<NLFullPacket>(5000);

	/**
	 * Per-conversation blocking queues keyed by NodeLinkConversation.OBJKEY: processPacket puts
	 * parsed packets here and the next*FromSpecific methods block on them.
	 */
	final BlockingObjectMapStream<NLFullPacket> incomingMk2 = new BlockingObjectMapStream<NLFullPacket>();

	void markEndpointUsed(Node target) {
		
	}
	
	void markConversationUsed(NodeLinkConversation conversation) {
		
	}

	final Object endpoints_LOCK = new Object();
	/**
	 * Keyed by the node's string ID, which is its uid because toString returns uid.
	 */
	final HashMap<String, ReachableEndpoint> endpoints = new HashMap<String, ReachableEndpoint>();

	String uid;
	byte[] uidBytes;

	public ReachableEndpoint getEndpoint(Node node) {
		return getEndpoint(node.toString());
	}

	public ReachableEndpoint getEndpoint(String nodeID) {
		ReachableEndpoint re;
		synchronized (endpoints_LOCK) {
			re = endpoints.get(nodeID);
		}
		if (re != null) {
			// The last-used stamp is refreshed outside the lock, after the map lookup has
			// finished.
			re.updateLastUsed();
		}
		return re;
	}

	public void setEndpoint(Node node, ReachableEndpoint re) {
		setEndpoint(node.toString(), re);
	}

	public void setEndpoint(String nodeID, ReachableEndpoint re) {
		// A null endpoint is stored as a null value, so later lookups return null just as for an
		// unknown node, and sendToSpecific then throws NoEndpointException.
		if (re != null){
			re.updateLastUsed();
		}
		synchronized (endpoints_LOCK){
			endpoints.put(nodeID, re);
		}
	}

	/**
	 * Written into the first four bytes of every outgoing frame unless the caller asks for no
	 * forwarding ID; zero there means no forwarding to the receiver.
	 */
	int fwdID = 0;

	boolean noRetryOnBrokenTransport = false;

	public void setNoRetryOnBrokenTransport(boolean b) {
		noRetryOnBrokenTransport = b;
	}

	/**
	 * Open-conversation record: until is the expiry time (Long.MAX_VALUE means never) and count is
	 * how many opens are still outstanding.
	 */
	static class Conversation {
		long until;
		int count;

		/**
		 * Long.MAX_VALUE is special-cased so that now + timeout cannot overflow. Without overwrite
		 * the later deadline wins: if until is now+5000 and the timeout is 2000, until stays
		 * now+5000.
		 */
		public void setTimeout(long timoutInMS, boolean overwriteTimeout) {
			if (timoutInMS != Long.MAX_VALUE) {
				if (overwriteTimeout) {
					until = TimingClock.currentTimeMillis() + timoutInMS;
				} else {
					until = Math.max(until, TimingClock.currentTimeMillis() + timoutInMS);
				}
			} else {
				until = Long.MAX_VALUE;
			}
		}

		private long lastUsed = TimingClock.currentTimeMillis();

	}

	boolean singleUse = false;

	public void setSingleUse(boolean shutdownWithNL) {
		singleUse = shutdownWithNL;
	}

	public boolean isSingleUse() {
		return singleUse;
	}

	public void shutdownTransports() {
		ReachableEndpoint[] eps;
		synchronized (endpoints_LOCK) {
			// The endpoints are snapshotted and the map cleared under the lock, but the transports
			// are cleaned up outside it. A failing transport is only printed, so the remaining
			// ones are still cleaned.
			eps = endpoints.values().toArray(new ReachableEndpoint[0]);
			endpoints.clear();
		}

		for (ReachableEndpoint ep : eps) {
			try {
				ep.t.cleanupAllConnections();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

	}

	final Object open_LOCK = new Object();
	final HashMap<String, Conversation> open = new HashMap<String, Conversation>();
	final ArrayList<String> open_perm = new ArrayList<String>();

	long lastPrintout = 0;

	/**
	 * Rate limiter for orphan handling: it returns true at most once per wait period, which is
	 * 1000 ms or the listener's regularity, and it records the time as a side effect.
	 * processPacket calls it while holding open_LOCK.
	 */
	private boolean canRespond() {
		long wait = 1000;
		if (orphans != null) {
			wait = orphans.getMaxRegularityInMs();
		}

		if (TimingClock.currentTimeMillis() - lastPrintout > wait) {
			lastPrintout = TimingClock.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	public static String nextUUID(String prefix) {
		// Builds the ID as the prefix followed by the decimal digits of a random long and a random
		// number below 1000, all concatenated with no separator.
		return prefix + Math.abs(rand.nextLong()) + Math.abs(rand.nextInt(1000));
	}

	/**
	 * Sets uid, uidBytes and the static creation count together under UID_LOCK, so readers of the
	 * pair see matching values.
	 */
	private String newUID() {
		synchronized (UID_LOCK) {
			uid = nextUUID("ND");
			uidBytes = uid.getBytes(StandardCharsets.UTF_8);
			count++;
		}
		return uid;
	}

	/**
	 * Registers two fixed conversation keys as kept open in the incoming stream and records them
	 * in open_perm; every constructor runs this.
	 */
	private void setupPermanents() {
		incomingMk2.setUseTimeout(5, 1);
		keepConversationOpenForever(new NodeLinkConversation(-1));
		keepConversationOpenForever(new NodeLinkConversation(-1000000000));
	}

	public Node() {
		newUID();
		setupPermanents();
	}

	/**
	 * Uses the given name as the UID verbatim and does not bump count; OrphanPacketHandler uses
	 * this to wrap a sender ID.
	 */
	public Node(String name) {
		synchronized (UID_LOCK) {
			uid = name;
			uidBytes = uid.getBytes(StandardCharsets.UTF_8);
		}
		setupPermanents();
	}

	public String getUID() {
		return uid;
	}

	public byte[] getUIDasBytes() {
		return uidBytes;
	}

	public void setNewUID() {
		synchronized (UID_LOCK) {
			// newUID already assigns uid and uidBytes; the nested lock on UID_LOCK is reentrant,
			// so the repeated assignment is harmless.
			uid = newUID();
			uidBytes = uid.getBytes(StandardCharsets.UTF_8);
		}
	}

	public void setOrphanPacketListener(OrphanPacketListener op) {
		if (orphans != op) {
			orphans = op;
		}
	}

	public void keepConversationOpenForever(NodeLinkConversation conversation) {
		incomingMk2.keepOpen(conversation.OBJKEY);
		synchronized (open_LOCK) {
			open_perm.add(conversation.OBJKEY);
		}
	}

	public void setConversationOpen(NodeLinkConversation conversation) {
		setConversationOpen(conversation, Long.MAX_VALUE);
	}

	/**
	 * Reference-counted open. The first call creates the record with the given timeout. Later
	 * calls only extend a finite deadline and never shorten it. For example, opening with 10000 ms
	 * at t=0 gives until 10000; opening again with 5000 at t=8000 gives max(10000, 13000) = 13000
	 * and count 2.
	 */
	public void setConversationOpen(NodeLinkConversation conversation, long timoutInMS) {
		synchronized (open_LOCK) {
			Conversation conv = open.get(conversation.OBJKEY);
			if (conv == null) {
				conv = new Conversation();
				conv.setTimeout(timoutInMS, true);
				conv.count = 0;
				open.put(conversation.OBJKEY, conv);
			}
			if (conv.until != Long.MAX_VALUE) {
				conv.setTimeout(timoutInMS, false);
			}
			conv.count++;
		}
	}

	/**
	 * Changes only the expiry of an already open conversation and leaves its count untouched;
	 * unknown conversations are ignored.
	 */
	public void setConversationExpiryDate(NodeLinkConversation conversation, long timoutInMS, boolean overwrite) {
		synchronized (open_LOCK) {
			Conversation conv = open.get(conversation.OBJKEY);
			if (conv != null) {
				long newTimeout = (timoutInMS == Long.MAX_VALUE ? Long.MAX_VALUE : TimingClock.currentTimeMillis()
						+ timoutInMS);
				if (overwrite) {
					conv.until = newTimeout;
				} else {
					conv.until = Math.max(newTimeout, conv.until);
				}
			}
		}
	}

	public static class ConversationClosedException extends Exception {
		public ConversationClosedException() {
			super("Conversation closed too many times");
		}
	}

	/**
	 * Each close undoes one open; the record is removed only when count reaches zero. Closing a
	 * conversation with no record throws. Queued packets are cleared on every close, even while
	 * other opens remain.
	 */
	public void setConversationClosed(NodeLinkConversation conversation, String reason)
			throws ConversationClosedException {
		synchronized (open_LOCK) {
			if (VERBOSE_CONVERSATION_CLOSURE) {
				System.out.println("[" + getUID() + "] Closed conversation " + conversation + " (" + reason + ")");
			}
			Conversation conv = open.get(conversation.OBJKEY);
			if (conv == null) {
				throw new ConversationClosedException();
			}
			conv.count--;
			if (conv.count == 0) {
				open.remove(conversation.OBJKEY);
			}
			clearConversation(conversation);
		}
	}

	/*
	 * Drops any packets still queued for the given conversation.
	 */
	private void clearConversation(NodeLinkConversation conversation) {
		try {
			if (false) {
				throw (IOException) null;
			}
			if (false) {
				throw (InterruptedException) null;
			}
			if (VERBOSE_CONVERSATION_CLEARING) {
				incomingMk2.size();
				System.out.println("[" + getUID() + "] Clearing conversation " + conversation);
			}
			new InfiniteLoop();
			incomingMk2.clear(conversation.OBJKEY);
		} catch (IOException e) {
			if (VERBOSE_CONVERSATION_CLEARING) {
				int size = incomingMk2.size();
				System.out.println("[" + getUID() + "] Conversation " + conversation.OBJKEY + " cleared, " + size
						+ " remaining");
			}
		} catch (InterruptedException e) {
			if (VERBOSE_CONVERSATION_CLEARING) {
				int size = incomingMk2.size();
				System.out.println("[" + getUID() + "] Conversation " + conversation.OBJKEY + " cleared, " + size
						+ " remaining");
			}
		}
	}

	/**
	 * Shared zero-length main payload, used when a send carries only out-of-band data.
	 */
	final byte[] empty = new byte[0];

	/*
	 * Set to -1 when reconnections are not expected (default), or once reconnecting is expected, set the time
	 * before which at least one reconnection must be achieved.
	 */
	long expectReconnectBy = -1;

	public Transport getTransportForNode(Node target) {
		ReachableEndpoint re = getEndpoint(target);
		return re.t;
	}

	private ReachableEndpoint getReachableEndpointForNode(Node target) {
		return getEndpoint(target);
	}

	/**
	 * Locks this node's endpoints and then otherHome's. Both transports drop traffic until each
	 * node has been quiet for 600 ms (or two minutes pass). The transports then exchange targets,
	 * and myTarget is routed through the other node's endpoint. The other transport resumes,
	 * otherHome forgets its endpoints, and this node's old transport is rebound to otherHome.
	 */
	public void swapTransportForNode(Node myTarget, Node otherHome, Node otherTarget, int fwdID) throws Exception {
		synchronized (endpoints_LOCK) {
			synchronized (otherHome.endpoints_LOCK) {
				System.out.println("[" + getUID() + "] Swapping NL transports");

				ReachableEndpoint myre = getReachableEndpointForNode(myTarget);
				ReachableEndpoint otherre = otherHome.getReachableEndpointForNode(otherTarget);

				myre.t.dropAllPackets();
				otherre.t.dropAllPackets();

				// Relies on lastPacket, which processPacket stamps; if either node is not quiet
				// within two minutes an IOException aborts the swap before any target is changed.
				waitUntilNoPacketsFor(600, null, 2 * 60 * 1000);
				otherHome.waitUntilNoPacketsFor(600, null, 2 * 60 * 1000);

				System.out.println("[" + getUID() + "] Will use fwd ID " + fwdID);
				useForwardingID(fwdID);

				System.out.println("[" + getUID() + "] Pulling target into " + myre.t + " from " + otherre.t);
				myre.t.swapTargetsWith(myTarget, otherre.t, myre.e, otherTarget);

				System.out.println("[" + getUID() + "] Swapped targets");

				otherre.t.copyTransportData(otherTarget, myTarget, otherre.e);

				setEndpoint(myTarget, otherre);
				otherre.t.setMyNode(this, otherre.e);

				otherre.t.stopDroppingAllPackets();

				if (otherre.t instanceof FullDuplexHttpTransport) {
					((FullDuplexHttpTransport) otherre.t).addFetchTarget(otherHome);
				}

				otherHome.endpoints.clear();

				myre.t.setMyNode(otherHome, myre.e);

				// The old transport's connections are closed on a separate thread after a delay,
				// so this method does not block while holding both locks.
				new CleanupThread(myre.t).start();
			}
		}
	}

	/**
	 * Sleeps 10 seconds, then closes all the transport's connections; exceptions from either step
	 * are swallowed so the thread always ends quietly.
	 */
	static class CleanupThread extends Thread {
		final Transport t;

		public CleanupThread(Transport t) {
			this.t = t;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(10 * 1000);
			} catch (Exception x) {

			}
			try {
				t.cleanupAllConnections();
			} catch (Exception x) {

			}
		}
	}

	/*
	 * Sends the packet to the given Node, retrying on transport failures until retryTimeout has passed. The method
	 * waits for the full packet to be handed to the transport.
	 */
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key) throws Exception {
		// The default retry window is 3 * 60 * 1000 = 180000 ms.
		sendToSpecific(packet, target, key, (3 * 60 * 1000), null, null, null);
	}

	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout)
			throws Exception {
		sendToSpecific(packet, target, key, retryTimeout, null, null, null);
	}

	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout,
			TransportStatusListener status, String[] oobNames, byte[][] oobDatas) throws Exception {
		sendToSpecific(packet, target, key, retryTimeout, status, oobNames, oobDatas, false);
	}

	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout,
			TransportStatusListener status, String[] oobNames, byte[][] oobDatas, boolean rarelyVerifyTransportOkLive)
			throws Exception {
		sendToSpecific(packet, target, key, retryTimeout, status, oobNames, oobDatas, rarelyVerifyTransportOkLive,
				false);
	}

	/**
	 * The frame is: 4-byte forwarding ID, key bytes, 4-byte main length, main bytes, then the
	 * optional out-of-band section (ignoreMain flag, entry count, and an ASCII name plus bytes per
	 * entry). With a 4-byte key and 10 bytes of data the frame is 4+4+4+10 = 22 bytes. When
	 * noForwardingID is set, the first four bytes stay zero from array allocation, which the
	 * receiver reads as no forwarding.
	 */
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout,
			TransportStatusListener status, String[] oobNames, byte[][] oobDatas, boolean rarelyVerifyTransportOkLive,
			boolean noForwardingID) throws Exception {
		boolean ignoreMain = false;

		// Sending out-of-band data alone is allowed: the main part becomes empty and ignoreMain is
		// set, so readers pass on only the out-of-band entries.
		if (packet == null) {
			if (oobNames == null) {
				throw new Exception("Main packet data and out of band data cannot both be null");
			}
			packet = empty;
			ignoreMain = true;
		}

		long started = TimingClock.currentTimeMillis();
		int errors = 0;
		for (;;) {
			try {
				// The frame is rebuilt on every attempt, so each retry reads the current fwdID and
				// endpoint.
				byte[] ndat = new byte[4 + key.length + 4 + packet.length];
				if (!noForwardingID) {
					ByteArrayUtils.writeInt(ndat, 0, fwdID);
				} // The forwarding ID comes first
				System.arraycopy(key.data, 0, ndat, 4, key.length);
				// Main packet length, followed by the main packet data.
				ByteArrayUtils.writeInt(ndat, 4 + key.length, packet.length);
				System.arraycopy(packet, 0, ndat, 4 + key.length + 4, packet.length);

				if (oobNames != null) {
					int oobs = oobNames.length;
					ByteArrayOutputStream oobout = new ByteArrayOutputStream();
					StreamUtils.writeBoolean(oobout, ignoreMain);
					StreamUtils.writeInt(oobout, oobs);
					for (int i = 0; i < oobNames.length; i++) {
						StreamUtils.writeStringASCII(oobout, oobNames[i]);
						StreamUtils.writeBytes(oobout, oobDatas[i]);
					}
					byte[] oobdat = oobout.toByteArray();
					byte[] tmp = new byte[ndat.length + oobdat.length];
					System.arraycopy(ndat, 0, tmp, 0, ndat.length);
					System.arraycopy(oobdat, 0, tmp, ndat.length, oobdat.length);
					ndat = tmp;
				}

				markEndpointUsed(target);
				markConversationUsed(key);

				Endpoint e;
				Transport t;
				// The endpoint and transport are captured under the lock, and the send itself
				// happens outside it so a slow transport does not block endpoint updates.
				synchronized (endpoints_LOCK) {
					ReachableEndpoint re = getEndpoint(target);
					if (re == null) {
						throw new NoEndpointException(getUID() + " unable to send packet to node " + target
								+ ", no Endpoint address");
					}
					e = re.e;
					t = re.t;
				}

				// A simulated write drop is still treated as success: the status listener hears OK
				// and the loop ends.
				if (NodeLink.SIMULATE_PACKET_LOSS_ON_WRITE && Math.random() < 0.08) {
					if (NodeLink.SIMULATE_PACKET_LOSS_VERBOSE) {
						System.out.println("[NL Packet Loss] Dropped write packet " + ndat.length + " on " + key
								+ " from " + this);
					}
				} else {
					t.sendPacketTo(target, e, ndat, rarelyVerifyTransportOkLive);
				}

				if (status != null) {
					status.transportLinkOK();
				}
				break;
			} catch (Exception t) {
				// A missing endpoint is not retried, and neither is any failure when
				// noRetryOnBrokenTransport is set.
				if (t instanceof NoEndpointException) {
					throw t;
				}

				if (noRetryOnBrokenTransport) {
					throw t;
				}

				if (status != null) {
					status.transportLinkDown(t);
				}

				// errors is still zero on the first failure, so at least two attempts are always
				// made. With retryTimeout 0, the first failure sleeps 1 s and the second one
				// throws.
				if (errors > 0 && TimingClock.currentTimeMillis() - started > retryTimeout) {
					throw t;
				}

				/*
				 * Wait 1 second between retries, backing off to 5 seconds after repeated failures
				 */
				if (errors < 100) {
					errors++;
				} // avoids integer roll over
				try {
					if (errors < 90) {
						Thread.sleep(1000);
					} else {
						Thread.sleep(5 * 1000);
					}
				} catch (Exception x) {
				}

				// Reset this time out grace period.
				if (errors == 1) {
					// The first failure of this send clears any earlier reconnect deadline.
					expectReconnectBy = -1;
				}

				// Once a reconnect deadline is set and has passed, the transport error is wrapped
				// in ContactableMachineUnavailableException and thrown.
				if (expectReconnectBy != -1 && TimingClock.currentTimeMillis() > expectReconnectBy) {
					new Exception("Trying to close NL").printStackTrace();
					ContactableMachineUnavailableException ex = new ContactableMachineUnavailableException();
					ex.initCause(t);
					throw ex;
				}

				continue;
			}

		}
	}

	/**
	 * Opens the conversation with no expiry, waits for one packet, then replaces the expiry with
	 * keepOpenForMS from now so late packets are still accepted for that long. The open is not
	 * closed here.
	 */
	public NLFullPacket oneOffFullPacket(NodeLinkConversation key, long timeout, long keepOpenForMS,
			NodeOutOfBandListener ooblistener) {
		setConversationOpen(key);
		NLFullPacket packet = nextFullPacketFromSpecific(key, timeout, ooblistener);
		setConversationExpiryDate(key, keepOpenForMS, true);
		return packet;
	}

	/*
	 * Carry out a blocking wait for a packet to be received on the given conversation, for at most timeout
	 * milliseconds. If none appears, null is returned. A timeout of -1 waits forever. Out of band data is passed to
	 * the listener.
	 */

	public NLFullPacket nextFullPacketFromSpecific(NodeLinkConversation key, long timeout,
			NodeOutOfBandListener ooblistener) {
		// Loops until it gets a packet with main data, a main payload carried inside the
		// out-of-band section, or a timeout. A plain data packet is returned as is and is not
		// returned to the pool. Out-of-band entries go to the listener first. A packet marked
		// ignoreMain is recycled, and the loop waits for the next one.
		try {
			NLFullPacket packet = null;

			for (;;) {
				if (timeout == -1) {
					packet = incomingMk2.get(key.OBJKEY);
					// The simulated read loss discards the packet just taken and waits again for
					// the following one.
					if (NodeLink.SIMULATE_PACKET_LOSS_ON_READ && Math.random() < 0.08) {
						if (NodeLink.SIMULATE_PACKET_LOSS_VERBOSE) {
							System.out.println("[NL Packet Loss] Dropped read packet " + packet.data.length + " on "
									+ key + " from " + packet.senderNode);
						}
						packet = incomingMk2.get(key.OBJKEY);
					}
				} else {
					packet = incomingMk2.get(key.OBJKEY, timeout);
					if (NodeLink.SIMULATE_PACKET_LOSS_ON_READ && Math.random() < 0.08) {
						if (NodeLink.SIMULATE_PACKET_LOSS_VERBOSE) {
							System.out.println("[NL Packet Loss] Dropped read packet " + packet.data.length + " on "
									+ key + " from " + packet.senderNode);
						}
						packet = incomingMk2.get(key.OBJKEY, timeout);
					}
				}
				if (packet == null) {
					return null;
				}

				if (packet.data != null) {
					break;
				} else if (packet.oob != null) {
					OutOfBandData oob = packet.oob;
					if (ooblistener != null) {
						for (int k = 0; k < oob.names.length; k++) {
							ooblistener.outOfBandData(oob.names[k], oob.datas[k]);
						}
					}

					if (!oob.ignoreMain) {
						NLFullPacket retpacket = new NLFullPacket();
						// A fresh wrapper carries the main data, so the queued wrapper can be
						// blanked and returned to the pool.
						retpacket.data = oob.maindata;
						retpacket.senderNode = packet.senderNode;
						synchronized (packetPool_LOCK) {
							packetPool.returnToPool(blank(packet));
							return retpacket;
						}
					} else {
						synchronized (packetPool_LOCK) {
							packetPool.returnToPool(blank(packet));
						}
					}
				}
			}

			return packet;
		} catch (InterruptedException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public byte[] nextPacketFromSpecific(NodeLinkConversation key, long timeout) {
		return nextPacketFromSpecific(key, timeout, null);
	}

	/**
	 * Same wait loop as nextFullPacketFromSpecific, but it returns only the bytes and recycles
	 * every wrapper it takes.
	 */
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, long timeout, NodeOutOfBandListener ooblistener) {
		try {
			NLFullPacket packet = null;
			for (;;) {
				if (timeout == -1) {
					packet = incomingMk2.get(key.OBJKEY);
					if (NodeLink.SIMULATE_PACKET_LOSS_ON_READ && Math.random() < 0.08) {
						if (NodeLink.SIMULATE_PACKET_LOSS_VERBOSE) {
							System.out.println("[NL Packet Loss] Dropped read packet " + packet.data.length + " on "
									+ key + " from " + packet.senderNode);
						}
						packet = incomingMk2.get(key.OBJKEY);
					}
				} else {
					packet = incomingMk2.get(key.OBJKEY, timeout);
					if (NodeLink.SIMULATE_PACKET_LOSS_ON_READ && Math.random() < 0.08) {
						if (NodeLink.SIMULATE_PACKET_LOSS_VERBOSE) {
							System.out.println("[NL Packet Loss] Dropped read packet " + packet.data.length + " on "
									+ key + " from " + packet.senderNode);
						}
						packet = incomingMk2.get(key.OBJKEY, timeout);
					}
				}

				if (packet == null) {
					return null;
				}

				if (packet.data != null) {
					byte[] ret = packet.data;
					synchronized (packetPool_LOCK) {
						packetPool.returnToPool(blank(packet));
						return ret;
					}
				} else if (packet.oob != null) {
					// The out-of-band reference is saved before blank clears packet.oob, so the
					// listener can still read it after the wrapper is back in the pool.
					OutOfBandData oob = packet.oob;
					synchronized (packetPool_LOCK) {
						packetPool.returnToPool(blank(packet));
					}
					if (ooblistener != null) {
						for (int k = 0; k < oob.names.length; k++) {
							ooblistener.outOfBandData(oob.names[k], oob.datas[k]);
						}
					}
					if (!oob.ignoreMain) {
						return oob.maindata;
					}
				}
			}
		} catch (InterruptedException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Clears every payload field so that pooled wrappers hold no old data; processPacket sets only
	 * one of data or oob on reuse and relies on the other being null.
	 */
	private NLFullPacket blank(NLFullPacket packet) {
		packet.oob = null;
		packet.data = null;
		packet.senderNode = null;
		return packet;
	}

	@Override
	public String toString() {
		return uid;
	}

	public void setRemoteNodeAddress(Node n, Endpoint e) {
		// The endpoint creates a new transport bound to this node, which replaces any earlier
		// route to n.
		ReachableEndpoint re = new ReachableEndpoint(e, e.newTransport(this));
		setEndpoint(n, re);
	}

	public void setRemoteNodeAddress(Node n, Endpoint e, Transport t) {
		ReachableEndpoint re = new ReachableEndpoint(e, t);
		setEndpoint(n, re);
	}

	public Transport acceptIncomingOn(Endpoint e) throws Exception {
		Transport t = e.newTransport(this);
		// The transport is returned after it has been asked to accept on e.
		t.ensureAcceptingOn(e);
		return t;
	}

	/*
	 * Sets the four byte forwarding identifier written at the start of each outgoing packet.
	 */
	public void useForwardingID(int ID) {
		fwdID = ID;
	}

	final Object forwards_LOCK = new Object();
	/**
	 * Forwarding table from forwarding ID to relay target; processPacket reads it under
	 * forwards_LOCK.
	 */
	final HashMap<Integer, ForwardTarget> forwards = new HashMap<Integer, ForwardTarget>();

	/**
	 * noPacketsUntil is a back-off time during which relayed packets are dropped;
	 * noFwdErrorPrintsUntil holds back repeated failure logs.
	 */
	static class ForwardTarget {
		long noPacketsUntil;
		long noFwdErrorPrintsUntil;

		Transport fwdTransport;
		Node fakeFrom;
		Node fwdNode;
		Endpoint fwdEndpoint;

		private long lastUsed;

		public void updateLastUsed() {
			lastUsed = TimingClock.currentTimeMillis();
		}
	}

	public void waitUntilNoPacketsFor(int ms, CloseSignal closed, long timeout) throws IOException {
		waitUntilNoPacketsFor(ms, 50, closed, timeout);
	}

	/**
	 * Polls every granularityMs until ms have passed since the last incoming packet. For example,
	 * with ms 600 and the last packet 200 ms ago, it sleeps about eight 50 ms steps. The deadline
	 * is checked after each sleep, and passing it throws IOException.
	 */
	public void waitUntilNoPacketsFor(int ms, int granularityMs, CloseSignal closed, long timeout) throws IOException {
		if (closed != null) {
			Objects.requireNonNull(closed);
		}
		long deadline = TimingClock.currentTimeMillis() + timeout;
		System.out.println("[" + getUID() + "] Waiting for end of packets");
		long sinceLastPacket = TimingClock.currentTimeMillis() - lastPacket;
		while (sinceLastPacket < ms) {
			try {
				Thread.sleep(granularityMs);
			} catch (Exception x) {

			}
			sinceLastPacket = TimingClock.currentTimeMillis() - lastPacket;
			if (closed != null) {
				Objects.requireNonNull(closed);
			}
			if (TimingClock.currentTimeMillis() > deadline) {
				throw new IOException("Failed to wait for packets");
			}
		}
		System.out.println("[" + getUID() + "] End of packets (" + sinceLastPacket + ")");
	}

	/**
	 * Stamped at the start of each processPacket call and during back-pressure waits;
	 * waitUntilNoPacketsFor measures quiet time from it.
	 */
	long lastPacket = TimingClock.currentTimeMillis();

	public void processPacket(byte[] dat, String fromnode) {
		lastPacket = TimingClock.currentTimeMillis();
		try {
			// The first four bytes are the FORWARDING ID, where zero means no
			// forwarding and nonzero means look for the target to forward
			// the packet to.

			int fwdTargetID = ByteArrayUtils.readInt(dat, 0);

			// The conversation key starts at offset 4, and its length fixes where the main-length
			// field sits, matching the layout written by sendToSpecific.
			NodeLinkConversation nlkey = new NodeLinkConversation(ByteArrayUtils.readInt(dat, 4), false);
			markConversationUsed(nlkey);
			
			QuietManager.get().seen(nlkey);

			// A nonzero ID with a registered target relays the raw frame unchanged, sent as if
			// from fakeFrom to fwdNode, and returns without local delivery. A nonzero ID with no
			// registered target falls through to local delivery.
			if (fwdTargetID != 0) {
				Integer fwdKey = fwdTargetID;
				ForwardTarget ft;
				synchronized (forwards_LOCK) {
					ft = forwards.get(fwdKey);
					if (ft != null) {
						ft.updateLastUsed();
					}
				}

				if (ft != null) {
					try {
						// Inside the back-off window, relayed packets are silently dropped.
						if (TimingClock.currentTimeMillis() <= ft.noPacketsUntil) {
						} else {
							if (NodeLink.SIMULATE_PACKET_LOSS_ON_WRITE && Math.random() < 0.08) {
								if (NodeLink.SIMULATE_PACKET_LOSS_VERBOSE) {
									System.out.println("[NL Packet Loss] Dropped write packet " + dat.length + " on "
											+ nlkey + " from " + this);
								}
							} else {
								ft.fwdTransport.sendPacketTo(ft.fakeFrom, ft.fwdNode, ft.fwdEndpoint, dat, false);
							}
						}
					} catch (Exception x) {
						// A failed relay pauses relaying for this ID for 1 s and holds back the
						// log line for 30 s. The stack trace is printed unless the message says
						// the client is re-establishing its connection.
						long now = TimingClock.currentTimeMillis();
						if (now > ft.noFwdErrorPrintsUntil) {
							System.out.println("[NL Forwarding] Forward failed (" + x + ") to " + ft.fwdNode
									+ " (from " + ft.fakeFrom + ") on " + nlkey.key + " (fid " + fwdKey
									+ "), will show no more failed fwds from this ID for 30s");
						}
						ft.noPacketsUntil = now + 1000; // Back off a bit
						ft.noFwdErrorPrintsUntil = now + 30000;
						if (("" + x).contains("Waiting for client to re-establish connection")) {

						} else {
							x.printStackTrace();
						}
					}

					return;
				}
			}

			int plen = ByteArrayUtils.readInt(dat, 4 + nlkey.length);
			// The main length must fit in the bytes after the header. For a 30-byte frame with a
			// 4-byte key, plen may be at most 30 - 12 = 18.
			if (plen < 0 || plen > dat.length - (4 + nlkey.length + 4)) {
				throw new IOException("Invalid packet length " + plen + " for packet of " + dat.length + " bytes");
			}
			byte[] pdat = new byte[plen];
			System.arraycopy(dat, 4 + nlkey.length + 4, pdat, 0, plen);

			/*
			 * check if there is trailing data, that's our out of band data
			 */
			int expectedLen = 4 + nlkey.length + 4 + plen;
			OutOfBandData oob = null;

			// Any bytes after the main payload form the out-of-band section, in the layout
			// sendToSpecific writes.
			if (dat.length > expectedLen) {
				ByteArrayInputStream oobin = new ByteArrayInputStream(dat, expectedLen, dat.length - expectedLen);
				oob = new OutOfBandData();
				oob.ignoreMain = StreamUtils.readBoolean(oobin);
				int count = StreamUtils.readInt(oobin);
				// A count larger than the bytes left is rejected before the arrays are sized from
				// it.
				if (count < 0 || count > oobin.available()) {
					throw new IOException("Invalid out of band entry count " + count);
				}

				oob.maindata = pdat;
				oob.names = new String[count];
				oob.datas = new byte[count][];

				for (int i = 0; i < count; i++) {
					// Each entry is read with limits of 100000 for the name and 10000000 for the
					// data.
					oob.names[i] = StreamUtils.readNStringASCII(oobin, 100000);
					oob.datas[i] = StreamUtils.readNBytes(oobin, 10000000);
				}
			}

			boolean skip = false;
			String reason = "";

			// Under open_LOCK, a packet is accepted only if its conversation has a record whose
			// deadline is infinite or still ahead. Otherwise it may go to the orphan handler,
			// subject to canRespond's rate limit, and is not queued.
			synchronized (open_LOCK) {
				Conversation conv = open.get(nlkey.OBJKEY);

				if (conv == null) {
					if (canRespond()) {
						if (VERBOSE_DEAD_CONVERSATIONS) {
							System.out.println("[" + getUID() + "] ignoring packet (conversation " + nlkey
									+ " not found) from " + fromnode + " (len=" + dat.length + ") (fwdId="
									+ fwdTargetID + ")");
						}
						// Orphans are handled on their own thread, so the listener cannot stall
						// the incoming packet path.
						new OrphanPacketHandler(pdat, nlkey, fromnode).start();
					}
					skip = true;
					reason = "not found";
				} else {
					/*
					 * If it's an old conversation, so expired, then give the packet to the orphan reader for handling
					 * there (which if it's null will mean it is ignored).
					 */
					if (conv.until != Long.MAX_VALUE) {
						if (conv.until < TimingClock.currentTimeMillis()) {
							if (canRespond()) {
								if (VERBOSE_DEAD_CONVERSATIONS) {
									System.out.println("[" + getUID() + "] ignoring packet (conversation " + nlkey
											+ " expired) from " + fromnode + " (len=" + dat.length + ") (fwdId="
											+ fwdTargetID + ")");
								}
								new OrphanPacketHandler(pdat, nlkey, fromnode).start();
							}
							skip = true;
							reason = "conversation expired";
						}
					}
				}
			}

			if (!skip) {
				// A pooled wrapper is reused when one is available, otherwise a new one is made;
				// exactly one of data or oob is set on it.
				NLFullPacket packet = null;
				synchronized (packetPool_LOCK) {
					packet = packetPool.getFromPool();
				}
				if (packet == null) {
					packet = new NLFullPacket();
				}
				packet.senderNode = fromnode;

				long buffered;
				if (oob != null) {
					packet.oob = oob;
					buffered = incomingMk2.put(nlkey.OBJKEY, packet);
				} else {
					packet.data = pdat;
					buffered = incomingMk2.put(nlkey.OBJKEY, packet);
				}

				// Back-pressure: at 4000 queued packets for one conversation, this thread warns,
				// calls drain, then polls every 50 ms until the count is at most 3995. It keeps
				// refreshing lastPacket during the wait, so waitUntilNoPacketsFor does not see the
				// node as quiet.
				if (buffered >= 4000) {
					System.out.println("***WARNING*** " + buffered + " Node messages buffered under " + nlkey.OBJKEY
							+ " from " + fromnode + ", unable to cope with incoming message rate");
					incomingMk2.drain(nlkey.OBJKEY);
					while ((buffered = incomingMk2.count(nlkey.OBJKEY)) > Math.max(0, 3995)) {
						try {
							Thread.sleep(50);
						} catch (Exception x) {
						}
						lastPacket = TimingClock.currentTimeMillis();
					}
					System.out.println("***WARNING*** " + buffered + " Node messages buffered under " + nlkey.OBJKEY
							+ ", resuming processing");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the orphans field when the thread runs and wraps the sender ID in a Node named after
	 * it. Listener exceptions are printed only when VERBOSE_ORPHAN_PACKETS is set.
	 */
	class OrphanPacketHandler extends Thread {
		final byte[] pdat;
		final NodeLinkConversation key;
		final String fromnode;

		public OrphanPacketHandler(byte[] pdat, NodeLinkConversation key, String fromnode) {
			setName("OrphanPacketHandler");
			this.pdat = pdat;
			this.key = key;
			this.fromnode = fromnode;
		}

		@Override
		public void run() {
			try {
				if (orphans != null) {
					orphans.processOrphanPacket(pdat, key.key, new Node(fromnode), Node.this);
				}
			} catch (Exception e) {
				if (VERBOSE_ORPHAN_PACKETS) {
					System.out.println("Unable to respond to orphaned conversation " + key + " - " + e);
				}
			}
		}
	}

	/**
	 * Pairs the address of a remote node with the transport used to reach it, plus a last-used
	 * timestamp refreshed on each lookup.
	 */
	public static class ReachableEndpoint {
		final Endpoint e;
		final Transport t;

		private long lastUsed = TimingClock.currentTimeMillis();

		public void updateLastUsed() {
			lastUsed = TimingClock.currentTimeMillis();
		}

		public ReachableEndpoint(Endpoint e, Transport t) {
			this.e = e;
			this.t = t;
		}
	}

	private final LinkedList<WeakReference<NodeLink>> associatedNodeLinks = new LinkedList<WeakReference<NodeLink>>();
	boolean lastNotifiedLinkDown = false;

}
