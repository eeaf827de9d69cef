/*
 * Collects debug log lines from test JVMs on port 10201, over UDP or TCP. The static side is the
 * client: when test config enables it, getReady opens a connection to Acculog_host at most once
 * per ten seconds, and log() prefixes the JVM name and sends the line. An instance is the server:
 * it listens on the same port and passes each message to handleMessage. "[CNT] " messages bump a
 * counter and "[STS]" messages set a key/value status, and both hand a printout to counterPrint.
 * Other lines are timestamped with the gap since the previous one and written to console and
 * acculog.log, optionally filtered. main runs the server and reads console commands.
 */
package com.syrorio.tests;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import utils.progtools.BatchingTimedThreadLock;
import utils.progtools.counter.Counter;
import utils.stream.StreamUtils;
import utils.string.Padder;
import utils.switches.LocalSwitches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPReader;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.util.UDPWrapUtil;

public class Acculog implements UDPListener
{
  /**
   * Read by both the client (connect and send) and the server constructor, so sender and receiver
   * must use the same setting.
   */
  public static boolean ACCULOG_USE_TCP = false;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static String JVM = "UnknownJVM";
  /**
   * The name is put in brackets before every line sent by log().
   */
  public static void setJVM(String name) { JVM = name; };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static boolean propagated = false;
  /**
   * Becomes true after any connection attempt that passes the ten-second throttle, even one whose
   * socket setup threw; a failed send resets it to false, so the next log() tries to reconnect.
   */
  private static boolean ready = false;
  private static DatagramSocket statudp;
  private static Socket stattcp;
  private static InetAddress target;
  private static UDPWrapUtil util;
  private static final Object LOCK = new Object();
  /**
   * Time of the last connection attempt, used to allow at most one attempt every 10000 ms.
   */
  private static long lastConnect = 0;
  public PrintStream pout;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static void prepareForLoggingIfEnabled()
   {
     // Connects early so that the first log() call does not pay the setup cost.
     if (isEnabled()) getReady();
   };

  public static boolean isEnabled()
   {
     // Both the testing check and the Acculog_enabled flag must hold; getBoolean already returns
     // false when test mode is off.
     if (Testing.amTesting() && TestConfig.getBoolean("Acculog_enabled")) return true; else return false;
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final String COUNT = "CNT";
  private static final String STATUS = "STS";
  /**
   * countStart ends with a space and statusStart does not. statusRegex escapes the opening bracket
   * so that String.split treats the marker literally.
   */
  private static final String countStart = "[" + COUNT + "] ";
  private static final String statusStart = "[" + STATUS + "]";
  private static final String statusRegex = "\\[" + STATUS + "]";

  /**
   * Guards statuses and counter, including resetAll swapping them, so counting and printing never
   * see a half-reset state.
   */
  final Object counters_LOCK = new Object();
  HashMap<String, String> statuses = new HashMap<String, String>();
  Counter<String> counter = new Counter<String>();
  /**
   * Receives a fresh printout runnable after each count or status message.
   */
  BatchingTimedThreadLock counterPrint = new BatchingTimedThreadLock("Counters", 10000);

  public void resetAll()
   {
     synchronized (counters_LOCK)
      {
        // Fresh objects replace the old ones under the lock, so a printout already running
        // finishes on consistent data.
        statuses = new HashMap<String, String>();
        counter = new Counter<String>();
      };
   };

  /**
   * Null means every plain line is logged; otherwise the filter is kept in lower case.
   */
  String caseInsensitiveFilter = null;

  public void setFilter(String caseInsensitiveFilter)
   {
     this.caseInsensitiveFilter = caseInsensitiveFilter;
     if (this.caseInsensitiveFilter != null) { this.caseInsensitiveFilter = caseInsensitiveFilter.toLowerCase(); };
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static void getReady()
   {
     if (isEnabled() == false) return;
     // Switch propagation runs once per JVM, before the ready check, so LocalSwitches get set even
     // if the connection then fails.
     if (propagated == false)
      {
        propagated = true;
        if (Testing.amTesting()) propagateTestConfigSwitches();
      };
     if (ready) return;
     synchronized (LOCK)
      {
        // Checked again inside the lock because another thread may have connected while this one
        // waited.
        if (ready) return;
        try
         {
           // Example: an attempt at t=0 that fails, then a call at t=4000, returns without trying;
           // the next attempt can happen only at t>=10000. Returning here also leaves ready false.
           if (System.currentTimeMillis() - lastConnect < 10000) return;
           lastConnect = System.currentTimeMillis();
           if (ACCULOG_USE_TCP)
            {
              // Any earlier TCP socket is closed before a new one is opened, so a reconnect does
              // not keep two connections.
              if (stattcp != null) try { stattcp.close(); } catch(Exception e) { };
              stattcp = new Socket(TestConfig.getString("Acculog_host"), 10201);
            }
           else
            {
              // The UDP socket is not bound to the host; sendData sets the target address and port
              // on every packet.
              statudp = new DatagramSocket();
            };
           target = InetAddress.getByName(TestConfig.getString("Acculog_host"));
           if (ACCULOG_USE_TCP)
            {
              System.out.println("[Acculog] Client ready (TCP), will send to " + TestConfig.getString("Acculog_host") + ":" + 10201);
            }
           else
            {
              System.out.println("[Acculog] Client ready (UDP), will send to " + TestConfig.getString("Acculog_host") + ":" + 10201);
            };
           util = new UDPWrapUtil();
         }
        catch(Exception x)
         {
           x.printStackTrace();
         };
        ready = true;
      };
   };

  private static void sendData(String key)
   {
     if (ready == false) return;
     try
      {
        // Sends hold the same lock as getReady, so a packet never goes out while the sockets are
        // being replaced.
        synchronized (LOCK)
         {

           if (ACCULOG_USE_TCP)
            {
              OutputStream out = stattcp.getOutputStream();
              // The server reads each TCP message with StreamUtils.readNBytes, so that call and
              // writeBytes must agree on how messages are framed.
              StreamUtils.writeBytes(out, key.getBytes(StandardCharsets.UTF_8));
              out.flush();
            }
           else
            {
              // UDPWrapUtil packs the UTF-8 bytes into a packet; the receiving UDPReader handles
              // the datagram before it reaches handleMessage.
              DatagramPacket dp = util.wrap(key.getBytes(StandardCharsets.UTF_8));
              dp.setAddress(target);
              dp.setPort(10201);
              statudp.send(dp);
            };
         };
      }
     catch(Exception x)
      {
        System.out.println("[Acculog] Error - " + x);
        // Any send failure drops the connection state, so getReady may reconnect once the throttle
        // allows.
        ready = false;
      };
   };

  public static void log(String line)
   {
     if (isEnabled() == false) return;
     getReady();
     // Checked again because getReady may have returned early under the throttle or after losing
     // the race.
     if (ready)
      {
        line = "[" + JVM + "] " + line;
        sendData(line);
      };
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  long lastMessage = System.currentTimeMillis();

  /**
   * Only runs in test mode with Acculog enabled, and it binds port 10201, so a second server on
   * the same host fails there. acculog.log is overwritten on each start. lastMessage starts at
   * construction, so the first plain line's gap is measured from startup.
   */
  public Acculog() throws Exception
   {
     if (isEnabled() == false) throw new Exception("Acculog is not enabled");
     if (ACCULOG_USE_TCP)
      {
        ServerSocket ssock = new ServerSocket(10201);
        new SockPuller(ssock).start();
        System.out.println("[Acculog] Listening on TCP 10201");
      }
     else
      {
        DatagramSocket dsock = new DatagramSocket(10201);
        // This instance is passed as the listener, with a 65536-byte buffer, so received datagrams
        // reach handleMessage.
        UDPReader reader = new UDPReader(new Object(), dsock, 65536, this, null);
        reader.start();
        System.out.println("[Acculog] Listening on UDP 10201");
      };
     pout = new PrintStream(new FileOutputStream("acculog.log"));
   };

  class SockPuller extends Thread
   {
     ServerSocket ssock;

     public SockPuller(ServerSocket ssock)
      {
        this.ssock = ssock;
      };

     /**
      * Accepts connections forever and gives each one its own reader thread, so several client
      * JVMs can stream at once.
      */
     public void run()
      {
        try
         {
           while (true)
            {
              Socket sock = ssock.accept();
              new Thread(() ->
                {
                  try
                   {
                     InputStream in = new BufferedInputStream(sock.getInputStream());
                     while(true)
                      {
                        // The read loop ends only when a read throws, for example when the client
                        // disconnects; the socket is then closed in finally. 100000000 is passed
                        // as the size limit for one message.
                        byte[] dat = StreamUtils.readNBytes(in, 100000000);
                        // The TCP path has no UDP responder or address, so nulls are passed;
                        // handleMessage does not use them.
                        handleMessage(dat, null, null, null);
                      }
                   }
                  catch(Exception x)
                   {
                     x.printStackTrace();
                   }
                  finally
                   {
                     try { sock.close(); } catch(Exception e) { };
                   };
                }).start();
            }
         }
        catch(Exception x)
         {
           x.printStackTrace();
         };
      };
   };

  private Runnable printoutRunnable()
   {
     // A new runnable is built on each trigger. It takes the lock and reads whichever maps are
     // current when it runs, so a reset in between is respected.
     return () ->
      {
        synchronized (counters_LOCK)
         {
           counter.sortByKey(true);
           System.out.println("Status Events (" + new Date() + "):");
           String[] stats = statuses.keySet().toArray(new String[0]);
           Arrays.sort(stats);
           // Statuses are printed sorted by key, then the counters are sorted and printed with
           // 30-character key padding.
           for(String key : stats)
            {
              String value = statuses.get(key);
              System.out.println(Padder.pad(key + ": " + value, 30));
            };
           counter.setKeyPadding(30);
           System.out.println("\nCounted Events (" + new Date() + "):\n" + counter + "\n");
         };
      };
   };

  @Override
  public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress)
   {
     try
      {
        String line = new String(dat, StandardCharsets.UTF_8);
        // Example: "[CNT] tool.open" adds 1 to counter key "tool.open".
        if (line.startsWith(countStart))
         {
           synchronized(counters_LOCK)
            {
              line = line.substring(countStart.length());
              counter.add(line, 1);
              counterPrint.triggerRun(printoutRunnable());
            };
         }
        else if (line.startsWith(statusStart))
         {
           synchronized(counters_LOCK)
            {
              line = line.substring(statusStart.length());
              try
               {
                 // Example: "[STS]queue[STS]idle" becomes "queue[STS]idle" after the prefix is
                 // removed, and the split stores queue=idle. A message with no second marker gives
                 // a one-element array, and the resulting exception is printed and ignored.
                 String[] split = line.split(statusRegex);
                 statuses.put(split[0], split[1]);
                 counterPrint.triggerRun(printoutRunnable());
               }
              catch(Exception x)
               {
                 x.printStackTrace();
               };
            };
         }
        else
         {
           // Example: previous line at 1000 and this one at 1250 give delta 250, padded to "
           // 250" and logged as "1250 +[   250] text". lastMessage is updated even when the filter
           // hides the line.
           long T = System.currentTimeMillis();
           long delta = T - lastMessage;
           lastMessage = T;

           StringBuilder padded = new StringBuilder("" + delta);
           while(padded.length() < 6) padded.insert(0, " ");

           String tolog = T + " +[" + padded + "] " + line;
           if (caseInsensitiveFilter == null)
            {
              System.out.println(tolog);
              pout.println(tolog);
            }
           else
            {
              // Both the line and the filter are compared in lower case, so the match ignores
              // case.
              if (line.toLowerCase().contains(caseInsensitiveFilter))
               {
                 System.out.println(tolog);
                 pout.println(tolog);
               };
            };
         };
      }
     catch(Exception x)
      {
        System.out.println(x);
      };
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static void main(String[] args) throws Exception
   {
     Acculog.setJVM("Acculog");
     Acculog log = new Acculog();
     try
      {
        // The three self-sent lines go to Acculog_host and only reach this server when that host
        // points at this machine.
        Thread.sleep(500);
        Acculog.log("Date: " + new Date());
        Acculog.log("Port: 10201");
        Acculog.log("Acculog server is ready!");
      }
     catch(Exception x) { x.printStackTrace(); };

     while(true)
      {
        // Console commands: "x" in any case resets all data; a line of only spaces clears the
        // filter; any other non-empty text becomes the filter; an empty line writes a dated
        // marker.
        String input = StreamUtils.readLineAsStringUTF8(System.in);
        if (input.equalsIgnoreCase("x"))
         {
           log.resetAll();
           System.out.println("[Acculog] RESET ALL DATA");
           log.pout.println("[Acculog] RESET ALL DATA");
           continue;
         };
        if (input.length() > 0)
         {
           if (input.trim().length() == 0)
            {
              String marker = "\n***********************************\n ACCULOG FILTER: (none)\n***********************************\n";
              log.setFilter(null);
              System.out.println(marker);
              log.pout.println(marker);
              continue;
            };
           // The marker shows the filter in upper case, but setFilter stores it in lower case for
           // matching.
           String marker = "\n***********************************\n ACCULOG FILTER: [" + input.toUpperCase() + "]\n***********************************\n";
           log.setFilter(input);
           System.out.println(marker);
           log.pout.println(marker);
           continue;
         };
        String marker = "\n***********************************\n ACCULOG MARKER " + new Date() + "\n***********************************\n";
        System.out.println(marker);
        log.pout.println(marker);
      }
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static void propagateTestConfigSwitches()
   {
     // Copies each Acculog_* test flag into LocalSwitches. A missing key becomes false, because
     // getBoolean returns false for null.
     System.out.println("[Acculog] Propagating test switches to LocalSwitches");
     LocalSwitches.DEV_acculogCountAlertAndToolBehaviour = TestConfig.getBoolean("Acculog_CountAlertAndToolBehaviour");
     LocalSwitches.DEV_acculogDebugSgLoadGen = TestConfig.getBoolean("Acculog_DebugSgLoadGen");
     LocalSwitches.DEV_acculogDebugSgLoadGenVerifySecMsg = TestConfig.getBoolean("Acculog_DebugSgLoadGenVerifySecMsg");
     LocalSwitches.DEV_acculogAlertPropagation = TestConfig.getBoolean("Acculog_AlertPropagation");
     LocalSwitches.DEV_acculogRttLag = TestConfig.getBoolean("Acculog_RttLag");
     LocalSwitches.DEV_acculogPipeline = TestConfig.getBoolean("Acculog_Pipeline");
     LocalSwitches.DEV_acculogSessionLaunch = TestConfig.getBoolean("Acculog_SessionLaunch");
     LocalSwitches.DEV_acculogSessionClosure = TestConfig.getBoolean("Acculog_SessionClosure");
     LocalSwitches.DEV_acculogToolPermissions = TestConfig.getBoolean("Acculog_ToolPermissions");
     LocalSwitches.DEV_acculogScheduledTools = TestConfig.getBoolean("Acculog_ScheduledTools");
     LocalSwitches.DEV_acculogScheduledToolScheduling = TestConfig.getBoolean("Acculog_ScheduledToolScheduling");
     LocalSwitches.DEV_acculogToolsAndScriptingAPI = TestConfig.getBoolean("Acculog_ToolsAndScriptingApi");
     LocalSwitches.DEV_acculogRemoteWork = TestConfig.getBoolean("Acculog_RemoteWork");
     LocalSwitches.DEV_acculogToolApiRelocate = TestConfig.getBoolean("Acculog_ToolApiRelocate");
     LocalSwitches.DEV_acculogCondenser = TestConfig.getBoolean("Acculog_Condenser");
   };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

};
