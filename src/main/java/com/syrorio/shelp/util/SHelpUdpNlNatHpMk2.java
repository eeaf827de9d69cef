/*
 * Sets up a UDP NodeLink between two peers that already share a stream channel. It goes either
 * directly by punching through each side's NAT, or through the server's packet forwarding. Each
 * public entry wraps the streams in a ProtectiveDrain and calls doBreakthroughUDP. That method
 * asks the server at host:http_port for this side's public address, swaps addresses with the peer
 * over the drain, then hands the socket to breakthroughDirectNlUDP or breakthroughProxiedNlUDP.
 * Each drain exchange writes one message and then reads the peer's matching message, so the peer
 * is expected to run the same sequence of steps. Direct links are then checked by doAuth before
 * they are returned, and the drain is finished on every exit.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.OrphanPacketListener;
import com.syrorio.nodelink.udp.UdpEndpoint;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

import valriza.message.Message;
import valriza.message.MessageUtils;

import utils.message.ProtectiveDrain;
import utils.message.ProtectiveDrainNowInstruction;
import utils.stream.IpQuery;
import utils.stream.StreamUtils;
import utils.udp.bidirectional.StatelessUDPListener;
import utils.udp.bidirectional.UDPClient;

public class SHelpUdpNlNatHpMk2 {

    
    /**
     * Builds a UDP link relayed by the server. Returns null when either stream is null, when UDP
     * is switched off by debug flags, or when any step fails; failures are logged, never thrown. A
     * ProtectiveDrainNowInstruction means the peer reported failure over the drain, while any
     * other Throwable is a local failure; both fall through to the drain step.
     */
    public static NodeLink establishProxiedUDP(
            SHelpUdpNlNatHPFwdInterface fwdclient, 
            String host, int http_port,
            InputStream in, OutputStream out) {

        if (in == null || out == null) {
            System.out.println("[NAT-HP] Central communications streams are null"); 
            return null;
        }

        // Every later message to and from the peer goes through this drain, so it must wrap the
        // same streams the peer is using.
        ProtectiveDrain pd = new ProtectiveDrain(in, out);
        NodeLink nl = null;
        try {
            // Passing direct=false selects the proxied branch; the port-scan flag is only
            // consulted on the direct path, so false here has no effect.
            nl = doBreakthroughUDP(fwdclient, host, http_port, pd, false, false);

        } catch (ProtectiveDrainNowInstruction t) {
            System.out.println("[NAT-HP] Remote side failed, entering recovery protocol");
        } catch (Throwable t) {
            System.out.println("[NAT-HP] Local side failed (" + t + "), entering recovery protocol");
            t.printStackTrace();
        }
        
        try {
            if (nl == null) System.out.println("[NAT-HP] No UDP connection established, draining");

            // Runs after success and after failure alike, so the shared stream is handed back
            // through the drain whatever happened. An IOException here is logged, and the link, if
            // any, is still returned.
            pd.finishWithProtectiveDrain();

            if (nl == null) System.out.println("[NAT-HP] Drain complete");

        } catch (IOException x) {
            System.out.println("[NAT-HP] Unexpected failure in protective drain");
            x.printStackTrace();
        }

        return nl;
    }

    /**
     * Same shape as establishProxiedUDP but asks for a direct peer-to-peer link; allowPortScan is
     * forwarded and makes the punch loop probe ports around the peer's announced port. Returns
     * null on null streams or any failure.
     */
    public static NodeLink establishDirectUDP(SHelpUdpNlNatHPFwdInterface fwdclient,
            String host, int http_port,
            InputStream in, OutputStream out, boolean allowPortScan) {

        if (in == null || out == null) {
            System.out.println("[NAT-HP] Failed to establish UDP - central communications streams are null"); 
            return null;
        }

        System.out.println("[NAT-HP] Will try to establish Direct UDP");
        
        ProtectiveDrain pd = new ProtectiveDrain(in, out);
        NodeLink nl = null;
        try {
            // direct=true means the proxied branch inside doBreakthroughUDP is never taken, so a
            // direct attempt that is not started returns null rather than falling back to the
            // server.
            nl = doBreakthroughUDP(fwdclient, host, http_port, pd, true, allowPortScan);

        } catch (ProtectiveDrainNowInstruction t) {
            System.out.println("[NAT-HP] Remote side failed, entering recovery protocol");
        } catch (Throwable t) {
            System.out.println("[NAT-HP] Local side failed (" + t + "), entering recovery protocol");
            t.printStackTrace();
        }
        
        try {
            if (nl == null) System.out.println("[NAT-HP] No UDP connection established, draining");

            pd.finishWithProtectiveDrain();

            if (nl == null) System.out.println("[NAT-HP] Drain complete");
        } catch (IOException x) {
            System.out.println("[NAT-HP] Unexpected failure in protective drain");
            x.printStackTrace();
        }

        return nl;
    }

    /**
     * Finds this side's public address, swaps it with the peer, and decides which path to take.
     * Returns null without touching the network when either HTTP-forcing flag is set. It also
     * returns null when the needed path is disabled, or when a direct attempt is ruled out by port
     * rewriting or a server sharing a WAN address. It throws when either side cannot learn its own
     * address.
     */
    private static NodeLink doBreakthroughUDP(
            SHelpUdpNlNatHPFwdInterface fwdclient, 
            String host, int http_port,
            ProtectiveDrain pd, boolean direct, boolean allowDirectPortScan) throws ProtectiveDrainNowInstruction, Exception {

        if (CentralDebugging.NL_FORCE_HTTP_ONLY) {
            System.out.println("[NAT-HP] Forcing HTTP so NOT allowing any UDP connections");
            return null;
        }
        if (CentralDebugging.NL_FORCE_HTTPS_IF_POSSIBLE) {
            System.out.println("[NAT-HP] Forcing HTTPS so NOT allowing any UDP connections");
            return null;
        }

        System.out.println("[NAT-HP] Opening UDP client to " + host + ":" + http_port);
        StatelessUDPListener servListener = new StatelessUDPListener();
        // The UDP query goes to the same port number that is used for HTTP on the server host.
        UDPClient servClient = new UDPClient(host, http_port, servListener);

        System.out.println("[NAT-HP] Querying for self");
        // Message type 2001000 asks the server to report the address and port it sees this packet
        // coming from.
        Message m = new Message(2001000);

        servClient.send(MessageUtils.messageToBytes(m));
        // Resends every 200 ms until a reply arrives, up to 25 more times. That is at most 26
        // sends and about 5 seconds of waiting before the query counts as failed.
        for (int i = 0; i < 25 && !servListener.hasData(); i++) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            servClient.send(MessageUtils.messageToBytes(m));
        }

        String wanip, remip;
        int wanport, remport, locport;
        boolean noPortRewriting = false;
        boolean serverIpMatchesWanIp = false;

        if (servListener.hasData()) {
            System.out.println("[NAT-HP] got self");
            Message ret = MessageUtils.bytesToMessage(servListener.getAndClearData());
            wanip = (String) ret.get(0);
            wanport = ret.getAsInt(1);
            // A loopback reply means the server runs on this machine, so a LAN address is offered
            // instead, one the peer can actually reach.
            if (wanip.startsWith("127.")) {
                wanip = IpQuery.getOneLanIP().getHostAddress();
            }

            System.out.println("[NAT-HP] wan is " + wanip + ":" + wanport);

            // If the server saw the same port the socket is bound to, the NAT kept the port. For
            // example, local 40000 seen as 40000 gives true, while seen as 51234 gives false.
            boolean localNoPortRewriting = wanport == servClient.getLocalPort();

            // Type 100 carries ip, port and the port-kept flag. It is written before reading the
            // peer's type 100, and the peer sends the same three fields.
            Message wan = new Message(100);
            wan.append(wanip);
            wan.append(wanport);
            wan.append(localNoPortRewriting);
            pd.writeMessage(wan);
            wan = pd.readMessage();

            remip = wan.getAsString(0);
            remport = wan.getAsInt(1);
            boolean remoteNoPortRewriting = wan.getAsBoolean(2);

            // The no-rewriting case is claimed only when both sides kept their ports; one
            // rewriting NAT is enough to rule it out.
            if (localNoPortRewriting && remoteNoPortRewriting) {
                System.out.println("[NAT-HP] no port rewriting detected");
                noPortRewriting = true;
            } else {
                System.out.println("[NAT-HP] port rewriting detected (local=" + !localNoPortRewriting + ") (remote=" + !remoteNoPortRewriting + ")");
            }

            try {
                // Resolves the server host and checks whether it sits behind either peer's WAN
                // address. A resolution error is swallowed and leaves the flag false.
                String serverIP = InetAddress.getByName(host).getHostAddress();
                if (!serverIP.equals(wanip) && !serverIP.equals(remip)) {
                    System.out.println("[NAT-HP] server does not match WANs");
                } else {
                    System.out.println("[NAT-HP] server matches one or more WANs");
                    serverIpMatchesWanIp = true;
                }
            } catch (Throwable e) {
            }

            // An empty remote IP is what the peer sends when its own server query failed (see the
            // else branch below). The socket is released and this side fails too.
            if (remip.length() == 0) {
                System.out.println("[NAT-HP] remote is unable to get self, cancelling");
                servClient.die();

                throw new Exception("[NAT-HP] remote side is unable to get self");

            }

            if (!CentralDebugging.DISABLE_CONNECTION_UDP) {
                // The local port is captured here because the same bound socket is reused for
                // punching after the client stops.
                locport = servClient.getLocalPort();

                System.out.println("[NAT-HP] remote is " + remip + ":" + remport);

                if (direct) {
                    boolean sameLAN = false;
                    // Both sides share a WAN address, so exchange LAN addresses instead
                    if (remip.equalsIgnoreCase(wanip)) {
                        // Both peers see remip equal to wanip when they compare the same pair of
                        // values, so both take this branch and write type 200 before reading. This
                        // keeps the drain in step.
                        wanip = IpQuery.getOneLanIP().getHostAddress();
                        wanport = servClient.getLocalPort();
                        System.out.println("[NAT-HP] wan snap, providing revised " + wanip + ":" + wanport);
                        sameLAN = true;

                        Message lan = new Message(200);
                        lan.append(wanip);
                        lan.append(wanport);
                        pd.writeMessage(lan);
                        lan = pd.readMessage();
                        remip = lan.getAsString(0);
                        remport = lan.getAsInt(1);
                        System.out.println("[NAT-HP] receiving revised remote " + remip + ":" + remport);
                    }

                    // Stops the client but keeps its socket open, so the NAT mapping created by
                    // the server queries stays usable for the punch packets.
                    servClient.dieButLeaveSocket();

                    if (allowDirectPortScan) {
                        System.out.println("[NAT-HP] Will try direct UDP with PS");
                        // With port scanning allowed, the direct attempt is made whatever the
                        // rewriting and server-address checks found.
                        return breakthroughDirectNlUDP(servClient.getUnderlyingSocket(), locport, remip, remport, pd, true);
                    }

                    // Without scanning, a direct attempt only makes sense when both ports are
                    // kept, since probes go to the exact announced port. It is also skipped when
                    // the server shares a WAN with either peer.
                    if (noPortRewriting && !serverIpMatchesWanIp) {
                        System.out.println("[NAT-HP] Will try direct UDP without PS (noprw=" + noPortRewriting + ") (sipwip=" + serverIpMatchesWanIp + ")");
                        return breakthroughDirectNlUDP(servClient.getUnderlyingSocket(), locport, remip, remport, pd, false);
                    }
                    // No direct attempt is made; because direct is true the proxied branch below
                    // is skipped and the method returns null.
                    servClient.getUnderlyingSocket().close();
                }
            } else {
                System.out.println("[NAT-HP] UDP Direct connections disabled");
            }

            if (!CentralDebugging.DISABLE_CONNECTION_UDP_VIA_SERVER) {
                if (!direct) {
                    servClient.die();

                    return breakthroughProxiedNlUDP(servClient.getUnderlyingSocket(), pd, host, http_port, fwdclient);
                }
            } else {
                System.out.println("[NAT-HP] UDP Proxied connections disabled");
            }
        } else {
            // The peer is still blocked reading type 100, so an empty IP, port -1 and false are
            // sent, which triggers the peer's own abort. The peer's reply is read so both sides
            // stay in step before throwing.
            System.out.println("[NAT-HP] unable to get self");
            servClient.die();

            Message wan = new Message(100);
            wan.append("");
            wan.append(-1);
            wan.append(false);
            pd.writeMessage(wan);
            wan = pd.readMessage();

            throw new Exception("[NAT-HP] unable to get self");
        }

        return null;
    }

    /**
     * Keeps the most recent packet that arrived without a matching conversation, and its sender,
     * for polling by the direct punch loop. Data is overwritten by each new packet and never
     * cleared, so once one packet arrives hasData stays true and the latest packet is re-read on
     * every poll.
     */
    private static class PacketListener implements OrphanPacketListener {

        final Object LOCK = new Object();
        byte[] data;
        Node fromNode;

        @Override
        public long getMaxRegularityInMs() {
            return 0;
        }

        @Override
        public void processOrphanPacket(byte[] dat, int conversation, Node fromNode, Node receivedBy) {
            // Writing both fields under the lock lets the poller read data and sender as a
            // matching pair.
            synchronized (LOCK) {
                System.out.println("[NAT-HP Listener] Packet " + dat.length + " on " + conversation + " from " + fromNode);
                this.fromNode = fromNode;
                this.data = dat;
            }
        }

        public boolean hasData() {
            return this.data != null;
        }

        public Object getLOCK() {
            return LOCK;
        }

        public byte[] getData() {
            return data;
        }

        public Node getDataFromNode() {
            return fromNode;
        }
    }

    private static Node getOrCreateNode(DatagramSocket dsock, HashMap<String, Node> nodes, Node home, String host, int port) {
        String key = "NODE_" + port + "_" + host;
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node();
            System.out.println("[NLNatHP] Created " + node + " (=" + port + ")");
            UdpEndpoint ee = new UdpEndpoint(host, port);
            ee.setExistingDatagramSocket(dsock);
            home.setRemoteNodeAddress(node, ee);

            nodes.put(key, node);
        }

        return node;
    }

    /**
     * Builds a link relayed by the server using a forwarding ID. The side holding a fwdclient
     * creates the rule and tags its packets with that ID, sending the negated ID to the peer. For
     * rule 42 this side uses 42 and the peer reads and uses -42. Both send three empty packets to
     * the server, swap a type 400 handshake, then connect: the creator as client toward the server
     * node, the other side as listener. Any exception shuts the transports down and returns null.
     */
    private static NodeLink breakthroughProxiedNlUDP(DatagramSocket dsock, ProtectiveDrain pd, String host, int http_port, SHelpUdpNlNatHPFwdInterface fwdclient) throws ProtectiveDrainNowInstruction {
        // This is a static field on NodeLink, so the change applies to every link in the process,
        // not only this one.
        NodeLink.PACKET_LOSS_SIMULATE_FAILURE = false;

        System.out.println("[NAT-HP] attempting server proxied UDP connection");

        Node home = new Node();
        Node shserver = new Node();
        home.setSingleUse(true);
        home.setNoRetryOnBrokenTransport(true);

        UdpEndpoint ee = new UdpEndpoint(host, http_port);
        home.setRemoteNodeAddress(shserver, ee);

        // Conversation -7777 carries only the empty priming packets sent before the link exists.
        NodeLinkConversation fwdIgnoredConv = new NodeLinkConversation(-7777);

        try {

            NodeLink nlforwarded;

            if (fwdclient != null) {
                int fid = fwdclient.createForwardingRule();
                System.out.println("[NAT-HP] Got rule " + fid);

                Message mfid = new Message(600);
                mfid.append(-fid);

                pd.writeMessage(mfid);

                // The ID is cast to short, so it must lie in -32768..32767 to be carried
                // unchanged.
                ee.setForwardingID((short) fid);

                // Three empty packets, 200 ms apart, go to the server with the forwarding ID
                // before the handshake.
                for (int i = 0; i < 3; i++) {

                    home.sendToSpecific(new byte[0], shserver, fwdIgnoredConv);

                    Thread.sleep(200);
                }

                // The creator writes 400 and then reads, while the other side reads first and then
                // writes 400. Both sides therefore pass this point together before connecting.
                pd.writeMessage(new Message(400));
                pd.readMessage();

                Thread.sleep(200);

                nlforwarded = null;
                try {
                    nlforwarded = new NodeLink(home, shserver, true, false);
                } finally {
                    // The finally block runs whether the constructor returned or threw. On a
                    // throw, the peer is told 700 (failed) and the original exception then reaches
                    // the outer catch. On success, 800 is sent and a 700 reply from the peer stops
                    // the link and aborts.
                    if (nlforwarded == null) {
                        System.out.println("[NAT-HP] NL failed, informing remote side");
                        pd.writeMessage(new Message(700));
                        pd.readMessage();
                    } else {
                        System.out.println("[NAT-HP] NL OK, checking remote side...");
                        pd.writeMessage(new Message(800));
                        Message remoteSide = pd.readMessage();
                        if (remoteSide.getType() == 700) {
                            System.out.println("[NAT-HP] Remote NL failed");
                            try {
                                nlforwarded.stop("nathp direct/proxied udp aborted - remote side failed");
                            } catch (Exception e) {
                            }

                            throw new Exception("[NAT-HP] Had to abort NL - remote side NL failed");
                        }

                        System.out.println("[NAT-HP] Remote NL OK");
                    }
                }

            } else {
                Message mfid = pd.readMessage();
                // The received value is already the negation of the creator's rule ID, so it is
                // used as is.
                int fid = mfid.getAsInt(0);

                System.out.println("[NAT-HP] Read rule " + fid);

                ee.setForwardingID((short) fid);

                for (int i = 0; i < 3; i++) {
                    home.sendToSpecific(new byte[0], shserver, fwdIgnoredConv);
                    Thread.sleep(200);
                }

                pd.readMessage();

                pd.writeMessage(new Message(400));

                nlforwarded = null;
                try {
                    // This side has no target node and is passed only home, unlike the creator,
                    // which passes the server node as target.
                    nlforwarded = new NodeLink(home, true, false);
                } finally {
                    if (nlforwarded == null) {
                        System.out.println("[NAT-HP] NL failed, informing remote side");
                        pd.writeMessage(new Message(700));
                        pd.readMessage();
                    } else {
                        System.out.println("[NAT-HP] NL OK, checking remote side...");
                        pd.writeMessage(new Message(800));
                        Message remoteSide = pd.readMessage();
                        if (remoteSide.getType() == 700) {
                            System.out.println("[NAT-HP] Remote NL failed");
                            try {
                                nlforwarded.stop("nathp direct/proxied udp aborted - remote side failed");
                            } catch (Exception e) {
                            }

                            throw new Exception("[NAT-HP] Had to abort NL - remote side NL failed");
                        }

                        System.out.println("[NAT-HP] Remote NL OK");
                    }
                }
            }

            // Stats type 3 marks a proxied link; direct links are marked 4.
            nlforwarded.setFriendlyName("EOL / TemporaryPatchShellUDP");
            nlforwarded.getStats().type = 3;

            return nlforwarded;

        } catch (Exception x) {
            x.printStackTrace();
            home.shutdownTransports();

            System.out.println("[NAT-HP] FAIL - NL failed to connect forwarded " + x);
            return null;
        }
    }

    /**
     * Punches through both NATs by sending probes from the bound socket to the peer while polling
     * for the peer's probes. Up to N rounds run, each 20 ms, so 2000*2/20 gives 200 rounds, about
     * 4 s, doubled once to 400 when replies start. Probes step 2002000 (hello), 2003000 (heard
     * you) and 2004000 (finish). On success, roles are drawn at random, a NodeLink is built over
     * the same socket and checked by doAuth. If no reply ever arrives, transports are shut and an
     * exception is thrown.
     */
    private static NodeLink breakthroughDirectNlUDP(DatagramSocket useSock, int locport, String targetIp, int targetPort, ProtectiveDrain pd, boolean scanPorts) throws Exception, ProtectiveDrainNowInstruction {

        System.out.println("[NAT-HP] attempting direct UDP connection (ps=" + scanPorts + ")");

        Node home = new Node();
        home.setSingleUse(true);
        home.setNoRetryOnBrokenTransport(true);
        UdpEndpoint replacement = new UdpEndpoint("localhost", locport);

        replacement.setExistingDatagramSocket(useSock);
        System.out.println("[NAT-HP] Will use DG socket on " + useSock);

        // The home node listens on the existing socket, so the link uses the same NAT mapping the
        // probes opened.
        UdpTransport transport = (UdpTransport) home.acceptIncomingOn(replacement);

        PacketListener ops = new PacketListener();
        home.setOrphanPacketListener(ops);

        HashMap<String, Node> nodes = new HashMap<String, Node>();

        final int MAX_PING = 2000;
        final int SPREAD = 30;

        final int T = 20;
        int N = MAX_PING * 2 / T;

        System.out.println("[NAT-HP] starting direct");
        int mtype;
        NodeLinkConversation key;
        Node target;

        // Conversation -8888 carries only the punch probes, which arrive as orphan packets at the
        // peer's listener.
        key = new NodeLinkConversation(-8888);

        target = getOrCreateNode(useSock, nodes, home, targetIp, targetPort);

        mtype = 2002000;

        int origPort = targetPort;

        boolean talking = false;
        boolean targetSet = false;

        if (!CentralDebugging.DISABLE_CONNECTION_UDP) {

            for (int i = 1; i <= N; i++) {

                if (ops.hasData()) {
                    System.out.println("[NAT-HP] got data...");

                    byte[] data;
                    Node fromNode;

                    synchronized (ops.getLOCK()) {
                        data = ops.getData();
                        fromNode = ops.getDataFromNode();
                    }

                    Message ret = MessageUtils.bytesToMessage(data);

                    // A hello from the peer means packets get through one way. Replies switch to
                    // 2003000 and go to the address the packet actually came from, which may
                    // differ from the announced one.
                    if (ret.getType() == 2002000) {
                        mtype = 2003000;
                        target = fromNode;

                        if (!targetSet) {
                            targetSet = true;
                        }

                        System.out.println("[NAT-HP] got data from " + target);

                    } else if (ret.getType() == 2003000 || ret.getType() == 2004000) {
                        System.out.println("[NAT-HP] talking to " + target + " (extending time x2)");

                        if (!talking) {
                            talking = true;
                            N *= 2;
                        }

                        mtype = 2004000;
                        target = fromNode;

                        if (!targetSet) {
                            targetSet = true;
                        }

                        // On the peer's finish message, five finish replies are sent 50 ms apart
                        // so at least one is likely to arrive, then the loop ends.
                        if (ret.getType() == 2004000) {
                            System.out.println("[NAT-HP] received finish request, sending standard response...");

                            Message m = new Message(mtype);
                            for (int k = 0; k < 5; k++) {
                                home.sendToSpecific(MessageUtils.messageToBytes(m), target, key);
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                    } else {
                        System.out.println("[NAT-HP] not useful data (" + ret.getType() + ")");
                    }
                }

                try {
                    Thread.sleep(T);
                } catch (Exception e) {
                }

                int addport;

                // Port scan cycles through offsets around the announced remote port
                if (scanPorts) {
                    // With SPREAD 30 the offset runs from -15 to +14. Round 1 gives -14, round 15
                    // gives 0 and round 30 gives -15. For an announced port 40000 that covers
                    // 39985 to 40014.
                    addport = (i % SPREAD) - (SPREAD / 2);
                } else {
                    addport = 0;
                }

                Node modTarget = getOrCreateNode(useSock, nodes, home, targetIp, origPort + addport);

                System.out.println("[NAT-HP] Sending to scan target " + modTarget);
                Message m = new Message(mtype);
                // Each round sends two probes: one to the scan port and one to the best known
                // address, which is the sender of the latest useful packet.
                home.sendToSpecific(MessageUtils.messageToBytes(m), modTarget, key);

                System.out.println("[NAT-HP] Sending most valid target " + target);
                Message m1 = new Message(mtype);
                home.sendToSpecific(MessageUtils.messageToBytes(m1), target, key);
            }
        }

        // talking is set once any 2003000 or 2004000 arrives, even if the loop ran out before a
        // finish message.
        if (talking) {
            System.out.println("[NAT-HP] success (target=" + target + "), synchronising...");
            // The drain handshake makes sure both sides leave the punch loop before roles are
            // chosen.
            pd.writeMessage(new Message(2004000));
            pd.readMessage();

            System.out.println("[NAT-HP] ready");

            // Random values decide which side acts as server
            double myrand = Math.random();

            Message mran = new Message(300);
            mran.append(myrand);

            pd.writeMessage(mran);

            mran = pd.readMessage();

            double theirrand = mran.getAsDouble(0);

            try {
                NodeLink nldirect;
                // The side with the larger value listens and the other connects.
                if (myrand > theirrand) {
                    System.out.println("[NAT-HP] adopting server side, listening on " + locport);
                    // The listener reads the peer's 400 before replying, so the connecting side
                    // only sends after the listener has reached this point. The connecting side
                    // also waits a further 200 ms.
                    pd.readMessage();
                    pd.writeMessage(new Message(400));

                    nldirect = null;
                    try {
                        nldirect = new NodeLink(home, true, CentralDebugging.UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP);
                    } catch (Exception x) {
                        if (x != null) {
                            home.shutdownTransports();

                            throw new Exception("[NAT-HP] FAIL - NL failed to connect " + x, x);
                        }
                    } finally {
                        if (nldirect == null) {
                            System.out.println("[NAT-HP] NL failed, informing remote side");
                            pd.writeMessage(new Message(700));
                            pd.readMessage();
                        } else {
                            System.out.println("[NAT-HP] NL OK, checking remote side...");
                            pd.writeMessage(new Message(800));
                            Message remoteSide = pd.readMessage();
                            if (remoteSide.getType() == 700) {
                                System.out.println("[NAT-HP] Remote NL failed");
                                try {
                                    nldirect.stop("nathp direct/proxied udp aborted - remote side failed");
                                } catch (Exception e) {
                                }

                                throw new Exception("[NAT-HP] Had to abort NL - temote side NL failed");
                            }

                            System.out.println("[NAT-HP] Remote NL OK");
                        }
                    }

                } else {
                    pd.writeMessage(new Message(400));
                    pd.readMessage();

                    Thread.sleep(200);

                    System.out.println("[NAT-HP] adopting client side, connecting to " + target + " from " + locport);

                    home.getUID();

                    nldirect = null;
                    try {
                        // The connecting side takes a new node ID before connecting to the peer.
                        home.setNewUID();
                        nldirect = new NodeLink(home, target, true, CentralDebugging.UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP);
                    } catch (Exception x) {
                        if (x != null) {
                            home.shutdownTransports();

                            throw new Exception("[NAT-HP] FAIL - NL failed to connect " + x, x);
                        }
                    } finally {
                        if (nldirect == null) {
                            System.out.println("[NAT-HP] NL failed, informing remote side");
                            pd.writeMessage(new Message(700));
                            pd.readMessage();
                        } else {
                            System.out.println("[NAT-HP] NL OK, checking remote side...");
                            pd.writeMessage(new Message(800));
                            Message remoteSide = pd.readMessage();
                            if (remoteSide.getType() == 700) {
                                System.out.println("[NAT-HP] Remote NL failed");
                                try {
                                    nldirect.stop("nathp direct/proxied udp aborted - remote side failed");
                                } catch (Exception e) {
                                }

                                throw new Exception("[NAT-HP] Had to abort NL - temote side NL failed");
                            }

                            System.out.println("[NAT-HP] Remote NL OK");
                        }
                    }
                }

                // Authentication runs after both sides agreed the link is up; its failure is
                // wrapped in the catch below.
                doAuth(pd, nldirect);

                System.out.println("[NAT-HP] got direct connection");
                nldirect.getStats().type = 4;
                
                return nldirect;

            } catch (Throwable t) {
                t.printStackTrace();
                // Every failure after the roles were chosen comes out as one Exception that wraps
                // the original.
                throw new Exception("[NAT-HP] error creating direct connection " + t, t);
            }

        } else {
            try {
                home.shutdownTransports();
            } catch (Exception x) {
                x.printStackTrace();
            }
            // No useful reply arrived in any round, so the socket is released and the failure is
            // thrown.
            throw new Exception("[NAT-HP] failed - no initial communication made it through");
        }
    }

    // Keys are swapped over the drain; each side echoes the other's key over the direct link
    private static void doAuth(ProtectiveDrain pd, NodeLink nldirect) throws IOException, ProtectiveDrainNowInstruction {
        // Each side sends its own fresh key over the drain and receives the peer's key. It writes
        // the peer's key back over the direct link and expects its own key on that link. A match
        // shows that the direct link reaches the same peer as the drain.
        byte[] mykey = SecurityUtil.generateSymmetricKey();

        Message mkeys = new Message(500);
        mkeys.append(mykey);

        pd.writeMessage(mkeys);
        mkeys = pd.readMessage();

        byte[] theirkey = (byte[]) mkeys.get(0);

        OutputStream dout = nldirect.getOutputStream();
        // The peer's key, not this side's, is sent on the direct link; the peer compares it with
        // the key it generated.
        StreamUtils.writeBytes(dout, theirkey);
        dout.flush();
        InputStream din = nldirect.getInputStream();

        // The read is capped at 10000 bytes. The echoed bytes must equal this side's key exactly,
        // or an IOException ends the attempt.
        byte[] echokey = StreamUtils.readNBytes(din, 10000);

        if (!Arrays.equals(mykey, echokey)) {
            throw new IOException("Direct authentication failed");
        }
    }
}
