/*
 * Builds one remote-support session over a single NodeLink socket that carries JSON messages, and
 * splits that socket into numbered planes through a multiplexed reader and writer. The constructor
 * creates the sub-servers in a fixed order, one per plane: input, screen, clipboard, chat, async
 * commands, then terminal. Each plane gets a real server, which is added to serversList, or a
 * NullServer, depending on the permission flags and on whether a mobile session was supplied.
 * Socket-level work such as stats, bandwidth, liveness, flushing, stopping and out-of-band sends
 * is passed straight to the shared socket, while the getters expose the sub-servers that were
 * built.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.ChunkFilterUtil;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.mobile.MobileCustomerSession;
import com.google.gson.JsonElement;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.progtools.StackTracer;

import utils.json.multiplex.JSONMultiplexerPlaneReader;
import utils.json.multiplex.JSONMultiplexerReader;
import utils.json.multiplex.JSONMultiplexerWriter;
import utils.message.transaction.MessageTransactionListener;
import utils.progtools.time.TimeHierarchy;
import utils.stream.streamenc.ChunkFilter;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;

public class SDesktopJSONServerInstance extends SDesktopServerInstance<JsonElement> implements MessageTransactionListener
{
    /**
     * Set only for mobile connections; in that case screenserver stays null, and for desktop
     * connections the reverse holds.
     */
    private MobileScreenServer<JsonElement> mobilescreen;
    private ClipboardServer<JsonElement> clipboardserver;

    private ChatServer<JsonElement> chatserver;
    private AsyncServer<JsonElement> asyncserver;

    /**
     * Stays null for mobile connections, so getInputServer returns null there.
     */
    private InputServer<JsonElement> inputserver;

    private TerminalServer<JsonElement> terminalServer;

    private AbstractScreenServer<JsonElement> screenserver;

    /**
     * The single link that carries every plane; each socket-level override below acts on it.
     */
    public final NodeLink socket;

    /**
     * True exactly when a MobileCustomerSession was passed in; it picks the input and screen
     * variants and is also handed to AsyncServer.
     */
    private final boolean mobileConnection;

    /**
     * Any Throwable during setup is logged and not rethrown, so the object is still returned, with
     * only the servers built before the failure in serversList and the later fields null.
     */
    public SDesktopJSONServerInstance(ServerUserInterfaceFetcher gui,
                                      SDesktopServerController controller,
                                      NodeLink socket,
                                      JSONMultiplexerReader mxin,
                                      JSONMultiplexerWriter mxout,
                                      BasicTechUser user,
                                      boolean FTP,
                                      boolean RDP,
                                      boolean CHAT,
                                      boolean mmoveRequiredButFailed,
                                      AbstractScreenServer preloadedScreenServer,
                                      long maxFileTransferSize,
                                      boolean sdemoConnection,
                                      MobileCustomerSession mobSession, // can be null, means not a mobile connection
                                      ConnectionSettings s)
    {
        super(gui,controller,user,s);
        this.socket=socket;

        this.mobileConnection=(mobSession!=null);

        try
        {
            TimeHierarchy th=s.timeHierarchy;

            // Plane index, raised after each block, so block order fixes the mapping: input 0,
            // screen 1, clipboard 2, chat 3, async 4, terminal 5, and moving a block shifts every
            // plane after it.
            int SERVER_N=0;

            ChunkFilter low_priority=ChunkFilterUtil.low_priority;

            // Each block is timed on the shared TimeHierarchy between a start call and stopLast.
            th.start("Server - Input");
            {
                System.out.println("[SDesktopServerInstance] Creating Input Server");
                // The reader and writer are taken even when a NullServer will serve the plane, so
                // the plane index is still claimed.
                final AbstractTransactionReader<JsonElement> inputReader=
                        nextReader(mxin,SERVER_N,"Session Input");
                final AbstractTransactionWriter<JsonElement> inputWriter=
                        nextWriter(mxout,SERVER_N);
                if (mobileConnection)
                {
                    System.out.println("[SDesktopServerInstance] Mobile connection, no InputServer");
                    // A NullServer occupies the plane, and a typed message is sent on it at once.
                    NullServer<JsonElement> ns=new NullServer<JsonElement>(this,controller,inputReader,inputWriter);
                    ns.send(new TypedSerialisableMessage(113596));
                }
                else
                {
                    // Also receives the RDP flag, the same flag that gates AsyncServer below.
                    this.inputserver=new InputServer<JsonElement>(this,gui,controller,inputReader,inputWriter,s.host,s.port,RDP);
                    this.serversList.add(inputserver);
                }
            }
            SERVER_N++;
            th.stopLast();

            th.start("Server - Screen");
            {
                System.out.println("[SDesktopServerInstance] Creating Screen Server");
                final AbstractTransactionReader<JsonElement> screenReader=
                        nextReader(mxin,SERVER_N,"Session Screen Updates");
                final AbstractTransactionWriter<JsonElement> screenWriter=
                        nextWriter(mxout,SERVER_N);
                if (mobileConnection)
                {
                    System.out.println("[SDesktopServerInstance] Starting mobile screen server");
                    this.mobilescreen=new MobileScreenServer<JsonElement>(this,controller,screenReader,screenWriter,mobSession);
                    this.serversList.add(mobilescreen);
                }
                else
                {
                    System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing ScreenServer");
                    // Used as passed in; it must be non-null on the desktop path because
                    // initMK2_SendScreens is called on it directly.
                    this.screenserver=preloadedScreenServer;
                    this.screenserver.initMK2_SendScreens(this, controller, screenReader, screenWriter);
                    this.serversList.add(screenserver);
                    // Links input to screen; this works only because the input block ran first,
                    // and it is skipped when no InputServer exists.
                    if (this.inputserver!=null) this.inputserver.setScreenServer(this.screenserver);
                }
            }
            SERVER_N++;
            th.stopLast();

            th.start("Server - Clipboard");
            {
                System.out.println("[SDesktopServerInstance] Creating Clipboard Server");
                final AbstractTransactionReader<JsonElement> clipboardReader=
                        nextReader(mxin,SERVER_N,"Session Clipboard");
                final AbstractTransactionWriter<JsonElement> clipboardWriter=
                        nextWriter(mxout,SERVER_N,low_priority);
                if (FTP)
                {
                    this.clipboardserver=new ClipboardServer<JsonElement>(this,controller,clipboardReader,clipboardWriter);
                    this.serversList.add(clipboardserver);
                }
                else
                {
                    // Unlike the other disabled planes, this NullServer sends no message and is
                    // not kept in a variable.
                    new NullServer<JsonElement>(this,controller,clipboardReader,clipboardWriter);
                }
            }
            SERVER_N++;
            th.stopLast();

            th.start("Server - Chat");
            {
                System.out.println("[SDesktopServerInstance] Creating Chat Server");
                final AbstractTransactionReader<JsonElement> chatReader=
                        nextReader(mxin,SERVER_N,"Session Chat");
                final AbstractTransactionWriter<JsonElement> chatWriter=
                        nextWriter(mxout,SERVER_N);
                if (CHAT)
                {
                    this.chatserver=new ChatServer<JsonElement>(this,controller,chatReader,chatWriter,s.host);
                    this.serversList.add(this.chatserver);
                }
                else
                {
                    // chat NOT allowed
                    NullServer<JsonElement> ns=new NullServer<JsonElement>(this,controller,chatReader,chatWriter);
                    // Sent on the chat plane when chat is not permitted.
                    ns.send(new TypedSerialisableMessage(327683));
                }
            }
            SERVER_N++;
            th.stopLast();

            th.start("Server - Async");
            {
                System.out.println("[SDesktopServerInstance] Creating Async Server");
                final AbstractTransactionReader<JsonElement> asyncReader=
                        nextReader(mxin,SERVER_N,"Session Async Commands");
                final AbstractTransactionWriter<JsonElement> asyncWriter=
                        nextWriter(mxout,SERVER_N);
                // Async commands are gated on RDP, not on a separate flag.
                if (RDP)
                {
                    this.asyncserver=new AsyncServer<JsonElement>(this,gui,controller,asyncReader,asyncWriter,
                                                                  mmoveRequiredButFailed,s.disableUAC,
                                                                  mobileConnection,
                                                                  s.requestedDetails);
                    this.serversList.add(this.asyncserver);
                }
                else
                {
                    NullServer<JsonElement> ns=new NullServer<JsonElement>(this,controller,asyncReader,asyncWriter);
                    // Sent on the async plane when RDP is not permitted.
                    ns.send(new TypedSerialisableMessage(100488));
                }
            }
            SERVER_N++;
            th.stopLast();

            th.start("Server - Terminal");
            {
                System.out.println("[SDesktopServerInstance] Creating Terminal Server");
                final AbstractTransactionReader<JsonElement> terminalReader=
                        nextReader(mxin,SERVER_N,"Terminal Commands");
                final AbstractTransactionWriter<JsonElement> terminalWriter=
                        nextWriter(mxout,SERVER_N);

                // Always created, whatever the permission flags.
                this.terminalServer=new TerminalServer<JsonElement>(this,controller,terminalReader,terminalWriter);
                this.serversList.add(terminalServer);
            }
            SERVER_N++;
            th.stopLast();

        }
        catch (Throwable t)
        {
            // Logs the full stack trace, which ends construction early without reporting the
            // failure to the caller.
            log(StackTracer.getStacktrace(t));
        }
    }

    @Override
    public NodeLinkStats getSessionStats()
    {
        // Statistics come from the shared socket, not from any single plane.
        return socket.getStats();
    }

    @Override    
    public boolean ownsSocket(NodeLink bs)
    {
        // Identity comparison, so only this exact NodeLink instance matches.
        return (bs==this.socket);
    }

    @Override
    public void setBandwidthLimit(int kBps)
    {
        // The limit applies to the whole socket, so every plane shares it.
        this.socket.setBandwidthLimit(kBps);
    }

    @Override
    public int getMaxMeasuredReadRate(boolean direct)
    {
        // Stays 0 when there is no socket.
        int maxKBps=0;
        
        if (this.socket!=null)
        {
            // direct picks the direct-connection rate; otherwise the proxied rate is reported.
            if (direct)
                maxKBps=this.socket.getMaxReadRateDirectKBps();
            else
                maxKBps=this.socket.getMaxReadRateProxiedKBps();
        }
        
        return maxKBps;
    }
    
    @Override
    public void closeSockets(String message)
    {
        // Exceptions from stop are swallowed, so the call always returns normally.
        try { socket.stop(message); } catch (Exception e) {}
    }

    @Override
    public boolean isAlive()
    {
        // Liveness is that of the socket alone; the state of the sub-servers is not checked.
        return this.socket.isAlive();
    }

    @Override
    public AbstractScreenServer<JsonElement> getScreenServer()
    {
        return screenserver;
    }

    @Override
    public InputServer<JsonElement> getInputServer()
    {
        return inputserver;
    }

    @Override
    public ChatServer<JsonElement> getChatServer()
    {
        return chatserver;
    }

    @Override
    public AsyncServer<JsonElement> getAsyncServer()
    {
        return asyncserver;
    }

    @Override
    public void restoreSettingsAndCleanUp()
    {
        // The base cleanup runs first, then the references are dropped so the getters return null.
        super.restoreSettingsAndCleanUp();
        this.inputserver=null;
        this.screenserver=null;
        this.clipboardserver=null;
        this.chatserver=null;
        this.asyncserver=null;
    }

    private JSONMultiplexerPlaneReader nextReader(JSONMultiplexerReader mxin,
                                                int N,
                                                String name)
    {
        // The int index is narrowed to short, so plane numbers must fit that range; the name
        // labels the plane reader.
        return mxin.getReader((short)N, name);
    }

    private JSONMultiplexerWriter.JSONMultiplexerPlaneWriter nextWriter(JSONMultiplexerWriter mxout,
                                                                        int N,
                                                                        ChunkFilter chunkFilter)
    {
        // Gets the writer for plane N in the same way as the two-argument overload.
        return mxout.getWriter((short)N);
    }

    private JSONMultiplexerWriter.JSONMultiplexerPlaneWriter nextWriter(JSONMultiplexerWriter mxout,
                                                                        int N)
    {
        return mxout.getWriter((short)N);
    }


    @Override
    public Message doTransaction(Message m)
    {
        // Returns the incoming message unchanged as the reply.
        return m;
    }

    @Override
    /* NOTE: This command bypasses the connection encryption */
    public void sendMessageToServer_Unencrypted(AbstractSerialisableMessage sourceMessage,
                                                boolean flushAndWait50ms) throws Exception
    {
        // The message is converted and serialised by MessageUtils, then sent out of band on the
        // socket, keyed by its type number as a decimal string.
        Message message=sourceMessage.toMessage();

        byte[] bytesToSend=MessageUtils.messageToBytes(message);

        socket.sendOutOfBandData_Unecrypted(Integer.toString(message.getType()),bytesToSend);

        // When requested, all socket buffers are flushed, passing 50 as the timeout, before
        // returning.
        if (flushAndWait50ms)
        {
            this.socket.flushAllBuffers(50);
        }
    }

    @Override
    public void flushAllBuffers(int timeout) throws InterruptedException
    {
        // Flushes the whole socket, not one plane, within the given timeout, and may throw
        // InterruptedException.
        this.socket.flushAllBuffers(timeout);
    }
}
