package com.syrorio.nodelink;

import com.syrorio.nodelink.fec.ParityReader;
import com.syrorio.nodelink.fec.ParityWriter;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.HistoryBuffer;
import com.syrorio.nodelink.utils.NoDataReceivedException;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;
import com.syrorio.nodelink.vis.NLInfoFeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import utils.networking.symbiotic.SymbioticKillable;
import utils.networking.symbiotic.SymbioticManager;
import utils.progtools.Cache;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.clock.TimingClock;
import utils.progtools.collections.TimeoutMap;
import utils.stream.ByteArrayUtils;
import utils.stream.FixedBandwidthLimiter;
import utils.stream.StreamUtils;

/**
 * Node link is intended to provide a data channel based on Node / Transport communication, using NodeLinkConversations
 * to pass data for multiple NodeLinks across the same network connection.
 * 
 * Data is divided easily into packets, and data is resent (reliability) using a specific mechanism to help avoid
 * network congestion.
 * 
 * @see Node
 * 
 */
public class NodeLink implements NodeOutOfBandListener, TransportStatusListener, SymbioticKillable
{
	static public final NLInfoFeed INFO_FEED = null;

	/** How often to send keepalive, if no data is being sent */
	static public int KEEPALIVE_WRITE_EVERY = 1500;

	/** Simulate packet loss on reception (testing) */
	static public boolean SIMULATE_PACKET_LOSS_ON_READ = false;

	/** This tests what happens for reception / resend request with NO sends */
	static public boolean SIMULATE_PACKET_LOSS_ON_WRITE = false;

	static public boolean SIMULATE_PACKET_LOSS_VERBOSE = false;

	// this prevents us from disrupting output with EOF stack traces
	// there are too many connections and stream hops to maintain the
	// normal stream closed/socket closed exceptions, so we simply
	// suppress them if they are the main reason for failure
	boolean SILENT_CLOSE = false;

	static public boolean FIRST_READ_FIX = true;

	/** Printouts when doing the busy loop before reading */
	static public boolean VERBOSE_READ_BUSY_LOOP = false;
	/** Printouts for sending or resending of packet */
	static public boolean VERBOSE_PACKET_SEND_RESEND = false;
	/** Printouts for writing of normal packet */
	static public boolean VERBOSE_PACKET_SEND_NORMAL = false;
	/** Printouts for reading of packet */
	static public boolean VERBOSE_PACKET_READ = false;

	static public boolean VERBOSE_HOLEY_BIG_BUFFER = false;
	/** Printouts for out of order packets */
	static public boolean VERBOSE_OOOP = false;
	/** Printouts for reading of resend request */
	static public boolean VERBOSE_RESEND = false;
	/** Printouts for bandwidth / flow rate information */
	static public boolean VERBOSE_FLOW_RATE = true;
	/** Printouts for RTT */
	static public boolean VERBOSE_RTT = false;
	/** Printouts for ACKs (messages are generated for writing, and packet reads */
	static public boolean VERBOSE_ACKS = false;
	/** Printouts for KEEPALIVES (messages are generated for writing, and packet reads */
	static public boolean VERBOSE_KEEPALIVE = false;

	/** Show or hide skew information */
	static public boolean VERBOSE_CLOCK_SKEW = false;

	/** Show buffer sizes for unacked history */
	static public boolean VERBOSE_UNACKED_HISTORY = false;
	/** Initialisation/Shutdown of NodelLink's underlying sockets */
	static public boolean VERBOSE_SOCKETS = false;
	/** Show key FYIs for debugging */
	static public boolean VERBOSE_FYI = false;

	static public boolean NL_DUMP_SSL_EXCEPTIONS = false;

	static public int PACKET_LOSS_DEBUG_TIME_SECS = 0;
	static public boolean PACKET_LOSS_SIMULATE_FAILURE = false;
	private boolean suppressErrorPrintouts = false;
	static public void setDebugPacketLoss(int secs)
	{
		PACKET_LOSS_DEBUG_TIME_SECS = secs;
	}
	boolean gracefullyTerminated = false;

	final ParityReader parr = new ParityReader();
	final ParityWriter parw = new ParityWriter();

	Node me, target;
	final Object	write_LOCK	= new Object();
	NodeLinkConversation conversation,
			conversationKeepalive,
			conversationAck,
			conversationResend;
	long timeoutInitial = 10000, timeout = 180000;
	final int retriesBeforeTimeout = 5;
	int maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE, maxUnackedData = DEFAULT_MAX_UNACKED_DATA, bufferSize = DEFAULT_BUFFER_SIZE;
	private UnqueuedSemaphore writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
	long written = 0, writtenAcked = 0, writtenValid = 0, historyAcked = 0, received = 0, receivedValid = 0, lastAck = 0;

	final Object resend_WAIT = new Object(), normal_WAIT = new Object();

	HistoryBuffer histy = new HistoryBuffer();
	HistoryBuffer.HistoryBlock resendFirst = null;
	private HoleyBigBuffer bufin;
	private ContinuousByteOutputStream bufout = new ContinuousByteOutputStream(DEFAULT_BUFFER_SIZE);

	private final FixedBandwidthLimiter fbl = new FixedBandwidthLimiter();
	
	private NodeLinkFlowController benchedFlow;
	private NodeLinkFlowController flow;
	NodeLinkStats stats = new NodeLinkStats();

	private void resetWithQuietManager()
	{
		QuietManager.get().resetSeen(conversation);
		QuietManager.get().resetSeen(conversationKeepalive);
		QuietManager.get().resetSeen(conversationAck);
		QuietManager.get().resetSeen(conversationResend);
	}

	public void clearReadRate()
	{
		bufin.clearMaxReadRate();
	}

	public NodeLinkStats getStats()
	{
		stats.sent = written;
		stats.received = received;
		stats.currentTime = System.currentTimeMillis();
		if (bufin != null)
		{
			stats.maxReadRateKB = bufin.getMaxReadRate();
		}
		return stats;
	}

	static public int DEFAULT_MAX_UNACKED_DATA = 2500000, DEFAULT_MAX_DATA_PER_WRITE = 200000, DEFAULT_BUFFER_SIZE = 2000;
	static public int DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = 420;
	static public long INFINITE_RECONNECT_TIMEOUT = 1000000000000L;

		private void recreateBuffersFromRemoteSpecification()
		{
			System.out.println("[NodeLink " + getConnectionID() + "] Recreating buffers from remote spec [mxua=" + DEFAULT_MAX_UNACKED_DATA + "] mxwr=" + DEFAULT_MAX_DATA_PER_WRITE + " bfsz="
					+ DEFAULT_BUFFER_SIZE);
			maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
			maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
			bufferSize = DEFAULT_BUFFER_SIZE;
			try {
				bufin.setClosed();
			} catch (Exception e) {
				
			} // this ensures anyone waiting for bufin to be available will terminate
			writeRestrictor = null;
			bufin = null;
			bufout = null;
			writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
			bufin = new HoleyBigBuffer(NodeLink.this, parw.getMinPacketsToRetain(), bufferSize, postfix);
			bufout = new ContinuousByteOutputStream(DEFAULT_MAX_DATA_PER_WRITE);
		}

	final String postfixMain = Node.nextUUID("NL");
	String postfix = postfixMain + " <>";
	String purename = "unnamed";
	public void setFriendlyName(String name)
	{
		String oldname = purename;
		purename = name;
		this.postfix = postfixMain + " <" + name + ">";
		if (oldname.isEmpty())
		{
			System.out.println("[NodeLink " + getConnectionID() + "] NL renamed to " + this);
		} else
		{
			System.out.println("[NodeLink " + getConnectionID() + "] NL " + oldname + " renamed to " + this);
		}
		if (name.startsWith("EOL") || name.startsWith("Temporary"))
		{
			suppressErrorPrintouts = true;
		}
	}
	public String getFriendlyName()
	{
		return purename;
	}
	final Object dead_LOCK = new Object();
	boolean dead = false;
	boolean amclient = false;

	final BlockingObjectInputStream<byte[]> acks = new BlockingObjectInputStream<byte[]>();
	final BlockingObjectInputStream<byte[]> infos = new BlockingObjectInputStream<byte[]>();
	final BlockingObjectInputStream<byte[]> resends = new BlockingObjectInputStream<byte[]>();
	long clock_skew = 0;
	int REMOTE_PROTOCOL_VERSION;

	final static Object keys_LOCK;

	// session key counters
	static int keys, trkeys;

	static
	{
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		System.setProperty("networkaddress.cache.ttl", "5");

		// make sure the clock is initialised before it is used
		TimingClock.currentTimeMillis();

		keys_LOCK = new Object();
		keys = Node.MACHID * 100000;
		System.out.println("[NL MachID / Keys ID] " + Node.MACHID + " / " + keys);
		trkeys = (int) (System.currentTimeMillis() % 1000000);
		trkeys *= 100;
		trkeys += 9;
	}

	SymbioticManager terminateInTandemManager;

	public static int peekNextSessionKey()
	{
		return keys;
	}

	private static int nextSessionKey()
	{
		synchronized (NodeLink.keys_LOCK)
		{
			int next = keys;
			keys += 10;
			if (keys > 2e9)
			{
				keys = 0;
			}
			return next;
		}
	}

	public int getConversation()
	{
		if (conversation == null)
		{
			return 0;
		}
		return conversation.key;
	}

	public String getConnectionID()
	{
		return "NLC:" + getConversation();
	}

	private static int nextTempResponseKey()
	{
		synchronized (NodeLink.keys_LOCK)
		{
			int next = trkeys;
			trkeys += 10;
			if (trkeys > 2e9)
			{
				trkeys = 0;
			}
			return next;
		}
	}

	public String getTransportInfo()
	{
		try {
			Transport t = me.getTransportForNode(target);
			if (t == null) {
				return "NoTransport";
			} else {
				if (isProxiedConnection())
				{
					return "(proxied) " + getHumanReadableTransportSpecificConnectionInfo();
				} else
				{
					return "(transport) " + getHumanReadableTransportSpecificConnectionInfo();
				}
			}
		} catch (Exception x) {
			return "UnknownTransport"; 
		}
	}

	public String getHumanReadableTransportSpecificConnectionInfo() {
		Transport t = me.getTransportForNode(target);
		return t.getHumanReadableTransportSpecificConnectionInfoFor(target);
	}

	public Node getTargetNode()
	{
		return target;
	}

	public Node getMyNode()
	{
		return me;
	}

	@Override
	public void symbioticTermination(boolean immediate)
	{
		stopSymbiotic(this, immediate);
	}

	@Override
	public void setSymbioticManager(SymbioticManager symbioticManager)
	{
		terminateInTandemManager = symbioticManager;
	}

	final Object flowChange_LOCK = new Object();
	public void setUseFlowControl(boolean b)
	{
		synchronized(flowChange_LOCK) {
			if (b) {
				if (this.flow == null) {
					this.flow = benchedFlow;
					benchedFlow = null;
				}
			} else {
				if (this.flow != null) {
					benchedFlow = this.flow;
					this.flow = null;
				}
			}
		}
	}

	public boolean isUsingFlowControl()
	{
		return this.flow != null;
	}

	public double getCurrentFlowRateKB()
	{
		NodeLinkFlowController myflow = flow;
		return myflow == null ? 0 : myflow.getRateKbPerSec();
	}

	public boolean replaceTransportWithTransportFrom(	final NodeLink nl, final InputStream tin, final OutputStream tout, final int fwdID, final boolean useFlowControl)
	{
		boolean success;
		long suppressID = new Random().nextLong();
		try {
			suppressFinishMessages(suppressID, true);
			suppressFinishMessages(suppressID, true);

			me.setOrphanPacketListener(null);
			nl.getMyNode().setOrphanPacketListener(null);
			try {
				System.out.println("[NL Transport Replace] Synchronising...");
				System.out.println("[NL Transport Replace] NL to keep is " + this);
				System.out.println("[NL Transport Replace] Pulling transport into " + this + " from " + nl);

				System.out.println("[NL Transport Replace] Initial Sync");
				StreamUtils.writeInt(tout, 0);
				tout.flush();
				StreamUtils.readInt(tin);

				try {
					System.out.println("[NL Transport Replace] Replacing transport");
					System.out.println("[NL Transport Replace] Disabling QuietManager temporarily");
					QuietManager.disableGloballyFor(45000);
					Node copyhome = nl.getMyNode();
					Node copytarget = nl.getTargetNode();
					System.out.println("[NL Transport Replace] Clearing");
					try {
						nl.clearNodeAndStop("closing shell to replace transport with " + nl.getTransportInfo());
					} catch (Throwable t) {
						t.printStackTrace();
					}
					System.out.println("[NL Transport Replace] Disabling QuietManager temporarily");
					QuietManager.disableGloballyFor(120000);
	
					copyhome.waitUntilNoPacketsFor(600, null, 120000);
					StreamUtils.writeInt(tout, 0);
					tout.flush();
					StreamUtils.readInt(tin);
	
					System.out.println("[NL Transport Replace] Pre Switch Sync");
	
					setUseFlowControl(useFlowControl);
					getMyNode().swapTransportForNode(getTargetNode(), copyhome, copytarget, fwdID);
					System.out.println("[NL Transport Replace] Post Switch");
					System.out.println("[NL Transport Replace] Replaced, shutting down old");
					this.stats = nl.stats;
					nl.stats = new NodeLinkStats();
					nl.suppressErrorPrintouts = true;
	
					System.out.println("[NL Transport Replace] Reinstating QuietManager soon");
					QuietManager.disableGloballyFor(45000);
	
					success = true;
				} catch (Exception x) {
					x.printStackTrace();
					success = false;
				}
				System.out.println("[NL Transport Replace] Resynchronising...");
				StreamUtils.writeInt(tout, 1);
				tout.flush();
				StreamUtils.readInt(tin);
				System.out.println("[NL Transport Replace] Done (" + (success ? "Successful" : "Failed") + ")");

				me.setOrphanPacketListener(ORPHANS);
				System.out.println("[NL Transport Replace] Forcing retransmission to avoid data delays");
				requestResend = true;
			} catch (IOException x) {
				System.out.println("[NodeLink] Replacing transports failed: " + x);
				if (!(x instanceof EOFException) && !"Bad message size".equals(x.getMessage()))
					x.printStackTrace();
				me.setOrphanPacketListener(ORPHANS);
				return false;
			}
		} finally {
			suppressFinishMessages(suppressID, false);
			suppressFinishMessages(suppressID, false);
		}
		return success;
	}

	class ContinuousSendThread extends Thread
	{
		final byte[]					data;
		final NodeLinkConversation		tempConversation;
		final Node						remoteNode;
		final boolean					closeConversation;
		int timeoutMs;

		public ContinuousSendThread(byte[] data, NodeLinkConversation tempConversation, Node remoteNode, boolean closeConversation, int timeoutMs)
		{
			this.data = data;
			this.tempConversation = tempConversation;
			this.remoteNode = remoteNode;
			this.closeConversation = closeConversation;
			this.timeoutMs = timeoutMs;
			this.setName("NL short lived ContinousSendThread");
		}

		boolean die = false;

		public void die()
		{
			die = true;
		}

		@Override
		public void run()
		{
			if (timeoutMs > 120000)
			{
				System.out.println("[NodeLink Global] Warning: ContinuousSendThread was asked to timeout after " + timeoutMs + ", limit was instead set to " + 120000);
				timeoutMs = 1000 * 120;
			}
			int count = timeoutMs / 250;

			if (me.getTransportForNode(remoteNode).isReliable())
			{
				for (int i = 0; i < 2 && !die && !dead; i++)
				{
					try
					{
						me.sendToSpecific(data, remoteNode, tempConversation, timeoutInitial == 0 ? 10000 : timeoutInitial);
						Thread.sleep(50);
					}
					catch (NoEndpointException e)
					{
						// no chance, there is no endpoint
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
				}
				for (int i = 0; i < count && !die && !dead; i++)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
				}
			} else
			{
				for (int i = 0; i < 4 && !die && !dead; i++)
				{
					try
					{
						me.sendToSpecific(data, remoteNode, tempConversation, timeoutInitial == 0 ? 10000 : timeoutInitial);
						Thread.sleep(50);
					}
					catch (NoEndpointException e)
					{
						// no chance, there is no endpoint
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
				}
				for (int i = 0; i < count && !die && !dead; i++)
				{
					try
					{
						Thread.sleep(250);
						me.sendToSpecific(data, remoteNode, tempConversation, timeoutInitial == 0 ? 10000 : timeoutInitial);
					}
					catch (NoEndpointException e)
					{
						// no chance, there is no endpoint
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
				}
			}
			if (closeConversation)
			{
				try {
					me.setConversationClosed(tempConversation, "closing temporary conversation, moving to " + conversation);
				} catch (Node.ConversationClosedException x) {
				}
			}
		}
	}

	private NodeLinkFlowController createFlowController() {
		return new NodeLinkBEFController2();
	}

	/**
	 * Create a new NodeLink to a remote node using whatever transports are available
	 * 
	 * This is a blocking method.
	 * 
	 * @see #NodeLink(Node, Node, boolean, boolean)
	 */
	public NodeLink(Node home, Node remote) throws Exception
	{
		this(home, remote, false, false);
	}

	/**
	 * Create a new NodeLink to a remote node using whatever transports are available
	 * 
	 * This is a blocking method.
	 * 
	 * @param flowControlled Flow rate control is used for all writes on this Node
	 * @param verifyConnection Ensure the UDP reliability level is good enough for fast flow control (slow UDP is still available if this parameter is false
	 */
	public NodeLink(Node home, Node remote, boolean flowControlled, boolean verifyConnection) throws Exception
	{
		this(home, remote, -1000000000, 10000, 180000, flowControlled, verifyConnection);
	}

	/**
	 * Create a new NodeLink to a remote node using whatever transports are available
	 * 
	 * This is a blocking method.
	 * 
	 * @param initialTimeout How long we will wait to get the first confirmation packet from the remote side.  If this
	 * timeout passes, then the entire connection will fail, and we will throw a NoResponseException
	 * @param reconnectTimeout If the connection goes down, then this is how long we will wait for the link to resume
	 * for, before marking NodeLink as dead.
	 * @param flowControlled Flow rate control is used for all writes on this Node
	 * @param verifyConnection Ensure the UDP reliability level is good enough for fast flow control (slow UDP is still available if this parameter is false
	 */
	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout, boolean flowControlled, boolean verifyConnection) throws Exception
	{
		this(home, remote, -1000000000, initialTimeout, reconnectTimeout, flowControlled, verifyConnection);
	}

	/**
	 * Create a new NodeLink to a remote node using whatever transports are available
	 * 
	 * This is a blocking method.
	 * 
	 * @param generalGroup The general conversation where NL connection requests come
	 * @param initialTimeout How long we will wait to get the first confirmation packet from the remote side.  If this
	 * timeout passes, then the entire connection will fail, and we will throw a NoResponseException
	 * @param reconnectTimeout If the connection goes down, then this is how long we will wait for the link to resume
	 * for, before marking NodeLink as dead.
	 * @param flowControlled Flow rate control is used for all writes on this Node
	 * @param verifyConnection Ensure the UDP reliability level is good enough for fast flow control (slow UDP is still available if this parameter is false
	 */
	public NodeLink(Node home, Node remote, int generalGroup, int initialTimeout, long reconnectTimeout, boolean flowControlled, boolean verifyConnection) throws Exception
	{
		System.out.println("[NodeLink " + getConnectionID() + "] new outgoing connection " + postfix + " made from " + home);

		home.setNoRetryOnBrokenTransport(false);

		this.flow = this.createFlowController();

		setUseFlowControl(flowControlled);
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), DEFAULT_BUFFER_SIZE, postfix);

		this.timeoutInitial = initialTimeout;
		this.timeout = reconnectTimeout;
		this.amclient = true;

		me = home;
		me.setOrphanPacketListener(ORPHANS);

		// get a one off conversation to connect to
		NodeLinkConversation tempConversation = new NodeLinkConversation(nextTempResponseKey());
		this.conversation = tempConversation;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamUtils.writeStringUTF8(bout, home.getUID());
		StreamUtils.writeInt(bout, tempConversation.key);
		StreamUtils.writeInt(bout, 6);
		StreamUtils.writeLong(bout, System.currentTimeMillis()); // for clock skew detection

		// get ready to recieve so that we don't miss the reply when it comes
		// (the reply is what tells us how things are going to be configured
		me.setConversationOpen(tempConversation);

		NodeLinkConversation GROUP_NEW_CONV = new NodeLinkConversation(generalGroup);

		ContinuousSendThread cst = new ContinuousSendThread(bout.toByteArray(), GROUP_NEW_CONV, remote, false, (int) timeoutInitial);
		cst.start();

		byte[] p;
		try
		{
			p = home.nextPacketFromSpecific(tempConversation, timeoutInitial, null);
		}
		finally
		{
			if (cst != null)
			{
				cst.die();
			}
		}

		if (p == null)
		{
			try {
				bufin.setClosed();
			} catch (Throwable t) {
				
			}
			try {
				home.setConversationClosed(tempConversation, "failed to read initial packet on NL, no one is responding");
			} catch (Throwable t) {
				
			}
			throw new NoResponseException("No one is responding (me=" + me + ") (tempConv=" + tempConversation + ")");
		}

		String realRemoteNode = null;

		if (p.length == 0)
		{
			REMOTE_PROTOCOL_VERSION = 1;
			clock_skew = 0;
		} else
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(p);
			REMOTE_PROTOCOL_VERSION = StreamUtils.readInt(bin);
			setRemoteClock(StreamUtils.readLong(bin)); // clock skew detection
			if (REMOTE_PROTOCOL_VERSION >= 3)
			{
				// request the same unconfirmed data as the reply, to avoid getting so much
				// that we never process the keepalives
				// and therefore can't send the ACKs that let us write more
				int remoteMaxUnackedData = readPositiveInt(bin, "max unacked data");
				StreamUtils.readInt(bin); // not used but serialised
				int remoteMaxDataPerWrite = readPositiveInt(bin, "max data per write");
				int remoteBufferSize = readPositiveInt(bin, "buffer size");
				DEFAULT_MAX_UNACKED_DATA = remoteMaxUnackedData;
				DEFAULT_MAX_DATA_PER_WRITE = remoteMaxDataPerWrite;
				DEFAULT_BUFFER_SIZE = remoteBufferSize;
				/* this also recreates the bufout / writerestrictor / holeybigbuffer */
				recreateBuffersFromRemoteSpecification();
				conversation = new NodeLinkConversation(StreamUtils.readInt(bin));
				conversationKeepalive = new NodeLinkConversation(StreamUtils.readInt(bin));
				conversationAck = new NodeLinkConversation(StreamUtils.readInt(bin));
				conversationResend = new NodeLinkConversation(StreamUtils.readInt(bin));
				home.setConversationOpen(conversation);
				home.setConversationOpen(conversationKeepalive);
				home.setConversationOpen(conversationAck);
				home.setConversationOpen(conversationResend);

				byte b[] = new byte[4];
				ByteArrayUtils.writeInt(b, 0, 0x3053AD1);
				ContinuousSendThread establishThread = new ContinuousSendThread(b, tempConversation, remote, true, 10000);
				establishThread.start();
			}

			if (REMOTE_PROTOCOL_VERSION > 5)
			{
				realRemoteNode = StreamUtils.readNStringUTF8(bin, 1000);
			}
		}

		// this new node link will only ever connect to this remote node
		target = remote;
		
		System.out.println("[NodeLink " + getConnectionID() + "] NL Client established connection, (local " + me + ") (remote " + remote + ", real " + realRemoteNode + ") (conn "
				+ postfix + ")");

		if (flowControlled && verifyConnection) checkPacketLoss();

		stats.sessionStarted = System.currentTimeMillis();

		startStreams(tempConversation);
	}

	private void checkPacketLoss() throws Exception
	{

		System.out.println("[NodeLink " + getConnectionID() + "] Checking packet loss on UDP connection");

		if (PACKET_LOSS_DEBUG_TIME_SECS != 0)
		{
			packet_loss_time = PACKET_LOSS_DEBUG_TIME_SECS * 1000;
		}
		int packet_loss_packets = (packet_loss_time / 1000) * packet_loss_packets_per_sec;

		System.out.println("[NodeLink " + getConnectionID() + "] Checking packet loss, will run for " + packet_loss_time + "ms, covering " + packet_loss_packets + " packets");

		byte[] dat = new byte[5];

		long total_T = packet_loss_time;
		long packet_T = total_T / packet_loss_packets;

		PacketLossTestThread plt = new PacketLossTestThread(packet_loss_packets);
		plt.start();

		for (int i = 0; i < packet_loss_packets; i++)
		{
			ByteArrayUtils.writeInt(dat, 0, i);
			// The receiver will stop trying to receive the total number once it reaches its limit
			me.sendToSpecific(dat, target, conversation, 1);
			if (PACKET_LOSS_SIMULATE_FAILURE) break;
			try
			{
				Thread.sleep(packet_T);
			}
			catch (Throwable t)
			{
			}
		}

		plt.join();

		if (plt.received < packet_loss_packets / 2)
		{
			throw new HighPacketLossException("[NodeLink] Too much packet loss in network connection (likely firewall blocking)");
		}
	}

	// The amount of time in ms the packet loss test runs for
	int packet_loss_time = 15000;

	// The rate at which packet loss test packets are sent
	final int packet_loss_packets_per_sec = 10;

	static final Object duplicate_LOCK = new Object();
	static Cache<String, String> duplicateEstablishes = new Cache<String, String>("NL Duplications", 5000);

	class PacketLossTestThread extends Thread
	{
		final int expected_packets;

		public PacketLossTestThread(int expected_packets)
		{
			this.expected_packets = expected_packets;
		}

		int outOfSeq = 0;
		int missed = 0;
		int received = 0;
		int expected = 0;

		@Override
		public void run()
		{
			long overall = packet_loss_time + 3000;
			long T = TimingClock.currentTimeMillis() + overall;

			while (TimingClock.currentTimeMillis() < T)
			{
				byte[] dat = me.nextPacketFromSpecific(conversation, Math.min(T - TimingClock.currentTimeMillis(), 4000));
				if (dat == null)
				{
					// data can be missed because packets are truly missing
					// or because network adapters are not yet available
					System.out.println("[NodeLink " + getConnectionID() + "] MISSING packet on loss test (timed out)");
				} else
				{
					if (dat.length != 5)
					{
						// bad packet!
						System.out.println("[NodeLink " + getConnectionID() + "] BAD packet on loss test: len=" + dat.length);
						continue;
					}
					int packet = ByteArrayUtils.readInt(dat, 0);
					System.out.println("[NodeLink " + getConnectionID() + "] loss test packet: " + packet);
					if (packet < expected)
					{
						outOfSeq++;
					} else if (packet == expected)
					{
						// this is what we expect
						received++;
					} else if (packet > expected)
					{
						missed += packet - expected;
						received++;
					}
					expected = Math.max(expected, packet + 1);
				}
				if (received == expected_packets)
				{
					// we have received all our packets
					break;
				}
			}
			System.out.println("[NodeLink " + getConnectionID() + "] Packet loss report:");
			System.out.println("[NodeLink " + getConnectionID() + "] -- received: " + received + "/" + expected_packets);
			System.out.println("[NodeLink " + getConnectionID() + "] -- missed: " + missed);
			System.out.println("[NodeLink " + getConnectionID() + "] -- out of sequence (old): " + outOfSeq);
		}
	}

	/**
	 * For connection to whatever nodes are available from here
	 * 
	 * @see #NodeLink(Node, Node, boolean, boolean)
	 */
	public NodeLink(Node home) throws Exception
	{
		this(home, false, false);
	}

	/**
	 * For connection to whatever nodes are available from here
	 * 
	 * This is a blocking method.
	 * 
	 * @param flowControlled Flow rate control is used for all writes on this Node
	 * @param verifyConnection Ensure the UDP reliability level is good enough for fast flow control (slow UDP is still available if this parameter is false
	 */
	public NodeLink(Node home, boolean flowControlled, boolean verifyConnection) throws Exception
	{
		this(home, -1000000000, 10000, 180000, flowControlled, verifyConnection);
	}

	/**
	 * Use to wait for another peer to connect to us.  We will then accept the request.
	 * 
	 * We will wait for a new connection request, but only for the initialTimeout period.
	 * 
	 * Once a connection has been established, but the connection then dies, we will pause for the reconnectTimeout
	 * duration, to see if the remote peer should reconnect.  If this timeout expires without reconnection, then we will
	 * terminate the link.  Wait forever on reconnect by setting reconnectTimeout very high.
	 * 
	 * This is typically used for accepting connections from Nodes
	 */
	public NodeLink(Node home, int initialTimeout, long reconnectTimeout, boolean flowControlled, boolean verifyConnection) throws Exception
	{
		this(home, -1000000000, initialTimeout, reconnectTimeout, flowControlled, verifyConnection);
	}

	/**
	 * This is only used when we distinguish between multiple end points that may be hosting NodeLinks
	 */
	public NodeLink(Node home, int generalGroup, int initialTimeout, long reconnectTimeout, boolean flowControlled, boolean verifyConnection) throws Exception {
		home.setNoRetryOnBrokenTransport(false);
	
		this.flow = this.createFlowController();
	
		setUseFlowControl(flowControlled);
	
		this.timeoutInitial = initialTimeout;
		this.timeout = reconnectTimeout;
	
		me = home;
		me.setOrphanPacketListener(ORPHANS);
	
		NLFullPacket packet = home.oneOffFullPacket(new NodeLinkConversation(generalGroup), timeoutInitial, timeoutInitial + timeout, null);
	
		if (packet == null)
		{
			throw new NoResponseException("No one is responding");
		}
	
		/* handling initial packet */
	
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), DEFAULT_BUFFER_SIZE, postfix);
	
		System.out.println("[NodeLink " + getConnectionID() + "] new connection accepted by " + home.getUID() + " " + postfix);
	
		ByteArrayInputStream bin = new ByteArrayInputStream(packet.data);
		target = new Node(StreamUtils.readNStringUTF8(bin, 100000)); // max 100k unique node string length
	
		System.out.println("[NodeLink " + getConnectionID() + "] NL Server established connection, (local " + me.getUID() + ") (remote " + target + ") (conn " + postfix + ")");
	
		// the remote side listens for our reply on this conversation
		NodeLinkConversation respondOnConversation = new NodeLinkConversation(StreamUtils.readInt(bin));
	
		REMOTE_PROTOCOL_VERSION = StreamUtils.readInt(bin);
		if (REMOTE_PROTOCOL_VERSION >= 2) setRemoteClock(StreamUtils.readLong(bin)); // clock skew detection
	
		// clash protection
	
		String newConnectionRequestID = target.toString() + "/" + respondOnConversation;
		synchronized (duplicate_LOCK)
		{
			if (duplicateEstablishes.containsKey(newConnectionRequestID))
			{
				// the same node/conversation combination already asked to establish a link
				throw new DuplicateNlException(newConnectionRequestID);
			}
			duplicateEstablishes.add(newConnectionRequestID, newConnectionRequestID);
		}
	
		/*
		 * ready the base conversations
		 */
		this.conversation = new NodeLinkConversation(nextSessionKey());
		this.conversationKeepalive = new NodeLinkConversation(conversation.key + 1);
		this.conversationAck = new NodeLinkConversation(conversation.key + 2);
		this.conversationResend = new NodeLinkConversation(conversation.key + 3);
	
		me.setConversationOpen(conversation);
		me.setConversationOpen(conversationKeepalive);
		me.setConversationOpen(conversationAck);
		me.setConversationOpen(conversationResend);
	
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int PROTOCOL_VERSION = 6;
		StreamUtils.writeInt(bout, PROTOCOL_VERSION);
		StreamUtils.writeLong(bout, System.currentTimeMillis()); // for clock skew detection
		StreamUtils.writeInt(bout, DEFAULT_MAX_UNACKED_DATA);
		StreamUtils.writeInt(bout, -1); // write rate no longer used
		StreamUtils.writeInt(bout, DEFAULT_MAX_DATA_PER_WRITE);
		StreamUtils.writeInt(bout, DEFAULT_BUFFER_SIZE);
		StreamUtils.writeInt(bout, conversation.key);
		StreamUtils.writeInt(bout, conversationKeepalive.key);
		StreamUtils.writeInt(bout, conversationAck.key);
		StreamUtils.writeInt(bout, conversationResend.key);
		StreamUtils.writeStringUTF8(bout, me.getUID());
	
		// ready to recieve response on any thread
		me.setConversationOpen(respondOnConversation, 15000);
		ContinuousSendThread establishThread = new ContinuousSendThread(bout.toByteArray(), respondOnConversation, target, false, 10000);
		establishThread.start();
	
		me.nextPacketFromSpecific(respondOnConversation, timeoutInitial == 0 ? 10000 : timeoutInitial, null); // this thing will be closed remotely
		establishThread.die();
	
		// get rid of this temporary conversation
		try {
			me.setConversationClosed(respondOnConversation, "closing temporary conversation, moving to " + conversation);
		} catch (Node.ConversationClosedException e1) {
			// We don't need to store this exception
		}

		// verify our reliability
		if (flowControlled && verifyConnection) checkPacketLoss();
	
		stats.sessionStarted = System.currentTimeMillis();
	
		startStreams(respondOnConversation);
	}

	private static int readPositiveInt(InputStream in, String what) throws IOException
	{
		int value = StreamUtils.readInt(in);
		if (value <= 0)
		{
			throw new IOException("Invalid " + what + " from remote side: " + value);
		}
		return value;
	}

	private void setRemoteClock(long theirtime)
	{
		clock_skew = System.currentTimeMillis() - theirtime;
		if (VERBOSE_CLOCK_SKEW)
		{
			System.out.println("Clock skew is " + clock_skew + "ms");
		}
	}

	private String[] getStandardOobNames()
	{
		return getStandardOobNames(null);
	}

	private String[] getStandardOobNames(String[] oobs)
	{
		return oobs;
	}

	private byte[][] getStandardOobDatas()
	{
		return getStandardOobDatas(null);
	}

	private byte[][] getStandardOobDatas(byte[][] oobs)
	{
		return oobs;
	}

	final Object ooblisteners_LOCK = new Object();
	final ArrayList<NodelinkOutOfBandListener> ooblisteners = new ArrayList<NodelinkOutOfBandListener>();

	public void addOutOfBandListener(NodelinkOutOfBandListener l)
	{
		synchronized (ooblisteners_LOCK)
		{
			ooblisteners.add(l);
		}
	}

	@Override
	public void outOfBandData(String key, byte[] data)
	{
		synchronized (ooblisteners_LOCK)
		{
			try {
				for (NodelinkOutOfBandListener ooblistener : ooblisteners)
				{
					ooblistener.outOfBandData(key, data);
				}
			} catch (Exception e) {
				
			}
		}
	}

	public void sendOutOfBandData_Unecrypted(String name, byte[] data)
	{
		if (REMOTE_PROTOCOL_VERSION >= 2)
		{
			InfiniteLoop il2 = new InfiniteLoop();
			while (!dead)
			{
				il2.LOOP();
				try
				{
					me.sendToSpecific(null, target, conversation, timeout / 5, this, getStandardOobNames(new String[] { name }), getStandardOobDatas(new byte[][] { data }));
					return;
				}
				catch (Exception e)
				{
				}
			}
		} else
			return;
	}

	public InputStream getInputStream()
	{
		return bufin;
	}

	public OutputStream getOutputStream()
	{
		return bufout;
	}

	public void setBandwidthLimit(int kbPerSec)
	{
		fbl.setKBsec(kbPerSec);
	}

	public void setInitialRateKbPerSec(int kbPerSec)
	{
		System.out.println("[NodeLink " + getConnectionID() + "] Initial rate set to greater of " + kbPerSec);
		if (flow != null)
		{
			flow.setInitialRateKbPerSec(kbPerSec);
		}
	}

	double bwTotalBytes = 0;
	long bwLastPeriodStart = TimingClock.currentTimeMillis();
	final double bwValidSize = 50000;
	double bwMaxKBpsProxied = 0, bwMaxKBpsDirect = 0;
	final DecimalFormat df = new DecimalFormat("###############0.###");

	private void trackBandwidth(int bytesRead)
	{
		bwTotalBytes += bytesRead;
		if (bwTotalBytes > bwValidSize)
		{
			long now = TimingClock.currentTimeMillis();
			double secs = (now - bwLastPeriodStart) / 1000.;
			if (secs >= 0.005)
			{
				double KBps = bwTotalBytes / 1024 / secs;
				if (isUsingFlowControl())
				{
					if (KBps > bwMaxKBpsDirect)
					{
						bwMaxKBpsDirect = KBps;
						System.out.println("[NodeLink " + getConnectionID() + "] Connection max KBPS (direct) is now " + df.format(bwMaxKBpsDirect) + " (" + secs + "s)");
					}
				} else
				{
					if (KBps > bwMaxKBpsProxied)
					{
						bwMaxKBpsProxied = KBps;
						System.out.println("[NodeLink " + getConnectionID() + "] Connection max KBPS (proxied) is now " + df.format(bwMaxKBpsProxied) + " (" + secs + "s)");
					}
				}
			}

			bwTotalBytes = 0;
			bwLastPeriodStart = now;
		}
	}

	public int getMaxReadRateProxiedKBps()
	{
		return (int) bwMaxKBpsProxied;
	}

	public int getMaxReadRateDirectKBps()
	{
		return (int) bwMaxKBpsDirect;
	}
	private final List<Function<String, NLThread>> nlThreadCreators = Arrays.asList(name -> new PacketReader(name),
            name -> new PacketWriter(name),
            name -> new KeepaliveReader(name),
            name -> new KeepaliveWriter(name),
            name -> new AckReader(name),
            name -> new AckWriter(name),
            name -> new ResendReader(name),
            name -> new ResendWriter(name),
            name -> new PacketResender(name));
	private List<NLThread> nlThreadsForStreams;
	private void startStreams(NodeLinkConversation tempConv)
	{
		System.out.println("[NodeLink " + getConnectionID() + "] Established " + getTransportInfo() + " (mynode=" + me.getUID() + ") (tempConv=" + tempConv + ") (establishedConv="
				+ conversation + ")");
		
		synchronized(nlThreadCreators) {
			nlThreadsForStreams = nlThreadCreators.parallelStream()
				.map(creator -> creator.apply(postfix))
				.collect(Collectors.toList());
		}

		QuietManager qm = QuietManager.get();
		qm.seen(conversation);
		qm.seen(conversationKeepalive);
		qm.seen(conversationResend);
		qm.seen(conversationAck);
		qm.registerNodeLink(this);
	}

	boolean requestResend = false;

	// other code can poll to detect link status
	// use of these should be very minimal, they can only ever give
	// an idea of what the status was at the last point (especially
	// on a network change!)
	final Object linkstatus_LOCK = new Object();
	boolean linkOK = true;
	long linkLastDown = 0;
	ArrayList<NodeLinkStatusListener> linkListeners = new ArrayList<NodeLinkStatusListener>();

	public boolean addLinkStatusListener(NodeLinkStatusListener l)
	{
		synchronized (linkstatus_LOCK)
		{
			if (linkListeners.contains(l))
			{
				return false;
			} else
			{
				linkListeners.add(l);
				try {
					if (dead)
					{
						l.linkDead(this, "Setting initial status");
					} else if (linkOK)
					{
						l.linkOK(this);
					} else
					{
						l.linkDown(this, new Throwable("Setting initial status"));
					}
				} catch (Throwable t) {
					
				}
				return true;
			}
		}
	}

	public void removeAllLinkStatusListeners()
	{
		synchronized (linkstatus_LOCK)
		{
			linkListeners = new ArrayList<NodeLinkStatusListener>();
		}
	}

	@Override
	public void transportLinkDown(Throwable reason)
	{
		linkDown(reason);
	}

	@Override
	public void transportLinkOK()
	{
	}

	public void linkDown(Throwable reason)
	{
		synchronized (linkstatus_LOCK)
		{
			// only the first report of a link going down is acted upon
			if (linkOK)
			{
				linkOK = false;
				if (!suppressErrorPrintouts)
				{
					System.out.println("[NodeLink] LINK WENT DOWN " + this + " (" + reason + ") (dead=" + dead + ") (ll=" + linkListeners.size() + ")");
				}

				resetWithQuietManager();

				stats.diedTimes++;
				if (reason != null)
				{
					if (!(reason instanceof IOException) && !(reason instanceof NoDataReceivedException))
					{
						reason.printStackTrace();
					}
				}
				linkLastDown = System.currentTimeMillis();
				if (!dead)
				{
					// tell the listeners what happened
					for (int i = 0; i < linkListeners.size(); i++)
					{
						NodeLinkStatusListener l = linkListeners.get(i);
						System.out.println("[NodeLink " + getConnectionID() + "] Notifying " + i + " of " + linkListeners.size() + " = " + l);
						l.linkDown(this, reason);
					}
				}
			}
		}
	}

	public void linkOK()
	{
		synchronized (linkstatus_LOCK)
		{
			if (!linkOK)
			{
				linkOK = true;
				System.out.println("LINK OK " + this);
				requestResend = true;

				// just successfully read data
				// we can assume the link is OK
				if (!dead)
				{
					for (NodeLinkStatusListener linkListener : linkListeners)
					{
						linkListener.linkOK(this);
					}
				}
			}
		}
	}

	class KeepaliveReader extends NLThread
	{
		public KeepaliveReader(String postfix)
		{
			super("KeepaliveReader-" + postfix);
		}

		@Override
		public void run()
		{
			InfiniteLoop il = new InfiniteLoop();

			try
			{

				while (!dead)
				{
					il.LOOP();
					if (VERBOSE_KEEPALIVE)
					{
						System.out.println("Keepalive received on " + postfix);
					}
					byte[] p = me.nextPacketFromSpecific(conversationKeepalive, timeout, NodeLink.this);
					if (p == null)
					{
						// no keepalive arrived within the timeout, so the remote side is presumed gone
						// and the link is marked as dead
						if (VERBOSE_KEEPALIVE)
						{
							System.out.println("Keepalive timed out on " + postfix + " marking NL as dead and exiting");
						}
						channelDied("[KeepaliveReader " + getConnectionID() + "] timed out (no keepalive packet within " + timeout + " on conversation " + conversationKeepalive + ")",
								false);
						break;
					}

					if (p.length > 0)
					{
						trackBandwidth(p.length);
						try
						{
							long status = ByteArrayUtils.readLong(p, 0);
							if (status == -1111111111)
							{
								channelDied("Gracefully terminated from the remote side", true);
								continue;
							}
							long rttEchoTime = ByteArrayUtils.readLong(p, 8);
							byte[] packet = new byte[10];
							ByteArrayUtils.writeShort(packet, 0, CMD_REPLY_RTT);
							ByteArrayUtils.writeLong(packet, 2, rttEchoTime);
							acks.add(packet);
							if (VERBOSE_FYI)
							{
								System.out.println("[NL Keepalive] FYI received for " + status);
							}
							bufin.fyi(status);

						}
						catch (Exception x)
						{
							// a short packet is ignored
						}
					}
				}
			}
			catch (Throwable t)
			{
				// the keepalive reader cannot continue, so the link is terminated
				try
				{
					Thread.sleep(100);
				}
				catch (Exception x)
				{
				}
				t.printStackTrace();
				channelDied("KeepaliveReader thread died " + t, true);
			}
		}
	}

	class KeepaliveWriter extends NLThread
	{
		public KeepaliveWriter(String postfix)
		{
			super("KeepaliveWriter-" + postfix);
		}

		@Override
		public void run()
		{
			long nextKeepalive = TimingClock.currentTimeMillis() - 100;
			byte[] empty = new byte[8 + 8];
			InfiniteLoop il = new InfiniteLoop();
			while (!dead)
			{
				il.LOOP();
				try
				{
					long notvalidated = written - writtenValid;
					long T = TimingClock.currentTimeMillis();
					if (VERBOSE_KEEPALIVE)
					{
						System.out.println("[KeepaliveWriter " + getConnectionID() + "] Checking for keepalive (" + T + " > " + nextKeepalive + ")");
					}
					if (T > nextKeepalive || (!amResending && notvalidated > 0 && T > lastDataWritten + 500))
					// keep sending more often while there is non validated data
					{
						if (VERBOSE_KEEPALIVE)
						{
							System.out.println("[KeepaliveWriter " + getConnectionID() + "] Keepalive sent, dead=" + dead);
						}
						if (!amResending && notvalidated > 0)
						{
							if (VERBOSE_FYI)
							{
								System.out.println("[NL Keepalive] FYI sent for " + written + " nv=" + notvalidated);
							}
							ByteArrayUtils.writeLong(empty, 0, written);
						} else
						{
							if (VERBOSE_FYI)
							{
								System.out.println("[NL Keepalive] FYI sent for keepalive only (rs=" + amResending + ") nv=" + notvalidated);
							}
							ByteArrayUtils.writeLong(empty, 0, 0);
						}
						ByteArrayUtils.writeLong(empty, 8, System.currentTimeMillis());
						me.sendToSpecific(empty, target, conversationKeepalive, timeout, NodeLink.this, getStandardOobNames(), getStandardOobDatas(), true);
					}

					/* UPDATE NEXT KEEPALIVE AFTER POSSIBLY SENDING ONE */
					T = TimingClock.currentTimeMillis();
					if (T > nextKeepalive)
					{
						if (isUsingFlowControl())
						{
							nextKeepalive = T + 750;
						} else
						{
							nextKeepalive = T + KEEPALIVE_WRITE_EVERY;
						}
					}
					if (Math.abs(T - nextKeepalive) > KEEPALIVE_WRITE_EVERY)
					{
						// time changed a lot
						nextKeepalive = T;
						if (VERBOSE_FYI)
						{
							System.out.println("System clock change, sending keepalive now");
						}
					}

					if (T < lastDataWritten)
					{
						lastDataWritten = T;
						if (VERBOSE_FYI)
						{
							System.out.println("System clock change, sending FYI now");
						}
					}
				}
				catch (Exception e)
				{
					channelDied();
				}
				try
				{
					// don't spin CPU
					Thread.sleep(250);
				}
				catch (Exception x)
				{
				}
			}
		}
	}

	boolean amResending = false;

	class ResendReader extends NLThread
	{
		public ResendReader(String postfix)
		{
			super("ResendReader-" + postfix);
		}

		long lastResendPoint = -1;
		long resendPointStartTime = -1;
		int sameResendPointCount = 0;

		@Override
		public void run()
		{
			Cache<Long, Long> seen = new Cache<Long, Long>("NodeLink", 500, false);
			try
			{
				InfiniteLoop il = new InfiniteLoop();
				while (!dead)
				{
					il.LOOP();
					byte[] p = me.nextPacketFromSpecific(conversationResend, timeout / 5, NodeLink.this);
					if (p != null)
					{
						linkOK(); // just successfully read data
						trackBandwidth(p.length);
						Long clock = ByteArrayUtils.readLong(p, 0);

						long start = ByteArrayUtils.readLong(p, 8);
						if (start == -1)
						{
							// slowdown request from the remote side
							NodeLinkFlowController myflow = flow;
							if (myflow != null)
							{
								myflow.packetLossDetected(-1, -1);
							}
							continue;
						}

						if (seen.get(clock) != null)
						{
							if (VERBOSE_RESEND)
							{
								System.out.println("[NL Resend Reader " + getConnectionID() + "] Disregarding resend request for " + start + " since seen " + clock + " before");
							}
							continue;
						} else
						{
							if (VERBOSE_RESEND)
							{
								System.out.println("[NL Resend Reader " + getConnectionID() + "] Accepting new resend request for " + start + " c=" + clock);
							}
						}

						if (start != lastResendPoint)
						{
							lastResendPoint = start;
							resendPointStartTime = TimingClock.currentTimeMillis();
							sameResendPointCount = 0;
						} else
						{
							sameResendPointCount++;
							if (VERBOSE_RESEND)
							{
								System.out.println("[NL Resend Reader " + getConnectionID() + "] Received same resend point again (n=" + sameResendPointCount + ")");
							}
						}

						if (sameResendPointCount >= 35)
						{
							long delta = TimingClock.currentTimeMillis() - resendPointStartTime;
							NodeLink.this.stop(getConnectionID() + " Excessive requests for the same resend point, remote side is not functioning correctly (" + delta + "ms)");
						}

						seen.add(clock, clock);
						long end = ByteArrayUtils.readLong(p, 16);
						long fyiHoleSize = ByteArrayUtils.readLong(p, 24);
						NodeLinkFlowController myflow = flow;
						if (myflow != null)
						{
							if (amResending) {
								myflow.packetLossDuringResendDetected(start, fyiHoleSize);
							} else {
								myflow.packetLossDetected(start, fyiHoleSize);
							}
						}
						if (VERBOSE_RESEND)
						{
							System.out.println("[NL Resend Reader " + getConnectionID() + "] Trying to configure new resend for " + start + " -> " + end + " (clock " + clock + ") (size "
									+ (end - start) + ")");
						}
						synchronized (resend_WAIT)
						{
							resendFirst = histy.getArrayFrom(start);
							resend_WAIT.notifyAll();
						}
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			catch (OutOfMemoryError x)
			{
				System.out.println(getConnectionID() + " NL out of memory in RReader");
			}
		}
	}

	class ResendWriter extends NLThread
	{
		public ResendWriter(String postfix)
		{
			super("ResendWriter-" + postfix);
		}

		@Override
		public void run()
		{
			InfiniteLoop il = new InfiniteLoop();
			while (!dead)
			{
				il.LOOP();
				byte[] pdat = null;
				try
				{
					pdat = resends.next();
				}
				catch (InterruptedException | IOException x)
				{
				}

				if (pdat != null)
				{
					InfiniteLoop il2 = new InfiniteLoop();
					while (!dead)
					{
						il2.LOOP();
						try
						{
							me.sendToSpecific(pdat, target, conversationResend, timeout / 5, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
							break;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
	}

	class AckWriter extends NLThread
	{
		public AckWriter(String postfix)
		{
			super("AckWriter-" + postfix);
		}

		@Override
		public void run()
		{
			new InfiniteLoop();
			while (!dead)
			{
				byte[] pdat = null;
				try
				{
					// flow control info packets take priority over acks
					if (infos.size() > 0)
					{
						pdat = infos.next();
					} else
					{
						pdat = acks.next();
					}
				}
				catch (InterruptedException | IOException | IndexOutOfBoundsException x)
				{
				}

				if (pdat != null)
				{
					InfiniteLoop il2 = new InfiniteLoop();
					while (!dead)
					{
						il2.LOOP();
						try
						{
							if (NodeLink.VERBOSE_ACKS)
							{
								System.out.println("Sending ACK");
							}
							me.sendToSpecific(pdat, target, conversationAck, timeout / 5, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
							break;
						}
						catch (Exception e)
						{
							if (NodeLink.VERBOSE_ACKS)
							{
								System.out.println("ACK FAILED! retrying...");
							}
							try
							{
								// don't spin cpu
								Thread.sleep(250);
							}
							catch (Throwable t)
							{
								
							}
						}
					}
					try
					{
						Thread.sleep(20);
					}
					catch (Throwable t)
					{
						
					}
				}
			}
		}
	}

	long latestRTT = 100;

	public long getLatestRTT()
	{
		return latestRTT;
	}

	// guards the smoothed RTT
	final Object rtt_LOCK = new Object();
	long lastRTTsmooth = -1, count = 0;

	public void rttMeasured(long rtt)
	{
		synchronized (rtt_LOCK)
		{
			if (rtt < 0)
			{
				System.out.println("[NL " + getConnectionID() + "] System clock changed produced erroneous RTT, ignoring (got" + rtt + ", current:"
						+ System.currentTimeMillis() + ")");
				return;
			}
			if (rtt > 30000)
			{
				System.out.println("[NL AckWriter " + getConnectionID() + "] System clock changed produced erroneous RTT, ignoring");
				return;
			}
			if (lastRTTsmooth == -1)
			{
				lastRTTsmooth = rtt;
			} else
			{
				lastRTTsmooth = (long) (lastRTTsmooth * 0.9 + rtt * 0.1);
			}
			stats.rttMeasured(lastRTTsmooth);
		}
	}

	class AckReader extends NLThread
	{
		public AckReader(String postfix)
		{
			super("AckReader-" + postfix);
		}

		@Override
		public void run()
		{
			UnqueuedSemaphore writeRestrictor = NodeLink.this.writeRestrictor;
			new InfiniteLoop();
			while (!dead)
			{
				byte[] p = me.nextPacketFromSpecific(conversationAck, timeout / 5, NodeLink.this);
				if (p != null)
				{
					linkOK(); // just successfully read data
					trackBandwidth(p.length);
					// This ack tells us that a certain amount of outstanding data has been recieved
					// and that we are now clear to write a certain amount again
					// and we can discard that amount from the unacked history buffer
					short type = ByteArrayUtils.readShort(p, 0);
					if (type == CMD_REPLY_RTT)
					{
						/* echo of the time written by the keepalive side */
						long mytime = ByteArrayUtils.readLong(p, 2);
						long newRTT = System.currentTimeMillis() - mytime;
						if (VERBOSE_RTT)
						{
							System.out.println("[NL RTT Echo] RTT=" + latestRTT + " >> " + newRTT + " (side=" + this.hashCode() + ")");
						}
						latestRTT = newRTT;
						continue;
					}
					else if (type == CMD_PACKETS_RECEIVED_PERIOD)
					{
						// the remote side reports how many packets per second it received
						long packetsPerSecond = ByteArrayUtils.readLong(p, 2);
						NodeLinkFlowController myflow = flow;
						if (myflow != null)
						{
							myflow.readRateMeasured(packetsPerSecond);
						}
						continue;
					}

					long ack = ByteArrayUtils.readLong(p, 2);
					long ackHistory = ByteArrayUtils.readLong(p, 10);
					long time = ByteArrayUtils.readLong(p, 18);

					long rtt = System.currentTimeMillis() - time;
					latestRTT = rtt;

					NodeLinkFlowController myflow = flow;
					if (myflow != null)
					{
						myflow.ackReceived(time);
					}
					
					long showRtt;

					if (myflow != null)
					{
						showRtt = myflow.rttMeasured(rtt);
					} else
					{
						showRtt = rtt;
					}
					NodeLink.this.rttMeasured(rtt);

					if (ack > writtenAcked)
					{
						if (VERBOSE_PACKET_SEND_NORMAL)
						{
							System.out.println("[NL Write Restrictor] Write restrictor releasing " + (int) (ack - writtenAcked) + " (" + NodeLink.this.maxUnackedData + ")... unclaimed="
									+ writeRestrictor.getCurrent());
						}

						writeRestrictor.release((int) (ack - writtenAcked));
						writtenAcked = ack;

						if (ackHistory != -1)
						{
							if (ackHistory > writtenValid)
								histy.discard((int) (ackHistory - writtenValid));
							writtenValid = Math.max(writtenValid, ackHistory);
						}
					}

					if (INFO_FEED != null)
					{
						long notacked = maxUnackedData - writeRestrictor.getCurrent();
						long notvalidated = written - writtenValid;
						INFO_FEED.updateBytesWrittenButUnacked(notacked);
						INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Math.max(0, notacked - notvalidated));
						INFO_FEED.updateRTT(showRtt);
						INFO_FEED.updateHoleyBufferSize(Double.NaN);
						INFO_FEED.updateFlowRate(Double.NaN);

						INFO_FEED.addMarker(Double.NaN);

						myflow = flow;
						if (myflow != null)
						{
							if (myflow instanceof NodeLinkLatencyLossController)
							{
								INFO_FEED.updateLatencyIncreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
								INFO_FEED.updateLatencyDecreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
							} else
							{
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						} else
						{
							INFO_FEED.updateLatencyIncreases(0);
							INFO_FEED.updateLatencyDecreases(0);
						}
					}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	void dumpRecreatedPacketFail(long start)
	{

		parr.recreate(start, true);
	}

	byte[] getRecreatedPacket(long start)
	{
		byte[] recreated = parr.recreate(start);
		if (recreated != null)
		{
			byte[] tmp = new byte[recreated.length - 16];
			System.arraycopy(recreated, 16, tmp, 0, tmp.length);
			return tmp;
		}
		return null;
	}

	static class NLThread extends Thread
	{
		NLThread(String n)
		{
			super(n);
			setPriority(Thread.MAX_PRIORITY);
			start();
		}
	}

	class PacketReader extends NLThread
	{
		public PacketReader(String postfix)
		{
			super("PacketReader-" + postfix);
		}

		@Override
		public void run()
		{
			long sliceStart = 0, sliceEnd = 0, sliceLastReceived = 0, slicePackets = 0;
			boolean rateSent = false;
			long restart_clock = 10000000000l;
			while (!dead)
			{
				byte[] p = me.nextPacketFromSpecific(conversation, timeout / 5, NodeLink.this);
				if (p != null)
				{
					trackBandwidth(p.length);
				}

				// once the measuring slice has just ended, report the receive rate
				long Tnow = TimingClock.currentTimeMillis();
				if (Tnow > sliceEnd && !rateSent && Tnow < sliceEnd + 10) // give a little breathing room
				{
					long sliceDuration = (sliceEnd - sliceStart); // how long write window was open at sender
					long sliceTimed = (sliceLastReceived - sliceStart); // how long received data took (our POV)
					System.out.println("Read rate duration: " + sliceDuration + " vs " + sliceTimed);
					long minDuration = Math.min(sliceDuration, sliceTimed);
					if (minDuration >= 10)
					{
						long slicePacketsPerSecond = slicePackets * 1000 / minDuration;
						rateSent = true;
						byte[] ack = new byte[10];
						ByteArrayUtils.writeShort(ack, 0, CMD_PACKETS_RECEIVED_PERIOD);

						// starts at 2 bytes in (after CMD id)
						ByteArrayUtils.writeLong(ack, 2, slicePacketsPerSecond);

						double kbps = slicePacketsPerSecond;
						kbps *= 512.0;
						kbps /= 1024.0;

						System.out.println("[NL BEF] Receive rate is " + slicePacketsPerSecond + " packets/s (" + (Tnow - sliceStart) + "), approx " + (int) kbps + " k/s");
						infos.add(ack);
					}
					Tnow = TimingClock.currentTimeMillis();
				}
				sliceLastReceived = Tnow;
				slicePackets++;

				if (p != null)
				{
					short command = ByteArrayUtils.readShort(p, 0);
					int ms = ByteArrayUtils.readInt(p, 2);
					if (command == CMD_BANDWIDTH_RECEIVING)
					{
						if (Tnow > sliceEnd + 800)
						{
							slicePackets = 0;
							sliceStart = Tnow; // reset clock when first thing arrives
							sliceEnd = Tnow + ms;
							sliceLastReceived = Tnow + ms; // reset this as well
							rateSent = false; // accept the current info
						}
						continue;
					}
				} else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
				}

				boolean doResend;
				synchronized (linkstatus_LOCK)
				{
					doResend = requestResend;
					requestResend = false;
				}

				try
				{
					if (p != null && isUsingFlowControl())
					{
						// decode the shard, which may actually BE a shard
						p = parr.decodeShard(p);
					}

					if (p != null)
					{
						linkOK(); // just successfully read data

						long begins = ByteArrayUtils.readLong(p, 0);
						long time = ByteArrayUtils.readLong(p, 8);
						byte[] dat = new byte[p.length - 16];
						System.arraycopy(p, 16, dat, 0, dat.length);

						long ackValid = bufin.addData(dat, begins);
						if (VERBOSE_PACKET_READ)
						{
							System.out.println("[NL PacketReader " + getConnectionID() + "] Reading packet (start=" + begins + ") (len=" + p.length + ") (mayAck=" + ackValid + ") (bufsiz="
									+ bufin.getSize() + ") " + NodeLink.this);
						}

						if (INFO_FEED != null)
						{
							INFO_FEED.updateBytesWrittenButUnacked(Double.NaN);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Double.NaN);
							INFO_FEED.updateRTT(Double.NaN);
							INFO_FEED.updateHoleyBufferSize(bufin.getSize());
							INFO_FEED.updateFlowRate(Double.NaN);

							INFO_FEED.addMarker(Double.NaN);

							NodeLinkFlowController myflow = flow;
							if (myflow != null)
							{
								if (myflow instanceof NodeLinkLatencyLossController)
								{
									INFO_FEED.updateLatencyIncreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else
								{
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else
							{
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}

						received = Math.max(received, begins + dat.length);

						receivedValid = Math.max(receivedValid, ackValid);

						byte[] ack = new byte[26];

						ByteArrayUtils.writeShort(ack, 0, CMD_BANDWIDTH_READING);
						ByteArrayUtils.writeLong(ack, 2, received);
						ByteArrayUtils.writeLong(ack, 10, receivedValid);
						ByteArrayUtils.writeLong(ack, 18, time);

						if (VERBOSE_ACKS)
						{
							System.out.println("[NL Packet Reader] Sending ACK for recv=" + received + " / valid=" + receivedValid + " time:" + time);
						}
						// throw any old ACKS
						if (acks.size() > 0)
						{
							acks.clear();
						}
						acks.add(ack);
						lastAck = received;
					}
				}
				catch (ArrayIndexOutOfBoundsException x)
				{
					// this can happen when the transport changed and shard sizes changed;
					// the packet is dropped and the link itself carries on
					System.out.println("[NL Packet Reader] Bad NL packet: " + x);
					x.printStackTrace();
				}

				if (doResend)
				{
					// notify the holey buffer to immediately ask for the now necessary packet
					// (again)
					bufin.requestImmediateRestart();
				}

			}
		}
	}

	public boolean isProxiedConnection()
	{
		try
		{
			return me.getTransportForNode(target).isProxiedConnection(me.getEndpoint(target).e);
		}
		catch (Exception x)
		{
			return false;
		}
	}

	void trimResends()
	{
		while (resends.size() > 5)
		{
			try
			{
				resends.next();
			}
			catch (Exception e)
			{
			}
		}
	}

	void requestRestart(String reason, long clock, long fromHere, long fyiHoleSize)
	{
		byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, fromHere);
		ByteArrayUtils.writeLong(from, 16, -1);
		ByteArrayUtils.writeLong(from, 24, fyiHoleSize);
		if (VERBOSE_RESEND)
		{
			System.out.println("[NL Resend Writer " + getConnectionID() + "] Requesting restart from " + fromHere + " clock=" + clock + " (" + reason + ")");
		}
		resends.add(from);
		trimResends();
	}

	void requestSlowdown(String reason)
	{
		// special packet
		byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, -1);
		ByteArrayUtils.writeLong(from, 8, -1);
		ByteArrayUtils.writeLong(from, 16, -1);
		ByteArrayUtils.writeLong(from, 24, -1);
		if (VERBOSE_RESEND)
		{
			System.out.println("[NL Resend Writer " + getConnectionID() + "] Requesting slowdown (" + reason + ")");
		}
		resends.add(from);
		trimResends();
	}

	// starting point of an erroneous packet
	void requestHolePatch(long clock, long start, long end)
	{
		byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, start);
		ByteArrayUtils.writeLong(from, 16, end);
		ByteArrayUtils.writeLong(from, 24, end - start);
		if (VERBOSE_RESEND)
		{
			System.out.println("[NL Resend Writer " + getConnectionID() + "] Requesting hole patch (clock=" + clock + ") (start=" + start + ") (end=" + end + ")");
		}
		resends.add(from);
		trimResends();
	}
	private static final short CMD_BANDWIDTH_RECEIVING = 17478;
	private static final short CMD_BANDWIDTH_READING = 17476;
	private static final short CMD_PACKETS_RECEIVED_PERIOD = 17477;
	private static final short CMD_REPLY_RTT = 22391;

	long lastDataWritten = System.currentTimeMillis();

	private void updateTimeInPacket(byte[] tagged)
	{
		lastDataWritten = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		NodeLinkFlowController myflow = flow;
		if (myflow != null)
		{
			myflow.packetSent(time);
		}
		ByteArrayUtils.writeLong(tagged, 8, time);
	}

	private void writeDataPacket(byte[] p, long packetStart, boolean mustAcquire, boolean slowFlow) throws InterruptedException
	{
		if (VERBOSE_PACKET_SEND_NORMAL)
		{
			System.out.println("[NL PacketWriter] Asked to write data packet " + p.length);
		}
		long t = System.currentTimeMillis();

		if (mustAcquire && writeRestrictor.acquire(p.length, false))
		{
			NodeLinkFlowController myflow = flow;
			if (myflow != null)
			{
				myflow.writeWasRestricted();
			}
			t = System.currentTimeMillis() - t;
			if (t > 20)
			{
				System.out.println("[NL Write] choked for " + t + "ms ");
			}
		}

		byte b[] = new byte[p.length + 16];
		System.arraycopy(p, 0, b, 16, p.length);
		ByteArrayUtils.writeLong(b, 0, packetStart);

		final byte[]	tagged	= b;
		// resends and normal writes are serialised on the write lock
		synchronized (write_LOCK)
		{
			InfiniteLoop il2 = new InfiniteLoop();
			while (!dead)
			{
				il2.LOOP();

				try
				{
					byte[] tosend;
					NodeLinkFlowController myflow = flow;
					
					if (myflow != null) {
						long Tflow = TimingClock.currentTimeMillis();
						if (VERBOSE_PACKET_SEND_NORMAL)
						{
							System.out.println("[NL PacketWriter] In flow control");
						}
						myflow.flowControl(tagged.length, !slowFlow);
						if (VERBOSE_PACKET_SEND_NORMAL)
						{
							System.out.println("[NL PacketWriter] Flow control done");
						}
						Tflow = TimingClock.currentTimeMillis() - Tflow;
					}

					updateTimeInPacket(tagged);

					if (VERBOSE_PACKET_SEND_NORMAL)
					{
						System.out.println("[NL PacketWriter] Sending (Normal) @" + ByteArrayUtils.readLong(tagged, 0) + " (" + tagged.length + " b)...");
					}

					myflow = flow;

					try {

						if (myflow != null) {
							tosend = parw.willWriteData(tagged, packetStart, p.length);
						} else {
							tosend = tagged;
						}
						long nanos = System.nanoTime();
						me.sendToSpecific(tosend, target, conversation, timeout / 5, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
						nanos = System.nanoTime() - nanos;
						fbl.didWrite(nanos, tosend.length);
						if (myflow != null) {
							byte[] next = myflow.nextRequiredPacket();
							while (next != null)
							{
								myflow.flowControl(next.length, !slowFlow);
								nanos = System.nanoTime();
								me.sendToSpecific(next, target, conversation, timeout / 5, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
								nanos = System.nanoTime() - nanos;
								fbl.didWrite(nanos, next.length);
								next = myflow.nextRequiredPacket();
							}

							ArrayList<byte[]> paritys = parw.getParityShardsIfAny();
							if (paritys != null)
							{
								for (byte[] parityShard : paritys)
								{
									myflow.flowControl(parityShard.length, !slowFlow);
									nanos = System.nanoTime();
									me.sendToSpecific(parityShard, target, conversation, timeout / 5, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
									nanos = System.nanoTime() - nanos;
									fbl.didWrite(nanos, parityShard.length);
								}
							}
						}

						if (VERBOSE_PACKET_SEND_NORMAL)
						{
							System.out.println("[NL PacketWriter] Sent (Normal) @" + ByteArrayUtils.readLong(tagged, 0) + " (" + tagged.length + " b)...");
						}

						if (INFO_FEED != null)
						{
							long notacked = maxUnackedData - writeRestrictor.getCurrent();
							long notvalidated = written - writtenValid;
							INFO_FEED.updateBytesWrittenButUnacked(notacked);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Math.max(0, notvalidated - notacked));
							INFO_FEED.updateRTT(Double.NaN);
							INFO_FEED.updateHoleyBufferSize(Double.NaN);
							if (myflow != null)
							{
								INFO_FEED.updateFlowRate(myflow.getRateKbPerSec());
							} else
							{
								INFO_FEED.updateFlowRate(Double.NaN);
							}

							INFO_FEED.addMarker(Double.NaN);

							if (myflow != null)
							{
								if (myflow instanceof NodeLinkLatencyLossController)
								{
									INFO_FEED.updateLatencyIncreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else
								{
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else
							{
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}
					} catch (ArrayIndexOutOfBoundsException x) {
						// shard sizes may have changed during a transport switch; the packet is skipped
						System.out.println("[NL PacketWriter] Shard issue (transport switch?) skipped");
					}

					break;
				}

				catch (Exception e)
				{
					// retry after a short pause
					try
					{
						Thread.sleep(100);
					}
					catch (Exception x)
					{
					}
				}
			}

			if (mustAcquire)
			{
				histy.append(p);
			}

			// only count increment if data written, and therefore accounted for
			if (mustAcquire)
			{
				written += p.length;
			}
		}
	}

	class PacketResender extends NLThread
	{
		public PacketResender(String postfix)
		{
			super("PacketResender-" + postfix);
		}

		@Override
		public void run()
		{
			long lastValidRun = TimingClock.currentTimeMillis();
			int exceptionCounter = 0;
			long lastCounterReset = 0;
			InfiniteLoop il = new InfiniteLoop();
			while (!dead)
			{
				il.LOOP();

				try
				{
					while (resendFirst == null)
					{
						// waiting for resend to request some bytes
						try
						{
							synchronized (resend_WAIT)
							{
								resend_WAIT.wait(10000);
							}
						}
						catch (Throwable t)
						{
						}
						if (dead) break;
					}

					if (VERBOSE_PACKET_SEND_NORMAL)
					{
						System.out.println("[NL PacketResender] Waiting for bytes");
					}
					final int	maxBytes;
					NodeLinkFlowController myflow	= flow;
					if (myflow != null)
					{
						maxBytes = Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, myflow.getMaxDataPerWrite());
					} else
					{
						maxBytes = maxDataPerWrite;
					}
					byte[] p;
					long packetStart = written;
					if (resendFirst != null)
					{
						packetStart = resendFirst.getStart();
						if (!amResending && VERBOSE_RESEND)
						{
							System.out.println("[NL Resend] Resending packets from " + packetStart + " (" + (written - packetStart) + ")");
						}
						amResending = true;
						lastValidRun = TimingClock.currentTimeMillis();
						if (resendFirst.isEmpty())
						{
							resendFirst = null;
							p = null;
						} else
						{
							p = resendFirst.getNextPacket(maxBytes);
						}
						if (resendFirst == null)
						{
							amResending = false;
							synchronized (normal_WAIT)
							{
								normal_WAIT.notifyAll();
							}
							continue;
						}
						writeDataPacket(p, packetStart, false, true);
					} else
					{
						lastValidRun = TimingClock.currentTimeMillis();
					}

				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception x)
					{
					}
					if (e instanceof ArrayIndexOutOfBoundsException)
					{
						// we enforce a 30 second limit for how long the resender can keep failing
						long delay = 30000;
						if (TimingClock.currentTimeMillis() - lastValidRun > delay)
						{
							NodeLink.this.stop("PacketResender no longer operational, NL presumed dead");
							break;
						}
					}
					exceptionCounter++;
					if (exceptionCounter > 100)
					{
						if (lastCounterReset + 60000 < System.currentTimeMillis())
						{
							System.out.println("[NodeLink " + getConnectionID() + "][PacketResender] Summarised Exceptions: " + (exceptionCounter - 100) + " in the last minute.");
							e.printStackTrace();

							exceptionCounter = 100;
							lastCounterReset = System.currentTimeMillis();
						}
					} else
					{
						System.out.println("[NodeLink " + getConnectionID() + "][PacketResender] Exception " + exceptionCounter + ":");
						e.printStackTrace();
						lastCounterReset = System.currentTimeMillis();
					}
				}

			}
		}
	}

	class PacketWriter extends NLThread
	{
		public PacketWriter(String postfix)
		{
			super("PacketWriter-" + postfix);
		}

		@Override
		public void run()
		{
			UnqueuedSemaphore writeRestrictor = NodeLink.this.writeRestrictor;
			InfiniteLoop il = new InfiniteLoop();
			while (!dead)
			{
				il.LOOP();
				try
				{
					// wait while a resend is in progress
					while (amResending)
					{
						synchronized (normal_WAIT)
						{
							normal_WAIT.wait(10000);
						}
						if (dead) break;
					}

					if (VERBOSE_PACKET_SEND_NORMAL)
					{
						System.out.println("[NL PacketWriter] Waiting for bytes");
					}

					final int	maxBytes;
					NodeLinkFlowController myflow	= flow;
					if (myflow != null)
					{
						maxBytes	= Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, myflow.getMaxDataPerWrite());
					} else
					{
						maxBytes	= maxDataPerWrite;
					}

					byte[] p;
					// this call will block until data actually is there
					long packetStart = written;

					p = bufout.fetchBytes(maxBytes);

					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - p " + p);
						System.out.println("DELETEME - plen " + p.length);
						System.out.println("DELETEME - bufout " + bufout);
					}

					writeDataPacket(p, packetStart, true, false);

				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception x)
					{
					}
				}
			}
		}
	}

	static final TimeoutMap<Long, Long> suppressMap;
	static final OnDemandThreadPool terms;

	static {
		suppressMap = new TimeoutMap<Long, Long>("NodeLink", 15000);
		terms = new OnDemandThreadPool("NL Termination", 8, 100, 1);

	}

	public static void suppressFinishMessages(Long myid, boolean on)
	{
		suppressMap.put(myid, myid, on ? 120000 : 10000);
	}

	private static boolean mustSuppressFinish()
	{
		return suppressMap.size() > 0;
	}

	private void channelDied()
	{
		channelDied("The channel died and could not reconnect in the allotted time", false, false, null);
	}

	private void channelDied(String msg, boolean terminatedGracefully)
	{
		channelDied(msg, terminatedGracefully, false, null);
	}

	private void channelDied(String msg, boolean terminatedGracefully, boolean immediate, ConnectionTrace trace) {
		synchronized (dead_LOCK) {
			if (dead)
				return;
			dead = true;
		}
	
		gracefullyTerminated = terminatedGracefully;
	
		if (!immediate) {
			// send a single FINISHED packet to the remote side
			try {
				try {
					Thread.sleep(10);
				} catch (Exception x) {
				}
				byte[] dat = new byte[8];
				ByteArrayUtils.writeLong(dat, 0, -1111111111);
				me.sendToSpecific(dat, target, conversationKeepalive, 1, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
			} catch (Throwable e) {
				
			}
		} else {
			boolean sendFinish = !mustSuppressFinish();
			if (sendFinish)
			{
				System.out.println("[NodeLink " + getConnectionID() + "] Immediate closure (" + msg + "), sending fast async FINISHED notification");
			} else
			{
				System.out.println("[NodeLink " + getConnectionID() + "] Immediate closure (" + msg + "), suppressing FINISHED notification");
			}
			if (sendFinish) {
				try {
					try {
						Thread.sleep(10);
					} catch (Exception x) {
					}
	
					// send the FINISHED packet asynchronously, waiting at most 250ms for it
					Thread thread = new Thread(() -> {
						byte[] dat = new byte[8];
						ByteArrayUtils.writeLong(dat, 0, -1111111111);
						try {
							me.sendToSpecific(dat, target, conversationKeepalive, 1, NodeLink.this, getStandardOobNames(), getStandardOobDatas());
						} catch (Exception e) {
						}
					});
					thread.start();
					thread.join(250);
	
				} catch (Throwable e) {
	
				}
			}
		}
	
		if (trace == null) {
			if (terminatedGracefully) {
				trace = new ConnectionTrace(
						terminatedGracefully, postfix + " " + me + "<=>" + target + " (conv" + conversation.key + ") " + "TERMINATED" + " (" + msg + ")");
			} else {
				trace = new ConnectionTrace(terminatedGracefully,
					postfix + " " + me + "<=>" + target + " (conv " + conversation.key + ") " + "DIED/FAILED" + " (" + msg + ")");
			}
		}
		
		if (!SILENT_CLOSE)
		{
			if (suppressErrorPrintouts)
			{
				trace.printShort(System.out);
			}
			else
			{
				trace.printStackTrace(System.out);
			}
		}
	
		bufin.setClosed();
		bufout.setClosed(trace);
	
		synchronized (nlThreadCreators) {
			/* stop resender and writer waiting on read and write locks */
			if (nlThreadsForStreams != null) {
				nlThreadsForStreams.parallelStream().forEach(t -> {
					try {
						t.interrupt();
					} catch (Throwable e) {
		
					}
				});
			}
		}
	
		// release the history and the write restrictor for GC
		try {
			histy = new HistoryBuffer();
			writeRestrictor = null;
		} catch (Throwable e) {
			
		}
	
		try {
			me.setConversationClosed(conversation, "NL " + getConnectionID() + " terminated, closing main - " + msg);
		} catch (Throwable t) {
			
		}
		try {
			me.setConversationClosed(conversationKeepalive, "NL " + getConnectionID() + " terminated, closing keepalive - " + msg);
		} catch (Throwable t) {
			
		}
		try {
			me.setConversationClosed(conversationAck, "NL " + getConnectionID() + " terminated, closing ack - " + msg);
		} catch (Throwable t) {
			
		}
		try {
			me.setConversationClosed(conversationResend, "NL " + getConnectionID() + " terminated, closing resend - " + msg);
		} catch (Throwable t) {
			
		}
	
		synchronized (linkstatus_LOCK) {
			try {
				if (terminateInTandemManager != null) {
					if (!SILENT_CLOSE)
					{
						System.out.println("[NodeLink " + getConnectionID() + "] " + this + " terminating symbiotic connections");
					}
					terminateInTandemManager.killOthers(this, immediate);
				}
			} catch (Exception e) {
				
			}
	
			if (immediate)
			{
				System.out.println("[NodeLink " + getConnectionID() + "] Stopping - Notifying link listeners");
			}
			
			// notify the listeners and supply the hint of why
			for (NodeLinkStatusListener linkListener : linkListeners) {
				linkListener.linkDead(this, msg);
			}
		}
		if (me.isSingleUse()) {
			new ShutdownSoonThread(me).start();
		}
	}

	class ShutdownSoonThread extends Thread {
		final Node node;

		public ShutdownSoonThread(Node node) {
			super("NL Shutdown Thread for " + NodeLink.this);
			this.node = node;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(6000);
			} catch (Exception e) {

			}
			node.shutdownTransports();
		}
	}

	public boolean isAlive()
	{
		return !dead;
	}

	public void clearNodeAndStop(String reason)
	{
		me = new Node();
		stopImmediate(reason);
	}

	private void stopSymbiotic(NodeLink pair, boolean immediate)
	{
		suppressErrorPrintouts = true;
		channelDied("we terminated due to " + pair + " being terminated", true, immediate, null);
	}

	/**
	 * Terminate the connection gracefully.
	 *
	 * This triggers to a symbiotic connection (if present) terminating both
	 * streams that belong to that endpoint
	 */
	public void stop(String reason)
	{
		stop(reason, null);
	}
	public void stop(String reason, Runnable cleanupAction)
	{
		StopAsync stop = new StopAsync("The channel was terminated from this side - " + reason, true, false, cleanupAction);
		terms.runAsync(stop);
	}

	/**
	 * Terminates a connection immediately
	 *
	 * This triggers to a symbiotic connection (if present) terminating both
	 * streams that belong to that endpoint.
	 */
	public void stopImmediate(String reason)
	{
		StopAsync stop = new StopAsync("The channel was terminated from this side - " + reason, true, true, null);
		terms.runAsync(stop);
	}

	class StopAsync implements Runnable
	{
		private final Runnable cleanupAction;
		final String message;
		final boolean graceful;
		final boolean immediate;
		final ConnectionTrace trace;

		public StopAsync(String message, boolean graceful, boolean immediate, Runnable cleanupAction)
		{
			this.message = message;
			this.graceful = graceful;
			this.immediate = immediate;
			this.cleanupAction = cleanupAction;
			if (graceful)
			{
				trace = new ConnectionTrace(graceful, postfix + " " + me + "<=>" + target + " (conv" + conversation.key + ") " + "TERMINATED" + " (" + message + ")");
			} else
			{
				trace = new ConnectionTrace(graceful, postfix + " " + me + "<=>" + target + " (conv " + conversation.key + ") " + "DIED/FAILED" + " (" + message + ")");
			}
		}
	
		@Override
		public void run()
		{
			try {
				channelDied(message, graceful, immediate, trace);
			} finally {
				try {
					if (cleanupAction != null) {
						cleanupAction.run();
					}
				} catch (Throwable e) {
					
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return "NodeLink " + postfix + "/conv" + conversation + " (" + getTransportInfo() + " / " + me + "->-" +target + ")";
	}

	static class NodeLinkOrphanPacketListener implements OrphanPacketListener
	{

		@Override
		public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy)
		{
			NodeLinkConversation	conversation	= new NodeLinkConversation(conv);
			// conversation keys ending in 1 are keepalive conversations
			if (conversation.key % 10 == 1)
			{
				System.out.println("[Node " + receivedBy + "] responding FINISHED to orphaned conversation, destNode=" + fromNode + ", conv=" + conversation.OBJKEY);
				if (pdat.length >= 8 && -1111111111 == ByteArrayUtils.readLong(pdat, 0))
				{
					// packet is FINISHED, we don't reply with a finished packet to a foreign finished packet
				} else
				{
					byte[] dat = new byte[8];
					ByteArrayUtils.writeLong(dat, 0, -1111111111);

					try
					{
						receivedBy.sendToSpecific(dat, fromNode, conversation, 1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}



		@Override
		public long getMaxRegularityInMs()
		{
			return 1000;
		}
	}

	private static final OrphanPacketListener ORPHANS = new NodeLinkOrphanPacketListener();

	public void flushAllBuffers(int timeoutMS) throws InterruptedException
	{
		bufout.waitUntilCleared(timeoutMS);
	}
}
