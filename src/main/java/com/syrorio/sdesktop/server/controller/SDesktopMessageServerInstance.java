/*
 * Sets up the server side of one remote session over a multiplexed link. The constructor splits
 * the link into numbered streams and puts a feature server on each: input, screen, clipboard,
 * chat, file transfer, async commands and, for full sessions, port redirect, sound, terminal,
 * machine stream and a tool API. For each one it picks a real server or a placeholder from the
 * permission flags and from whether a mobile session was given. The real servers are wired to each
 * other, and all but the file-system handler join the inherited server list. The other methods
 * report on and control the two NodeLinks behind the session. Three worker threads swap the direct
 * link's transport for a new link and use the transport comms line for their handshakes.
 */
package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.ChunkFilterUtil;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.server.controller.screenserver.ScreenServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.mobile.MobileCustomerSession;
import com.syrorio.shelp.util.MachineStream;
import com.syrorio.shelp.util.P2PSock;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.SHelpUdpNlNatHpMk2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.progtools.StackTracer;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.progtools.multiplex.MultiplexingInput;
import utils.progtools.multiplex.MultiplexingOutput;
import utils.progtools.multiplex.fast.FastMxInputStream;
import utils.progtools.multiplex.fast.FastMxOutputStream;
import utils.progtools.time.TimeHierarchy;
import utils.stream.StreamUtils;
import utils.stream.streamenc.ChunkFilter;
import utils.stream.streamenc.ChunkFilterOutputStream;
import utils.transaction.messages.AbstractSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

/**
 * The Message type argument fixes the message type used by every reader, writer and server built
 * here.
 */
public class SDesktopMessageServerInstance extends SDesktopServerInstance<Message>
{

    /**
     * Set only when a mobile session was supplied; it takes the screen stream in place of the
     * ScreenServer.
     */
    private MobileScreenServer<Message> mobilescreen;
    private ClipboardServer<Message> clipboardserver;
    private ChatServer<Message> chatserver;
    /**
     * Set only when FTP is allowed on a non-mobile session; otherwise the five FTP streams get
     * PermissionDeniedServers.
     */
    private FTPServer ftpserver;
    private AsyncServer<Message> asyncserver;
    private PortRedirectServer portserver;
    private SoundServer<Message> soundServer;
    private TerminalServer<Message> terminalServer;
    /**
     * Control channel that the three transport-rebuilding threads read and write for their
     * handshakes and pass into the transport swap; it is separate from the multiplexed streams.
     */
    private final TransportCommsLine transportLine;
    private ReverseApiController apiServer;

    private InputServer<Message> inputserver;
    /**
     * Null unless RDP was allowed on a non-mobile session; it is the preloaded instance passed in
     * and is not built here.
     */
    private ScreenServer screenserver;
    /**
     * Serves the local file system over the MachineStream; it is not in serversList, so cleanUp
     * stops it separately.
     */
    private RemoteFSHandler remoteFSMessageHandler;
    /**
     * Used only as an argument to the patch request when a non-UDP transport is set up.
     */
    private final Node assocNode;
    public final NodeLink socket;
    /**
     * Its transport is the one the rebuilding threads replace; its stats are preferred over those
     * of socket when both exist.
     */
    public final NodeLink directSocket;
    /**
     * True exactly when a mobile session object was passed in; it switches off the input server,
     * the full screen server, FTP and the four optional servers.
     */
    private final boolean mobileConnection;


    /**
     * Stream ids are handed out by position, so moving, adding or removing a block shifts the id
     * of every later server. The block order also matters for wiring: input comes before screen,
     * FTP before async, and async before the tool API, so each later server can be linked to the
     * earlier one.
     */
    public SDesktopMessageServerInstance(final ServerUserInterfaceFetcher gui, SDesktopServerController controller,
            NodeLink socket,
            NodeLink directSocket,
            MultiplexingInput mxin,
            MultiplexingOutput mxout,
            BasicTechUser user,
            boolean FTP,
            boolean RDP,
            boolean CHAT,
            boolean mmoveRequiredButFailed,
            AbstractScreenServer preloadedScreenServer,
            TransportCommsLine transportLine,
            Node assocNode,
            long maxFileTransferSize,
            boolean sdemoConnection,
            MobileCustomerSession mobSession,
            ConnectionSettings settings)
    {

        super(gui, controller, user, settings);
        this.socket = socket;
        this.transportLine = transportLine;
        this.directSocket = directSocket;
        this.assocNode = assocNode;
        this.mobileConnection = mobSession != null;

        try
        {

            // Each block is wrapped in a start/stopLast pair so that setup time is recorded per
            // server under its label.
            TimeHierarchy timeHierarchy = settings.timeHierarchy;

            MessageReader in;
            MessageWriter out;
            
            // SERVER_N is the multiplexed stream id; each server gets its own
            // distinct stream id from this counter.
            int SERVER_N=0;

            InputStream inStream;
            OutputStream outStream;
            // Shared filter for the clipboard output and FTP output streams 2 and 3; it is applied
            // by wrapping the stream in a ChunkFilterOutputStream.
            ChunkFilter low_priority=ChunkFilterUtil.low_priority;
            
            /*
             * INPUT SERVER
             */
            timeHierarchy.start("Server - Input");
            System.out.println("[SDesktopServerInstance] Creating Input Server");

            // With every server enabled, the ids run: input 0, screen 1, clipboard 2, chat 3, FTP
            // 4–8, async 9, port redirect 10, sound 11, terminal 12, machine stream 13, tool API
            // 14. On a mobile session with RDP the four optional blocks are skipped, so the tool
            // API gets id 10.
            in=nextReader(mxin,SERVER_N,"Session Input");
            out=nextWriter(mxout,SERVER_N);
            
            // Stream 0 is still bound on mobile sessions, but to a NullServer that sends one typed
            // message. inputserver then stays null, and the later hookups that check it skip it.
            if (mobileConnection)
            {
               System.out.println("[SDesktopServerInstance] Mobile connection, no InputServer");
               NullServer<Message> ns= new NullServer<Message>(SDesktopMessageServerInstance.this,controller, in, out);
               ns.send(new TypedSerialisableMessage(113596));
            }
            else
            {
               inputserver = new InputServer<Message>(SDesktopMessageServerInstance.this, gui, controller, in, out,settings.host,settings.port,RDP);
               serversList.add(inputserver);
            }
            // Incremented whether a real server or a placeholder took the stream, so later ids do
            // not depend on this branch.
            SERVER_N++;
            
            timeHierarchy.stopLast();
            
            /*
             * SCREEN SERVER
             */
            timeHierarchy.start("Server - Screen");
            System.out.println("[SDesktopServerInstance] Creating Screen Server");
            
            in=nextReader(mxin,SERVER_N,"Session Screen Updates");
            out=nextWriter(mxout,SERVER_N);
            
            // The mobile case is checked before RDP, so a mobile session never uses the preloaded
            // screen server even when RDP is true.
            if (mobileConnection)
            {
               System.out.println("[SDesktopServerInstance] Starting mobile screen server");
               mobilescreen= new MobileScreenServer<Message>(SDesktopMessageServerInstance.this,controller, in, out,mobSession);
               serversList.add(mobilescreen);
            }
            else if (RDP)
            {
               System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing ScreenServer");
               // The cast requires preloadedScreenServer to be a ScreenServer whenever RDP is
               // allowed on a non-mobile session; otherwise a ClassCastException ends setup here.
               screenserver = (ScreenServer) preloadedScreenServer;
               screenserver.initMK2_SendScreens(this, controller, in, out);
               serversList.add(screenserver);

               // The input server exists only on non-mobile sessions, which this branch already
               // implies; the check still guards against a null field.
               if (inputserver != null)
                  inputserver.setScreenServer(screenserver);
            }
            else
            {
               System.out.println("[SDesktopServerInstance] Remote desktop NOT allowed, will not init ScreenServer");

               // Unlike the other placeholders, this one sends nothing and no reference to it is
               // kept.
               new NullServer<Message>(SDesktopMessageServerInstance.this,controller, in, out);
            }
            SERVER_N++;
            
            timeHierarchy.stopLast();
            
            /*
             * CLIPBOARD SERVER
             */
            timeHierarchy.start("Server - Clipboard");
            System.out.println("[SDesktopServerInstance] Creating Clipboard Server");
            
            // Raw streams are taken here instead of readers and writers, so the output can be
            // wrapped with the low-priority filter before the MessageWriter is built.
            inStream=nextInputStream(mxin,SERVER_N,"Session Clipboard");
            outStream=nextOutputStream(mxout,SERVER_N);
            
            // The filter is applied before the branch, so the placeholder also writes through it.
            outStream = new ChunkFilterOutputStream(outStream, low_priority);
            // Clipboard sharing is gated on the FTP flag, not on a flag of its own.
            if (FTP)
            {
               clipboardserver = new ClipboardServer<Message>(SDesktopMessageServerInstance.this,controller, new MessageReader(inStream), new MessageWriter(outStream));
               serversList.add(clipboardserver);
            }
            else
            {
               new NullServer<Message>(SDesktopMessageServerInstance.this, controller, new MessageReader(inStream), new MessageWriter(outStream));
            }
            SERVER_N++;
            
            timeHierarchy.stopLast();

            /*
             * CHAT SERVER
             */
            timeHierarchy.start("Server - Chat");
            System.out.println("[SDesktopServerInstance] Creating Chat Server");
            
            in=nextReader(mxin,SERVER_N,"Session Chat");
            out=nextWriter(mxout,SERVER_N);
            
            // The chat server gets the host from the settings; when chat is denied, the
            // placeholder sends a single typed message on the stream.
            if (CHAT)
            {
               chatserver = new ChatServer<Message>(SDesktopMessageServerInstance.this, controller,in,out,settings.host);
               serversList.add(chatserver);
            }
            else
            {
               NullServer<Message> ns= new NullServer<Message>(SDesktopMessageServerInstance.this,controller, in, out);
               ns.send(new TypedSerialisableMessage(327683));
            }
            SERVER_N++;
            
            timeHierarchy.stopLast();
            
            /*
             * FILE TRANSFER SERVER
             */
            timeHierarchy.start("Server - File Transfer");
            System.out.println("[SDesktopServerInstance] Creating File Transfer Server");
            
            //FTP uses 5 multiplexed streams; streams 2 and 3 are written with low priority
            MessageReader in1, in2, in3, in4, in5;
            MessageWriter out1, out2, out3, out4, out5;
            
            // All five streams are reserved before the permission check, so five ids are always
            // used up here whether or not file transfer is allowed.
            in1=nextReader(mxin,SERVER_N,"Session File Transfer Main (1/5)");
            out1=nextWriter(mxout,SERVER_N);
            SERVER_N++;
            
            in2=nextReader(mxin,SERVER_N,"Session FTP 2/5");
            out2=nextWriter(mxout,SERVER_N,low_priority);
            SERVER_N++;
            
            in3=nextReader(mxin,SERVER_N,"Session FTP 3/5");
            out3=nextWriter(mxout,SERVER_N,low_priority);
            SERVER_N++;
            
            in4=nextReader(mxin,SERVER_N,"Session FTP 4/5");
            out4=nextWriter(mxout,SERVER_N);
            SERVER_N++;
            
            in5=nextReader(mxin,SERVER_N,"Session FTP 5/5");
            out5=nextWriter(mxout,SERVER_N);
            SERVER_N++;
            
            if (FTP && !mobileConnection)
            {
               // This branch excludes mobile sessions, so inputserver here is always the real
               // server built above.
               ftpserver =new FTPServer(SDesktopMessageServerInstance.this, controller, in1, out1, in2, out2, in3, out3, in4, out4, in5, out5,inputserver, maxFileTransferSize);
               serversList.add(ftpserver);
            }
            else
            {
               // Each placeholder is started explicitly, one per FTP stream, so each of the five
               // streams is served.
               new PermissionDeniedServer<Message>(SDesktopMessageServerInstance.this, controller, in1, out1).start();
               new PermissionDeniedServer<Message>(SDesktopMessageServerInstance.this, controller, in2, out2).start();
               new PermissionDeniedServer<Message>(SDesktopMessageServerInstance.this, controller, in3, out3).start();
               new PermissionDeniedServer<Message>(SDesktopMessageServerInstance.this, controller, in4, out4).start();
               new PermissionDeniedServer<Message>(SDesktopMessageServerInstance.this, controller, in5, out5).start();
            }
            
            timeHierarchy.stopLast();
            
            /*
             * Async Server
             */
            timeHierarchy.start("Server - Async");
            System.out.println("[SDesktopServerInstance] Creating Async Server");
            
            in=nextReader(mxin,SERVER_N,"Session Async Commands");
            out=nextWriter(mxout,SERVER_N);
            
            // Async commands are gated on RDP, not on the mobile flag; the mobile flag is passed
            // into the server instead.
            if (RDP)
            {
               asyncserver = new AsyncServer<Message>(SDesktopMessageServerInstance.this, gui, controller, in, out,
                     mmoveRequiredButFailed,
                     settings.disableUAC,mobileConnection,settings.requestedDetails);
               serversList.add(asyncserver);

               // ftpserver is null when FTP was denied or the session is mobile, so the link is
               // made only when both exist.
               if (ftpserver != null)
                  ftpserver.setAsyncServer(asyncserver);

               // On a mobile session screenserver is still null here, because only the mobile
               // screen server was created.
               asyncserver.setScreenServer(screenserver);
            }
            else
            {
               NullServer<Message> ns= new NullServer<Message>(SDesktopMessageServerInstance.this,controller, in, out);
               ns.send(new TypedSerialisableMessage(100488));
            }
            SERVER_N++;
            
            timeHierarchy.stopLast();
            
            /*
             * PortRedirectServer
             */
            if (!sdemoConnection && !mobileConnection)
            {
               // These four blocks are skipped together for demo and mobile sessions. Their
               // increments sit inside the blocks, so a skipped block uses no id and the later ids
               // move down.
               System.out.println("[SDesktopServerInstance] Creating Port Redirect Server");
               timeHierarchy.start("Server - Port Redirect");
               in=nextReader(mxin, SERVER_N,"Session Port Redirect");
               out=nextWriter(mxout, SERVER_N);
                     
               // Receives the shared controller thread pool, not a pool of its own.
               portserver = new PortRedirectServer(SDesktopMessageServerInstance.this, controller,in,out,
                     SDesktopServerControllerThreadPool.SERVER_CONTROLLER_POOL);
               serversList.add(portserver);
               SERVER_N++;
               timeHierarchy.stopLast();
            }
            
            /*
             * SoundServer
             */
            if (!sdemoConnection && !mobileConnection)
            {
               System.out.println("[SDesktopServerInstance] Creating Sound Server");
               timeHierarchy.start("Server - Sound");
               in=nextReader(mxin,SERVER_N,"Session Sound");
               out=nextWriter(mxout,SERVER_N);

               soundServer = new SoundServer<Message>(SDesktopMessageServerInstance.this, controller, in, out);
               serversList.add(soundServer);
               SERVER_N++;
               timeHierarchy.stopLast();
            }
            
            /*
             * TerminalServer
             */
            if (!sdemoConnection && !mobileConnection)
            {
               System.out.println("[SDesktopServerInstance] Creating Terminal Server");
               timeHierarchy.start("Server - Terminal");
               in=nextReader(mxin,SERVER_N,"Terminal");
               out=nextWriter(mxout,SERVER_N);

               terminalServer = new TerminalServer<Message>(SDesktopMessageServerInstance.this, controller, in, out);
               serversList.add(terminalServer);
               SERVER_N++;
               timeHierarchy.stopLast();
            }

            /*
             * MachineStream Server
             */
            if (!sdemoConnection && !mobileConnection)
            {
               System.out.println("[SDesktopServerInstance] Creating MachineStream Server");
               timeHierarchy.start("Server - MachineStream");
               // The machine stream runs on raw multiplexed streams wrapped in fast mx streams,
               // not on message readers.
               inStream=nextInputStream(mxin,SERVER_N,"MachineStream");
               outStream=nextOutputStream(mxout,SERVER_N);
               
               FastMxInputStream msIn=new FastMxInputStream(inStream,"MachineStream");
               FastMxOutputStream msOut=new FastMxOutputStream(outStream);
               
               // No NodeLink is given, so this MachineStream works only over the multiplexed
               // stream pair.
               MachineStream machineStream=new MachineStream((NodeLink) null, msIn, msOut);
               
               //setup receipt of remote FS messages...
               remoteFSMessageHandler = new RemoteFSHandler(new LocalFS(), machineStream);
               
               SERVER_N++;
               timeHierarchy.stopLast();
            }

            /*
             * Tool API Server
             */
            if (!sdemoConnection && asyncserver!=null)
            {
               // Needs the async server, so this block runs only when RDP was allowed and async
               // setup did not fail; unlike the four blocks above, mobile sessions can have it.
               System.out.println("[SDesktopServerInstance] Creating Tool API Server");
               timeHierarchy.start("Server - Tool API");
               in=nextReader(mxin,SERVER_N,"ToolAPI");
               out=nextWriter(mxout,SERVER_N);

               apiServer=new ReverseApiController(SDesktopMessageServerInstance.this,controller,in,out);
               serversList.add(apiServer);
               // Hands the controller's tool API to the async server, so the two are linked only
               // when both exist.
               asyncserver.setToolAPI(apiServer.getToolAPI());
               SERVER_N++;
               timeHierarchy.stopLast();
            }
            
        }
        catch (Throwable t)
        {
            // Everything thrown during setup is caught here, so the constructor never throws.
            // Servers after the failing block are never created, and their fields stay null.
            log(StackTracer.getStacktrace(t));
        }
    }

    @Override
    public NodeLinkStats getSessionStats()
    {
        // Falls back to socket only when no direct link was given.
        if (directSocket != null)
            return directSocket.getStats();
        else
            return socket.getStats();
    }

    @Override
    public boolean ownsSocket(NodeLink bs)
    {
        // Compares references, not equality, so only these exact two link objects count as owned.
        return bs == directSocket || bs == socket;
    }

    @Override
    public double getCurrentFlowRateKB()
    {
        // Reads the rate from directSocket alone.
        return directSocket.getCurrentFlowRateKB();
    }

    @Override
    public boolean isUsingFlowControl()
    {
        return directSocket.isUsingFlowControl();
    }

    @Override
    public void flushAllBuffers(int timeout) throws InterruptedException
    {
        // Only socket is flushed; directSocket is left as it is.
        socket.flushAllBuffers(timeout);
    }

    @Override
    public void reestablishNonUdpTransport(final int type, final long id)
    {
        // Returns at once; the connect, handshake and swap run on a new thread.
        new NonUdpTransportReestablish(type, id).start();
    }

    @Override
    public void setBandwidthLimit(int kBps)
    {
        // The same limit is applied to both links.
        directSocket.setBandwidthLimit(kBps);
        socket.setBandwidthLimit(kBps);
    }

    @Override
    public void clearDirectSocketReadRate()
    {
        directSocket.clearReadRate();
    }

    @Override
    public void reestablishUdpTransport(boolean direct, final boolean allowPortScan, final int initialKBps)
    {
        // Starts the UDP rebuild on its own thread and returns at once.
        new UdpTransportReestablish(direct, allowPortScan, initialKBps).start();
    }

    @Override
    public void reestablishDirectTcpTransport(Message hosts, int remotePort, P2PSock p2p)
    {
        new DirectTcpTransportReestablish(hosts, remotePort, p2p).start();
    }

    @Override
    public int getMaxMeasuredReadRate(boolean direct)
    {
        // Stays 0 when both links are null. Example: with direct=true, socket reports 200 and
        // directSocket 350, so the result is max(200, 350) = 350.
        int maxKBps = 0;
        if (socket != null)
        {
            if (direct)
                maxKBps = socket.getMaxReadRateDirectKBps();
            else
                maxKBps = socket.getMaxReadRateProxiedKBps();
        }
        if (directSocket != null)
        {
            if (direct)
                maxKBps = Math.max(maxKBps, directSocket.getMaxReadRateDirectKBps());
            else
                maxKBps = Math.max(maxKBps, directSocket.getMaxReadRateProxiedKBps());
        }
        return maxKBps;
    }

    /**
     * Opens a fresh non-UDP link, agrees with the peer over transportLine that both ends
     * connected, checks the build dates, issues a patch request and then swaps the direct link's
     * transport. On failure at any step the new link is stopped and the old transport stays in
     * place.
     */
    class NonUdpTransportReestablish extends Thread
    {

        /**
         * Passed unchanged to the patch request.
         */
        final long id;
        /**
         * Selects which kind of connection getSpecificConnection opens.
         */
        final int type;

        NonUdpTransportReestablish(int type, long id)
        {
            this.id = id;
            this.type = type;
        }

        @Override
        public void run()
        {
            try
            {
                // Reconnects to the same host and port used for the previous connection.
                ConnectionSettings settings = controller.getPreviousConnectionSettings();

                NodeLink nonudp = null;
                try
                {
                    nonudp = SHelpNodelinkConnector.getSpecificConnection(type, settings.host, settings.port, null);
                }
                catch (Throwable t)
                {
                    // any failure here is reported to the other side as "not ok"
                    t.printStackTrace();
                }

                // A thrown exception and a null result both count as a local failure.
                boolean iAmOk = nonudp != null;

                // Each side first reports its own result and then reads the peer's. The flush
                // makes sure the boolean leaves the buffer before this thread blocks on the read.
                StreamUtils.writeBoolean(transportLine.out, iAmOk);
                transportLine.out.flush();

                boolean theyAreOk = StreamUtils.readBoolean(transportLine.in);

                // Both ends must have connected. If either failed, any new link is closed and the
                // thread ends quietly.
                if (!iAmOk || !theyAreOk)
                {
                    if (nonudp != null)
                        nonudp.stop("close shell NL after remote side failed non-udp connect");
                    return;
                }

                OutputStream out = nonudp.getOutputStream();

                // Writes this build's patch date and then expects the same value back on the new
                // link.
                StreamUtils.writeLong(out, BuildDateUtil.getPatchMagicBuildDate());
                out.flush();

                InputStream in = nonudp.getInputStream();

                try
                {
                    // A read failure also lands in the catch, so a closed or silent peer is
                    // handled the same way as a mismatch.
                    if (BuildDateUtil.getPatchMagicBuildDate() != StreamUtils.readLong(in))
                        throw new Exception();
                }
                catch (Exception e)
                {
                    nonudp.stop("close shell NL after non-udp build date check failed");
                    // This IOException is caught by the outer catch and only printed.
                    throw new IOException("Server does not appear to be a SimpleHelp server or is an incompatible version");
                }

                // Drawn from a secure random source over the full int range, so it can be
                // negative; it tags this handover in both the patch request and the transport
                // swap.
                int fwdID = BCUtil.getSecureRandom().nextInt();

                try
                {
                    SHelpNodelinkPatcher.issuePatchRequestAndWait(nonudp, id, fwdID, directSocket, assocNode,false);
                }
                catch (Exception x)
                {
                    nonudp.stop("close shell NL after failed non-udp patch request");
                    // The new link is closed before the rethrow; the outer catch then prints the
                    // error.
                    throw x;
                }

                boolean success;
                try
                {
                    // Both an exception and a false result count as failure, handled in the step
                    // below.
                    success = SDesktopMessageServerInstance.this.directSocket.replaceTransportWithTransportFrom(nonudp, transportLine.in, transportLine.out, fwdID,false);
                }
                catch (Exception x)
                {
                    System.out.println("Non-UDP transport switch failed with exception: " + x);
                    x.printStackTrace();
                    success = false;
                }

                if (!success)
                {
                    System.out.println("Non-UDP transport switch failed, closing shell NL");
                    nonudp.stop("close shell NL after failed non-udp transport switch");
                }

            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Connects a P2PSock to the given hosts, takes its raw NodeLink and swaps it in as the direct
     * link's transport.
     */
    class DirectTcpTransportReestablish extends Thread
    {

        final Message hosts;
        final int remotePort;
        final P2PSock p2p;

        DirectTcpTransportReestablish(Message hosts, int remotePort, P2PSock p2p)
        {
            this.hosts = hosts;
            this.remotePort = remotePort;
            this.p2p = p2p;
        }

        @Override
        public void run()
        {
            try
            {
                System.out.println("[AsyncServer] Connecting P2P to remote side");

                // Any failure here or in the switch is caught below and printed, and then no
                // transport change happens.
                p2p.connect(hosts, remotePort, 30000);

                // The switch must come before getRawNL, which is then read from the switched
                // socket.
                p2p.switchToBasicNL();
                System.out.println("[AsyncServer] Getting underlying NL");

                NodeLink nl = p2p.getRawNL();

                // A null link means nothing was opened, so there is nothing to swap or close.
                if (nl != null)
                {
                    boolean success;
                    try
                    {
                        // Unlike the non-UDP path, no patch request is made and the swap uses id
                        // 0.
                        success = SDesktopMessageServerInstance.this.directSocket.replaceTransportWithTransportFrom(nl, transportLine.in, transportLine.out, 0,false);
                    }
                    catch (Exception x)
                    {
                        System.out.println("Direct TCP transport switch failed with exception: " + x);
                        x.printStackTrace();
                        success = false;
                    }

                    if (!success)
                    {
                        System.out.println("Direct TCP transport switch failed, closing shell NL");
                        nl.stop("close shell NL after failed direct tcp transport switch");
                    }
                }

            }
            catch (Exception x)
            {
                x.printStackTrace();
            }

        }
    }

    /**
     * Builds a direct or proxied UDP link, swaps it in as the direct link's transport and, on
     * success, seeds its initial rate.
     */
    class UdpTransportReestablish extends Thread
    {

        final boolean direct;
        final boolean allowPortScan;
        final int initialKBps;

        UdpTransportReestablish(boolean direct, boolean allowPortScan, int initialKBps)
        {
            this.direct = direct;
            this.allowPortScan = allowPortScan;
            this.initialKBps = initialKBps;
        }

        @Override
        public void run()
        {
            ConnectionSettings settings = controller.getPreviousConnectionSettings();

            NodeLink nl;

            // Only the direct variant takes allowPortScan; both variants take transportLine to
            // negotiate with the peer.
            if (direct)
            {
                nl = SHelpUdpNlNatHpMk2.establishDirectUDP(null, settings.host, settings.port, transportLine.in,
                                                                    transportLine.out, allowPortScan);
            }
            else
            {
                nl = SHelpUdpNlNatHpMk2.establishProxiedUDP(null, settings.host, settings.port, transportLine.in,
                                                                     transportLine.out);
            }

            // A null result leaves the current transport unchanged.
            if (nl != null)
            {
                boolean success;
                try
                {
                    // This is the only swap call that passes true as its last argument.
                    success = SDesktopMessageServerInstance.this.directSocket.replaceTransportWithTransportFrom(nl, transportLine.in, transportLine.out, 0,true);
                }
                catch (Exception x)
                {
                    System.out.println("UDP transport switch failed with exception: " + x);
                    x.printStackTrace();
                    success = false;
                }

                if (success)
                {
                    // The initial rate is set only after a successful swap, on the link that now
                    // carries the new transport.
                    SDesktopMessageServerInstance.this.directSocket.setInitialRateKbPerSec(initialKBps);
                }

                if (!success)
                {
                    System.out.println("UDP transport switch failed, closing shell NL");
                    nl.stop("close shell NL after failed udp transport switch");
                }

            }
        }
    }

    @Override
    public void closeSockets(String message)
    {
        // shut down both underlying sockets, ignoring any errors
        try
        {
            // Each link is stopped in its own try, so a failure on socket does not stop
            // directSocket from being closed.
            socket.stop(message);
        }
        catch (Exception x)
        {
        }
        try
        {
            directSocket.stop(message);
        }
        catch (Exception x)
        {
        }

    }

    @Override
    public boolean isUDPConnection()
    {

        // Without a direct link the session is never reported as UDP.
        if (directSocket == null)
            return false;

        NodeLinkStats sessionStats = directSocket.getStats();

        // Null stats also give false; only stats types 4 and 3 count as UDP.
        return sessionStats != null && (sessionStats.type == 4 || sessionStats.type == 3);

    }

    @Override
    public boolean isAlive()
    {
        // Liveness follows socket alone, not directSocket.
        return socket.isAlive();
    }

    @Override
    public AbstractScreenServer<Message> getScreenServer()
    {
        // Null for mobile sessions, for sessions without RDP, or when setup failed before this
        // point.
        return screenserver;
    }

    @Override
    public InputServer<Message> getInputServer()
    {
        // Null on mobile sessions, or when setup failed first.
        return inputserver;
    }

    @Override
    public ChatServer<Message> getChatServer()
    {
        // Null when chat was not allowed.
        return chatserver;
    }

    @Override
    public AsyncServer<Message> getAsyncServer()
    {
        // Null when RDP was not allowed; the tool API server depends on it.
        return asyncserver;
    }

    @Override
    public void cleanUp()
    {
        // The inherited cleanup runs first; the file-system handler is outside serversList, so it
        // is stopped here.
        super.cleanUp();
        
        if (remoteFSMessageHandler!=null)
           remoteFSMessageHandler.die();
    }

    @Override
    public void restoreSettingsAndCleanUp()
    {
        // References are cleared only after the inherited cleanup has used them.
        super.restoreSettingsAndCleanUp();

        // clear references
        inputserver = null;
        screenserver = null;
        clipboardserver = null;
        chatserver = null;
        ftpserver = null;
        asyncserver = null;
        portserver = null;
        soundServer=null;
        terminalServer=null;
        remoteFSMessageHandler=null;
    }   
    
    private MessageReader nextReader(MultiplexingInput mxin, int N, String name)
    {
       // The cast to short means the id must fit in 16 bits; the name labels the input stream.
       return new MessageReader(mxin.getInputStream((short) N,name));
    }
    
    private MessageWriter nextWriter(MultiplexingOutput mxout, int N, ChunkFilter chunkFilter)
    {
       OutputStream outputStream = mxout.getOutputStream((short) N);
       // Every write on this stream passes through the given chunk filter.
       outputStream = new ChunkFilterOutputStream(outputStream, chunkFilter);
       
       return new MessageWriter(outputStream);
    }

    private MessageWriter nextWriter(MultiplexingOutput mxout, int N)
    {
       return new MessageWriter(mxout.getOutputStream((short) N));
    }
    
    private InputStream nextInputStream(MultiplexingInput mxin, int N, String name)
    {
       // Gives the raw stream, so the caller can wrap it before framing messages.
       return mxin.getInputStream((short)N,name);
    }
    
    private OutputStream nextOutputStream(MultiplexingOutput mxout, int N)
    {
       // Gives the raw output stream, so the caller can add a filter or framing.
       return mxout.getOutputStream((short) N);
    }
    

    @Override
    public void sendMessageToServer_Unencrypted(AbstractSerialisableMessage sourceMessage, boolean flushAndWait50ms) throws Exception
    {
       // Converts to a Message first, so the message's type can label the out-of-band send.
       Message message=sourceMessage.toMessage();
       
       byte[] bytesToSend=MessageUtils.messageToBytes(message);
       
       // The message type, written as a decimal string, is sent alongside the serialised bytes on
       // socket, not on directSocket.
       socket.sendOutOfBandData_Unecrypted(Integer.toString( message.getType()), bytesToSend);
       
       // When asked, flushes socket with a timeout of 50 before returning.
       if (flushAndWait50ms)
          socket.flushAllBuffers(50);
    }
}
