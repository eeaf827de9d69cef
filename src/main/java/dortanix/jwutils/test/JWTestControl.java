package dortanix.jwutils.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import valriza.message.Message;
import valriza.message.MessageUtils;

import dortanix.jwutils.JWSockIPC;
import dortanix.jwutils.JWSockIPCListener;

import utils.progtools.counter.Counter;
import utils.stream.StreamUtils;

/**
 * A JWTestable object can be "shared", meaning that it can be called at
 * some arbitrary point in the future.  This JWTestControl class controls
 * access to a collection of shared JWTestables.  Reciprocally, JWTesting
 * can be used on the other end to set up a shared JWT.
 *
 */
public class JWTestControl
{
    
    
    ////////////////////
    //////// COMMANDS
    ////////////////////
    
    private static final int CALL = 1;
    private static final int UNSHARE = 2;
    private static final int RELEASE_BARRIER = 3;
    
    
    ////////////////////
    //////// Sleep for a moment between calls
    ////////////////////
    
    private static int DELAY = 500;
    
    
    ////////////////////
    //////// SHARING
    ////////////////////
    
    /// Server socket that shared JWTs connect to
    static ServerSocket ssock;
    
    /// Default multicast port used by JWTestable clients to find the server
    public static final int MC_PORT = 6077;

    /**
     * Guards all, named, namedPtrs and ipcs; every read or write of these collections happens
     * inside a synchronized block on this object.
     */
    static final Object LOCK = new Object();

    /**
     * Every shared JWT still callable, in arrival order; clear removes from here, while popShared
     * and ipcClosed remove only from named.
     */
    static final ArrayList<JWTestable> all = new ArrayList<JWTestable>();
    static final HashMap<String,ArrayList<JWTestable>> named = new HashMap<String,ArrayList<JWTestable>>();
    /**
     * Per-name rotation counter for callN; it only ever grows, so the list index is taken modulo
     * the current list size.
     */
    static final Counter<String> namedPtrs = new Counter<String>();
    /**
     * Per-name count of live IPCs: plus one on accept, minus one in ipcClosed. It can outlast
     * entries in named, which popShared and unshare remove earlier.
     */
    static final Counter<String> ipcs = new Counter<String>();

    
    
    /**
     * Listen for sharing of testable JWT's
     * @param port port to listen on
     * @param mcport port for multicast
     * @throws IOException on IO failure
     */
    public static void listenForShared(int port, int mcport) throws IOException
    {
        // Only the first call binds; later calls reuse the existing socket and ignore port, but
        // still start another pull thread and another broadcaster.
        if (ssock == null)
        {
            ssock = new ServerSocket(port);
        }
        
        // Create a thread to pull in JWT's and make them available later
        new PullThread().start();

        // Create a thread to periodically send out a multicast signal so that clients can find me
        new MCastThread(port, mcport).start();
    }
    
    /**
     * Announces this control over multicast every 500 ms so shareJWT(test, mcport) can find the
     * host and TCP port.
     */
    static class MCastThread extends Thread
    {
        final int port;
        final int mcport;

        public MCastThread(int port, int mcport)
        {
            this.port = port;
            this.mcport = mcport;
        }

        @Override
        public void run()
        {
            try
            {
                /// Setup multicast socket
                InetAddress group = InetAddress.getByName("225.0.215.0");
                MulticastSocket socket = new  MulticastSocket(mcport);
                // Failure to pick the interface is printed and ignored, so the socket falls back
                // to its default interface.
                try { socket.setNetworkInterface(NetworkInterface.getByName("en0")); } catch (Exception x) { x.printStackTrace(); }          
                socket.joinGroup(group);

                // Create message that will periodically go out to potential clients
                String msg = port + "JWTestControl"  + mcport;
                // The payload is the TCP port, then "JWTestControl", then the multicast port, e.g.
                // "1090JWTestControl6077"; the receiver parses the digits in front of the marker.
                byte[] bytes = msg.getBytes(StandardCharsets.US_ASCII);
                DatagramPacket dp = new DatagramPacket(bytes, bytes.length, group, mcport);
                System.out.println("[JWTestControl] Broadcasting to " + group + " on port " + mcport);

                // Periodically send-er-off
                while (true)
                {
                    // The loop only ends when send throws, which is caught below and stops
                    // broadcasting for good.
                    try { Thread.sleep(500); } catch (Exception x) { }
                    socket.send(dp);
                }
            }
            catch (Throwable x)
            {
                System.out.println("[JWTestControl] Stopped broadcasting: " + x);
                x.printStackTrace();
            }
        }
    }
    
    /**
     * Accepts connections one after another forever; a failed handshake is printed and the next
     * accept goes ahead.
     */
    static class PullThread extends Thread
    {
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    getNextShared();
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Blocks for the next int on channel 0 and treats any value as the unshare command, then drops
     * the JWT from all and named.
     */
    static class UnshareThread extends Thread
    {
        final JWTestableLocal jwt;

        public UnshareThread(JWTestableLocal jwt)
        {
            this.jwt = jwt;
        }

        /**
         * Wait for unshare command
         */
        @Override
        public void run()
        {
            try
            {
                StreamUtils.readInt(jwt.in);
                
                clear(jwt);
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
        }
    }
    
    
    
    ////////////////////
    //////// METHODS
    ////////////////////
    
    /**
     * @return time to sleep between calls when calling multiple objects
     */
    public static int getDelay()
    {
        return DELAY;
    }
    
    /**
     * Set delay between successive calls when calling multiple objects
     * @param ms delay in milliseconds
     */
    public static void setDelay(int ms)
    {
        DELAY = ms;
    }
    
    /**
     * Create a new connection to a new JWT
     * @return newly shared JWT
     * @throws IOException on IO failure
     */
    private static JWTestable getNextShared() throws IOException
    {
        System.out.println("[JWTestControl] Ready to accept next IPC...");
        // Blocks until a shared app connects; callers must run listenForShared first so that ssock
        // is not null.
        JWSockIPC ipc = JWSockIPC.createNewIPC(ssock.accept());
        String name;
        try
        {

        // Do setup immediately, to handshake it
        System.out.println("[JWTestControl] Incoming JWT");
        ipc.setupMultipleChannels();
       
        System.out.println("[JWTestControl] Setup multiple channels");
        
        // Handshake order must match shareJWT: the control writes the report port first, then
        // reads the app name the remote sends.
        OutputStream out = ipc.getOutChannel((short)0); // Report port
        StreamUtils.writeInt(out, JWTesting.getReportServerPort());
        out.flush();
        
        System.out.println("[JWTestControl] Wrote report server port");
        
        InputStream in = ipc.getInChannel((short)0); // Name query 
        // The name is capped at 1000000 bytes and read as UTF-8, as the remote writes it.
        name = StreamUtils.readNStringUTF8(in, 1000000);
        }
        catch (IOException x)
        {
            try { ipc.close(); } catch (Exception y) { }
            throw x;
        }
        JWTestableLocal jwt = new JWTestableLocal(name,ipc);

        synchronized (LOCK)
        {
            System.out.println("[JWTestControl] Adding connected app " + name);
            // The connected count goes up before the JWT becomes callable, so getConnected can
            // briefly exceed getAvailable.
            ipcs.add(name,1.0);
        }
        
        synchronized (LOCK)
        {
            all.add(jwt);

            ArrayList<JWTestable> jwts = named.get (jwt.getTestableAppName());

            if (jwts == null)
            {
                jwts = new ArrayList<JWTestable>();
                named.put(jwt.getTestableAppName(), jwts);
            }

            jwts.add(jwt);
        }

        // Ping periodically and report closure of the ipc to jwt
        ipc.setupPingsAndReportClosure(jwt, (short)-1, 5000); 
        
        return jwt;
    }
    
    public static int getAvailable(String name)
    {
        synchronized (LOCK)
        {
            ArrayList<JWTestable> jwts = named.get (name);

            if (jwts == null)
            {
                return 0;
            }

            return jwts.size();
        }
    }

    public static int getConnected(String name)
    {
        synchronized (LOCK)
        {
            return ipcs.getInt(name, 0);
        }
    }
    
    /**
     * Indicate that this object should no longer be called.
     * @param test object to no longer call
     */
    private static void clear(JWTestable test)
    {
        JWTestableLocal jwt = (JWTestableLocal)test;
        
        synchronized (LOCK)
        {
            all.remove(jwt);

            ArrayList<JWTestable> jwts = named.get (jwt.getTestableAppName());

            if (jwts != null)
            {
                jwts.remove(jwt);
            }
        }
    }

    public static void callOne(String name, String command, Message m) throws IOException
    {
        callN(1, name, command, m);
    }
    public static void callOne(String name, String command) throws IOException
    {
        callOne(name, command, null);
    }
    
    public static void callN(int N, String name, String command, Message m)
    {
        synchronized (LOCK)
        {
            ArrayList<JWTestable> jwts = named.get (name);

            for (int i=0;i<N;i++)
            {
                // Round robin: with 3 JWTs named "A" and a counter of 7, this call goes to index 7
                // % 3 = 1.
                int currentPtr = namedPtrs.getInt(name, 0);
                
                try
                {
                    // Rotate
                    jwts.get(currentPtr % jwts.size()).call(command, m);
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }

                // Shift, sleep, rinse
                namedPtrs.add(name,1.0);

                // The sleep runs while LOCK is held, so N calls block registration and removal for
                // about N times DELAY ms.
                try { Thread.sleep(DELAY); } catch (Exception x) { }
            }
        }
    }
    public static void callN(int N, String name, String command) throws IOException
    {
        callN(N,name,command,null);
    }
    
    public static void callAll(String name, String command, Message m) throws IOException
    {
        synchronized (LOCK)
        {
            ArrayList<JWTestable> jwts = named.get (name);

            // An unknown name throws NullPointerException. The first failed call aborts the rest
            // and holds LOCK through every sleep.
            for (JWTestable jwt : jwts)
            {
                jwt.call(command, m);
                
                try { Thread.sleep(DELAY); } catch (Exception x) { }
            }
        }
    }
    public static void callAll(String name,String command) throws IOException
    {
        callAll(name, command, null);
    }
    
    public static JWTestable getShared(String name, int index)
    {
        synchronized (LOCK)
        {
            ArrayList<JWTestable> jwts = named.get (name);
            return jwts.get(index);
        }
    }
    
    /**
     * Removes and returns the oldest JWT for a name so one caller has it to itself; it polls once
     * a second until timeout ms pass.
     */
    public static JWTestable popShared(String name, int timeout) throws IOException
    {
        long expiry = System.currentTimeMillis() + timeout;

        while (System.currentTimeMillis() < expiry)
        {
            synchronized (LOCK)
            {
                ArrayList<JWTestable> jwts = named.get (name);

                if ((jwts != null) && (jwts.size() > 0))
                {
                    // Only named loses the entry; it stays in all and is still counted in ipcs.
                    return jwts.remove(0);
                }
            }
            
            try { Thread.sleep(1000); } catch (Exception x) { }
        }

        throw new IOException("Timed out waiting for JWTestable app " + name);
    }


    private static boolean amDeferred = false;
    
    public static boolean amDeferred()
    {
        return amDeferred;
    }

    
    
    ////////////////////
    //////// SELDOM USED
    ////////////////////


    /**
     * Share myself with a remote test server.
     * @param test app to share
     * @param host host to share with
     * @param port port
     * @throws IOException on IO failure
     */
    public static void shareJWT(JWTestable test, String host, int port) throws IOException
    {
        // Marks this VM as an app shared with a remote control rather than the control itself.
        amDeferred = true;
        System.out.println("[JWTesting] Attempting to create new IPC to "+host+":"+port);
        
        JWSockIPC ipc = JWSockIPC.createNewIPC(new Socket(host, port));
        System.out.println("[JWTesting] IPC Created");
        int testReportPort;
        try
        {
        ipc.setupMultipleChannels();    
        System.out.println("[JWTesting] Multiple channels created");
        
        // Get the test report port
        testReportPort = StreamUtils.readInt(ipc.getInChannel((short)0));
        }
        catch (IOException x)
        {
            try { ipc.close(); } catch (Exception y) { }
            throw x;
        }
          
        System.out.println("[JWTesting] Setting test report server address");
        // But tell the local test server what the report port is
        JWTesting.setSock(host, testReportPort);

        System.out.println("[JWTesting] Sharing JWT");
        new JWTestableRemote(test,ipc).start();
    }
    
    
    /**
     * Waits for a JWTestControl to announce itself via UDP multicast, then shares this app with it
     * @return the host address of the JWTestControl detected via UDP mcast
     */
    public static String shareJWT(JWTestable test, int mcport) throws IOException
    {
        // Client side of MCastThread: joins the same group and port and waits up to a minute for
        // an announcement.
        MulticastSocket socket = new MulticastSocket(mcport);
        try
        {
        InetAddress group = InetAddress.getByName("225.0.215.0");
        try { socket.setNetworkInterface(NetworkInterface.getByName("en0")); } catch (Exception x) { x.printStackTrace(); }          
        socket.joinGroup(group);

        byte[] buf = new byte[2048];
        Arrays.fill(buf, (byte)0);
        DatagramPacket dp = new DatagramPacket(buf, 0, buf.length);
        
        // Wait for a minute
        long T = System.currentTimeMillis() + 60000L;

        while (System.currentTimeMillis() < T)
        {
            System.out.println("Listening for TestControl on " + group + " port " + mcport);
            // receive waits no longer than what is left of the 60 s limit.
            socket.setSoTimeout((int)Math.max(1L, T - System.currentTimeMillis()));
            try { socket.receive(dp); } catch (SocketTimeoutException x) { break; }

            String mine = "JWTestControl" + mcport;
            // The whole buffer is decoded, including the zero padding after the datagram, and only
            // the text before the marker is parsed as the port.
            String received = new String(buf, 0, buf.length, StandardCharsets.US_ASCII);
            int index = received.indexOf(mine);
            
            int port = -1;
            
            if (index != -1)
            {
                // A prefix that is not a plain number throws NumberFormatException out of this
                // method.
                port = Integer.parseInt(received.substring(0, index));
            }
            
            System.out.println("[JWTesting] Received incoming " + received + " vs " + mine);

            if (index != -1)
            {
                System.out.println("[JWTesting] Received notification from test control (port " + mcport + "): " + received);
                
                // This is the host address that sent the datagram
                String host = dp.getAddress().getHostAddress();
                System.out.println("[JWTesting] JWTestControl host is " + host);
                System.out.println("[JWTesting] JWTestControl port is " + port);
                shareJWT(test,host,port);
                System.out.println("[JWTesting] Shared JWT with " + host);         
                
                return host;
            }
        }

        throw new IOException("No JWTestControl found on this network");
        }
        finally
        {
            socket.close();
        }
    }
    
    public static void unshareJWT() throws IOException
    {
        // Only works when called on a JWTestableRemote thread, that is from inside test.call; on
        // any other thread the cast throws ClassCastException.
        JWTestableRemote proxy = (JWTestableRemote)Thread.currentThread();       
        StreamUtils.writeInt(proxy.out, UNSHARE);
        proxy.out.flush();
        // The pause gives the control time to read UNSHARE before the IPC closes.
        try { Thread.sleep(2000); } catch (Exception x) { }
        proxy.ipc.close();
    }

    
    
    ///////////////////
    //////////////// INTERNAL INNER CLASSES
    ///////////////////
    

    /**
     * This is the proxy JWT on the shared app's side. It reads commands sent by the control
     * and passes them on to the wrapped JWTestable
     */
    private static class JWTestableRemote extends Thread implements JWSockIPCListener
    {
        final JWTestable test;
        final JWSockIPC ipc;
        final InputStream in;
        final OutputStream out;

        public JWTestableRemote(JWTestable test, JWSockIPC ipc)
        {
            this.test = test;
            this.ipc = ipc;
            in = ipc.getInChannel((short)0);
            out = ipc.getOutChannel((short)0);
        }
        

        @Override
        public void run()
        {
            try
            {
                // Immediately convey the test name such that JWTestControl can store it
                StreamUtils.writeStringUTF8(out, test.getTestableAppName());
                out.flush();
                
                // Periodically ping to make sure that other end stays in touch
                ipc.setupPingsAndReportClosure(this, (short)-1, 5000);
                
                // Once handshake is complete, declare victory
                JWTesting.reportStandaloneSuccess("JWT Connected - " + test.getTestableAppName());

                while (true)
                {
                    int cmd = StreamUtils.readInt(in);

                    // Only CALL is handled; any other int is read and ignored, and the loop waits
                    // for the next command.
                    if (cmd == CALL)
                    {
                        // The command string is capped at 1024 bytes; the message follows directly
                        // on the same channel.
                        String command = StreamUtils.readNStringUTF8(in, 1024);
                        Message m = MessageUtils.readMessage(in);
                        System.out.println("[JWTestable] Asked to " + command +" " + m);
                        test.call(command, m);
                    }
                }
            }
            catch (Exception x)
            {
                // Any stream failure ends the loop for good; the app is told through
                // testControlConnectionFailed.
                JWTesting.reportAttempt(test.getTestableAppName() + " Failed", ""+x, 1);
                
                x.printStackTrace();
                
                // Whatever the problem is, if the control connection has failed we let the app know
                test.testControlConnectionFailed();
            }
        }

        @Override
        public void ipcClosed()
        {
            test.testControlConnectionFailed();
        }
    }
    
    /**
     * This is a handle that this vm uses to call into the remote JWTestableRemote
     */
    private static class JWTestableLocal implements JWSockIPCListener, JWTestable
    {
        final String name;
        final JWSockIPC ipc;
        final InputStream in;
        final OutputStream out;

        public JWTestableLocal(String name, JWSockIPC ipc)
        {
            this.name = name;
            this.ipc = ipc;
            
            in = ipc.getInChannel((short)0);
            out = ipc.getOutChannel((short)0);

            // When the unshare command has been received, we should deregister
            new UnshareThread(this).start();
        }

        @Override
        public String getTestableAppName()
        {
            return name;
        }
        
        public void releaseBarrier() throws IOException
        {
            System.out.println("[JWTestControl] Releasing barrier");
            StreamUtils.writeInt(out, RELEASE_BARRIER);
            out.flush();
        }

        @Override
        public void call(String command, Message m) throws IOException
        {
            System.out.println("[JWTestControl] Calling " +command);
            // Null messages are sent as an empty Message, because the remote always reads one
            // after the command.
            if (m == null)
            {
                m = new Message();
            }
            StreamUtils.writeInt(out, CALL);
            StreamUtils.writeStringUTF8(out, command);
            MessageUtils.writeMessage(out, m);
            out.flush();
        }

        @Override
        public void testControlConnectionFailed()
        {
            System.out.println("[JWTestControl] Connection to " + name + " has FAILED!");
        }

        @Override
        public void ipcClosed()
        {
            synchronized (LOCK)
            {
                System.out.println("[JWTestControl] Removing connected app " + name);
                ipcs.add(name,-1.0);

                ArrayList<JWTestable> jwts = named.get (getTestableAppName());
                
                // This shouldn't depend on the UnshareThread to clean up, so has to remove from local
                jwts.remove(this);
            }
        }
    }


    /**
     * Test this stuff. Share 2 "A" clients and 5 "B" clients, then call them until they unshare
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception
    {
        // Self test: the control and seven sharing clients run in one VM over localhost.
        listenForShared(1090, MC_PORT);
        
        for (int i=0;i<2;i++)
        {
            shareJWT(new ExampleJWT("A"),"localhost",1090);
        }
        
        for (int i=0;i<5;i++)
        {
            shareJWT(new ExampleJWT("B"),"localhost",1090);
        }
        
        Thread.sleep(100);
        
        // Each example call unshares its client, so the loops end once every client has been
        // called, the ping reports closure and ipcs falls to zero.
        while (JWTestControl.getConnected("A") > 0)
        {
            JWTestControl.callN(2, "A", "meh", new Message());
            Thread.sleep(500);
        }
        
        while (JWTestControl.getConnected("B") > 0)
        {
            JWTestControl.callAll("B", "muh", new Message());
            Thread.sleep(500);
        }
    }
    
    private static class ExampleJWT implements JWTestable
    {
        final String name;
        
        public ExampleJWT(String appName)
        {
            name = appName;
        }
        
        @Override
        public String getTestableAppName()
        {
            return name;
        }

        @Override
        public void call(String command, Message m) throws IOException
        {
            System.out.println(name + "-" + hashCode() +": " + command +", "+m);
            // Runs on the JWTestableRemote thread, as unshareJWT requires.
            JWTestControl.unshareJWT();
        }

        @Override
        public void testControlConnectionFailed()
        {
            System.out.println("Test connection FAILED!");
        }
    }
}
