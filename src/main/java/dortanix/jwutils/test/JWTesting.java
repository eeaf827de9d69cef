/*
 * Links a test-driving process with the program instances it tests over a TCP report channel. A
 * JWTesting instance opens a server socket on a free port, publishes that port in the launch
 * properties, and starts one reader thread per connecting client. Each reader takes the client's
 * log file path from the first message and then passes typed messages to a JWTestProgress, which
 * is either a window or, when headless, a no-op implementation. The static methods are the client
 * side: each report call first connects lazily through loadSock, then writes one message under
 * reportSock_LOCK, and a daemon thread sends a keepalive every 15 seconds. Static barrier methods
 * let instance threads block until releaseAllAtBarrier wakes them.
 */
package dortanix.jwutils.test;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import valriza.message.Message;
import valriza.progtools.StackTracer;

import dortanix.jwutils.JWConstantClock;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.updater.JWLaunchProperties;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.swing.borders.SimpleShadowBorder;

public class JWTesting
	{
	//	CONSTANTS
		
		public static final String JWA_REPORT_HOST	= "JWAutomation.ReportHost";
		/**
		 * Launch property naming the barrier set; mustWaitAtBarrier compares it case-insensitively
		 * with a barrier name.
		 */
		public static final String JWA_REPORT_BARRIER	= "JWAutomation.BarrierSet";
		public static String BARRIER_SET_COMPLETE	= "JWAutomation.BarrierSetComplete";
		
	//	PRIVATE CONSTANTS EXPLAINED
	
		private static final int JWA_MSG_ATTEMPT = 1;
			//	CSTRING name, CSTRING details, INT timeoutFailMillis
		private static final int JWA_MSG_SUCCESS = 2;
			//	CSTRING name
		private static final int JWA_MSG_FAIL = 3;
			//	CSTRING name, CSTRING details
		private static final int JWA_MSG_SCREEN = 4;
			//	CSTRING name, BYTE ARRAY imgbytes
		private static final int JWA_MSG_STATUS = 5;
			//	CSTRING name, CSTRING status
		private static final int JWA_MSG_KEEPALIVE = 7;
	
	//	CORE DATA
	
		private ServerSocket ssock;
	
	//	TIMEOUT SUPPORT
		
		public void setInactivityTimeout(int ms)
			{
			}
			
	//	PER-INSTANCE UI
	
		private final Object status_LOCK = new Object();
		/**
		 * Latest status text per normalised name, overwritten by each STATUS message; connection
		 * threads write it, so it is always accessed under status_LOCK.
		 */
		private final HashMap<String,String> statuses = new HashMap<String,String>();
		/**
		 * Shared by every connection thread, so its callbacks arrive on those threads, not on the
		 * Swing event thread.
		 */
		final JWTestProgress ui;
		
		/**
		 * Closing the server socket makes the blocked accept in SSockThread throw, which ends that
		 * thread; already open client connections stay with their own threads.
		 */
		private void terminateInternal()
			{
			try{ssock.close();} catch (Exception x) {x.printStackTrace();}
			}
	
	//	SUB CLASSES
	
		static int getReportServerPort()
			{
			// Throws NumberFormatException if the property is empty or not a number.
			return Integer.parseInt(JWLaunchProperties.getProperty("JWAutomation.ReportPort"));
			}
			
		/**
		 * Falls back to a no-op progress object when no display is available, so tests can run
		 * headless; either way the returned instance is already listening.
		 */
		public static JWTesting createNewTest() throws IOException
			{
			JWTestProgress p;
			try
				{
				JWTestUI ui = new JWTestUI();
				System.out.println("[JWTesting] Created new UI");
				p = ui;
				}
			catch (HeadlessException t)
				{
				System.out.println("[JWTesting] Running headless");
				p = new JWTestProgress()
					{
					public void testAttempt(String name,String details,long ms,String runLogFile)
						{
						}
					public void testSuccess(String name)
						{
						}
					public void testError(String name)
						{
						}
					public void setSequential(boolean b)
						{
						}
					};
				}
			return new JWTesting(p);
			}
		
		private JWTesting(JWTestProgress ui) throws IOException
			{
			this.ui = ui;
			// Port 0 lets the operating system choose a free port.
			ssock = new ServerSocket(0);
			if (!JWLaunchProperties.isDortaNixSetup()) JWLaunchProperties.setUpTestProperties();
			// Publishing the port here means static report calls made in this same process connect
			// back to this server; the accept thread starts only after this.
			JWLaunchProperties.overrideDynamicProperty("JWAutomation.ReportPort",""+ssock.getLocalPort());
			System.out.println("[JWAutomation] Listening on "+ssock.getLocalPort());
			SSockThread sst = new SSockThread();
			sst.start();
			System.out.println("New test ready");
			}
			
		public void showSequentialUI(boolean b)
			{
			ui.setSequential(b);
			}
			
		/**
		 * Accepts connections until the server socket closes, giving each one its own SockThread
		 * so a slow client does not block new ones.
		 */
		private class SSockThread extends Thread
			{
			public void run()
				{
				try
					{
					while (true)
						{
						Socket s = ssock.accept();
						SockThread st = new SockThread(s);
						st.start();
						}
					}
				catch (Exception e)
					{
					//	ssock likely gone, and no longer listening - terminate, not catastrophic
					}
				}
			}
		
		/**
		 * Reads one client's reports: the first message carries only the client's log file path,
		 * or ERROR_NO_LOGFILE, and every later message has a type and a name string first, then
		 * the fields listed with the constants above.
		 */
		private class SockThread extends Thread
			{
			/**
			 * Per-connection lock held while the screenshot bytes are read.
			 */
			final Object LOCK = new Object();
			final Socket sock;
			String runLogFile;
			/**
			 * Set when the connection is created and refreshed on each KEEPALIVE message.
			 */
			long lastKeepalive = JWConstantClock.currentTimeMillis();
			
			public SockThread(Socket sock)
				{
				this.sock = sock;
				}
			
			public void run()
				{
				String clientName = "Unknown";
				try
					{
					System.out.println("[JWTestUI] New instance connected back");
					InputStream in = new BufferedInputStream(sock.getInputStream());
					OutputStream out = new BufferedOutputStream(sock.getOutputStream());
					MessageReader min = new MessageReader(in);
					new MessageWriter(out);
					Message msg = min.read();
					runLogFile = msg.getNextString();
					// The file name without directories labels the client in logs, e.g.
					// /tmp/run7.log gives run7.log; with ERROR_NO_LOGFILE the label is that string
					// itself.
					clientName = new File(runLogFile).getName();
					while (true)
						{
						msg = min.read();
						int type = msg.getType();
						// Read for every type; for KEEPALIVE it is the constant KEEPALIVE text
						// that the sender appends.
						String name = msg.getNextString();
						System.out.println("[JWTestUI] Report from "+clientName+": "+msg);
						if (type == JWA_MSG_STATUS)
							{
							String status = msg.getNextString();
							synchronized (status_LOCK)
								{
								statuses.put(name,status);
								}
							}
						else if (type == JWA_MSG_KEEPALIVE)
							{
							lastKeepalive = JWConstantClock.currentTimeMillis();
							}
						else if (type == JWA_MSG_ATTEMPT)
							{
							String details = msg.getNextString();
							// The sender's int timeout is widened to long for testAttempt.
							int millis = msg.getNextInt();
							ui.testAttempt(name,details,millis,runLogFile);
							}
						else if (type == JWA_MSG_SUCCESS)
							{
							ui.testSuccess(name);
							}
						else if (type == JWA_MSG_FAIL)
							{
							msg.getNextString();
							}
						else if (type == JWA_MSG_SCREEN)
							{
							synchronized(LOCK)
								{
								msg.getNextByteArray();
								}
							}
						}
					}
				catch (EOFException t)
					{
					// A clean close by the client ends the stream with EOF; this is logged and not
					// reported to the UI.
					System.out.println("[IMPORTANT] Client "+clientName+" has disconnected");
					}
				catch (SocketException t)
					{
					//	Client has crashed out, without being able to write EOF
					System.out.println("[IMPORTANT] Client "+clientName+" has disconnected");
					}
				catch (Throwable t)
					{
					// Only unexpected failures reach the UI; the disconnects above are just
					// logged.
					ui.testError("Client communications has failed! - "+t);
					System.out.println("[WARNING] Client "+clientName+" communications has failed - "+t);
					t.printStackTrace();
					}
				finally
					{
					// Runs on every exit path, so each connection's socket is closed once its
					// reader stops.
					try{sock.close();} catch (Exception x) {}
					}
				}
			}
			
	//	SYSTEM LAUNCH BITS
		
		private static final Object reportSock_LOCK = new Object();
		/**
		 * Client-side connection state, one per process; reportSock, rout, rin, mout and min are
		 * set together in loadSock and used under reportSock_LOCK.
		 */
		private static Socket reportSock;
		private static MessageWriter mout;
		private static MessageReader min;
		private static OutputStream rout;
		private static InputStream rin;
		/**
		 * Cleared on any connect failure; once false, loadSock never tries again.
		 */
		private static boolean reportSockOK = true;
		private static KeepaliveThread keepalive;
		/**
		 * Written without a lock by barrierReached, before the thread blocks.
		 */
		static String latestBarrierReached = "None";
		
	//	SYSTEM BARRIER BITS
	
		public static final Object barrier_LOCK = new Object();
		/**
		 * Number of threads blocked in barrierReached; guarded by barrier_LOCK and reset to zero
		 * on release.
		 */
		static int waitingAtBarrier = 0;
		
		/**
		 * Blocks the caller until the next releaseAllAtBarrier. A release that happened before
		 * this call does not count, so a late arrival waits for the following release. An
		 * interrupt ends the wait early and prints the exception.
		 */
		public static void barrierReached(String name)
			{
			latestBarrierReached = name;
			synchronized (barrier_LOCK)
				{
				waitingAtBarrier++;
				System.out.println("Waiting at barrier "+name+"...");
				try{barrier_LOCK.wait();} catch (Exception x) {x.printStackTrace();}
				}
			}
			
		public static void releaseAllAtBarrier()
			{
			synchronized (barrier_LOCK)
				{
				waitingAtBarrier = 0;
				// Wakes every thread waiting now; the count is zeroed first, so getBarrierCount
				// reads 0 right after.
				barrier_LOCK.notifyAll();
				}
			}
			
		public static String getLatestBarrierReached()
			{
			return latestBarrierReached;
			}
			
		public static int getBarrierCount()
			{
			synchronized(barrier_LOCK)
				{
				return waitingAtBarrier;
				}
			}
		
	//	OUTPUT MESSAGE BITS
		
		static void setSock(String host,int port)
			{
			// Java monitors are re-entrant, so loadSock can take this lock again from inside the
			// block; holding it keeps report calls from writing while the socket is swapped.
			synchronized(reportSock_LOCK)
				{
				if (reportSock != null)
					{
					try{reportSock.close();} catch (Throwable t) {}
					reportSock = null;
					}
				// loadSock reads the host and port back from these overridden properties.
				JWLaunchProperties.overrideProperty(JWA_REPORT_HOST,host);
				JWLaunchProperties.overrideProperty("JWAutomation.ReportPort",""+port);
				loadSock();
				}
			}
		
		static class KeepaliveThread extends Thread
			{
			public void run()
				{
				while (true)
					{
					// The sleep comes before each send, so the first keepalive goes out 15 seconds
					// after the thread starts; an interrupted sleep only shortens that wait.
					try{Thread.sleep(15000);} catch (Exception e) {}
					synchronized(reportSock_LOCK)
						{
						try
							{
							if (rout != null)
								{
								// KEEPALIVE fills the name slot that the reader reads for every
								// message type.
								Message m = new Message(JWA_MSG_KEEPALIVE);
								m.append("KEEPALIVE");
								mout.write(m);
								}
							}
						catch (Exception x)
							{
							x.printStackTrace();
							}
						}
					}
				}
			}
			
		private static void loadSock()
			{
			// Checked outside the lock, so after a failure every report call returns at once
			// without trying to connect.
			if (!reportSockOK) return;	//	Don't keep trying to load in an error condition
			synchronized (reportSock_LOCK)
				{
				if (reportSock == null)
					{
					try
						{
						String host = JWLaunchProperties.getProperty(JWA_REPORT_HOST);
						// A blank host, e.g. "  ", means the local machine.
						if (host.trim().length() == 0) host = "localhost";
						int port = Integer.parseInt(JWLaunchProperties.getProperty("JWAutomation.ReportPort"));
						System.out.println("[JWTesting] Creating socket to test report server at "+host+":"+port);
						reportSock = new Socket(host,port);
						rout = new BufferedOutputStream(reportSock.getOutputStream());
						rin = new BufferedInputStream(reportSock.getInputStream());
						mout = new MessageWriter(rout);
						min = new MessageReader(rin);
						if (JWSystem.getMyLogFile() != null)
							{
							// The first message is built without a type and carries only text,
							// which the reader treats as the client's log file path.
							Message m = new Message();
							m.append(JWSystem.getMyLogFile().getAbsolutePath());
							mout.write(m);
							}
						else
							{
							Message m = new Message();
							m.append("ERROR_NO_LOGFILE");
							mout.write(m);
							}
						// The first successful connect starts a single daemon keepalive thread,
						// which writes every 15 seconds whenever rout is non-null.
						if (keepalive == null)
							{
							keepalive = new KeepaliveThread();
							keepalive.setDaemon(true);
							keepalive.start();
							}
						System.out.println("[JWTesting] Socket to report server at "+host+":"+port+" set up and ready");
						}
					catch (Throwable t)
						{
						// Any failure here, including a refused connection or a bad port number,
						// disables reporting for the rest of the process.
						t.printStackTrace();
						reportSockOK = false;
						}
					}
				}
			}

	//	EXAMPLE ONLY, NOT USED UNLESS RUN
	
		public static void main(String[] args) throws Exception
			{
			// Demo that runs server and client in one process; the port is copied into the static
			// properties so the report calls below connect back to jwa.
			JWLaunchProperties tests = JWLaunchProperties.setUpTestProperties();
			Properties props = new Properties();
			JWTesting jwa = JWTesting.createNewTest();
			jwa.prepareTestInstance(props);
			tests.addStaticProperty("JWAutomation.ReportPort",props.getProperty("JWAutomation.ReportPort"));
			System.out.println("Issuing reports...");
			JWTesting.reportAttempt("[icon:arrows/right.svg]Make Tea","Will involve use of the kettle, could be risky",10000);
			JWTesting.reportAttempt("Make Coffee","Will involve use of the kettle, could be risky",3000);
			// 60 successes at 500 ms intervals take about 30 seconds, longer than the 10000 ms and
			// 3000 ms timeouts given to the two attempts above.
			for (int i=0; i<60; i++)
				{
				Thread.sleep(500);
				JWTesting.reportSuccess("Scroll check "+i);
				}
			JWTesting.reportSuccess("[icon:arrows/right.svg]Make Tea");
			// Sends the same name four times as an attempt, two seconds apart, then seven times as
			// a success, the last four one second apart.
			JWTesting.reportAttempt("Bake a cake","Nothing",4000);
			Thread.sleep(2000);
			JWTesting.reportAttempt("Bake a cake","Nothing",4000);
			Thread.sleep(2000);
			JWTesting.reportAttempt("Bake a cake","Nothing",4000);
			Thread.sleep(2000);
			JWTesting.reportAttempt("Bake a cake","Nothing",4000);
			Thread.sleep(2000);
			JWTesting.reportSuccess("Bake a cake");
			JWTesting.reportSuccess("Bake a cake");
			JWTesting.reportSuccess("Bake a cake");
			JWTesting.reportSuccess("Bake a cake");
			Thread.sleep(1000);
			JWTesting.reportSuccess("Bake a cake");
			Thread.sleep(1000);
			JWTesting.reportSuccess("Bake a cake");
			Thread.sleep(1000);
			JWTesting.reportSuccess("Bake a cake");
			Thread.sleep(1000);
			JWTesting.reportSuccess("Bake a cake");
			}
	
		static class ButtonListener implements ActionListener
			{
			public void actionPerformed(ActionEvent e)
				{
				System.out.println("Woot!");
				}
			}
			
	//	DORTANIX MACHINE-LEVEL CONFIGURATION
	//	Replaces the config folder shared by all installed app versions with a temporary one
	
		public static void createFakeAllAppVersionsSharedFolder()
			{
			// Example: with a clock value ending in 12345 and a random draw of 0.5 the name is
			// JWAppsSharedConfig_12345_500000000; the first number is below 100000 and the second
			// below 1000000000.
			JWSystem.FAKE_CONFIG_FOLDER = "JWAppsSharedConfig_"+(System.currentTimeMillis()%100000)
				+"_"+(int)(Math.random()*1000000000);
			}

		public static void createFakeAllAppVersionsSharedFolder(String name)
			{
			// A fixed name gives the same folder name to every process that passes the same
			// argument.
			JWSystem.FAKE_CONFIG_FOLDER = "JWAppsSharedConfig_"+name;
			}
			
	//	DORTANIX TEST MACHINE-LEVEL CONTROL
	
		public void noMoreTestcases()
			{
			}
			
		public void terminate()
			{
			terminateInternal();
			}
			
		public void prepareTestInstance(Properties launchProperties)
			{
			// Gives a process about to be launched the port of this server, so its report calls
			// connect here.
			launchProperties.setProperty("JWAutomation.ReportPort",""+ssock.getLocalPort());
			}
	
	//	DORTANIX TEST INSTANCE CONTROL
	
		/** True when DortaNix is set up and a test report port is configured */
		public static boolean amTesting()
			{
			if (!JWLaunchProperties.isDortaNixSetup()) return false;
			if (JWLaunchProperties.getProperty("JWAutomation.ReportPort").length() == 0) return false;
			return true;
			}
			
		/** True when the configured barrier set matches the given name */
		public static boolean mustWaitAtBarrier(String name)
			{
			if (!JWLaunchProperties.isDortaNixSetup()) return false;
			// Compared ignoring case, so Setup matches setup.
			if (!JWLaunchProperties.getProperty(JWA_REPORT_BARRIER).equalsIgnoreCase(name)) return false;
			return true;
			}
			
	//	REPORTING BACK
	
		private static String normalise(String s)
			{
			// Quotes become underscores, e.g. Bob's "run" becomes Bob_s _run_; the server only
			// sees the normalised name, so keys in statuses differ from the raw name.
			return s.replace('\'','_').replace('"','_');
			}
	
		public static String getMyPid()
			{
			// On common JVMs the runtime name has the form pid@host, so the part before the first
			// @ is the process id.
			try {return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];}
			catch (Exception x) {return "UNKNOWN PID";}
			}
			
	
		/**
		 * Connects lazily first, then writes name, details and timeout in the order the reader
		 * expects. A null details becomes an empty string, write errors are printed rather than
		 * thrown, and with no connection nothing is sent.
		 */
		public static void reportAttempt(String name,String details,int timeoutFailMillis)
			{
			System.out.println("[JWTesting] Reporting attempt of "+name);
			name = normalise(name);
			if (details == null) details = "";
			loadSock();
			synchronized(reportSock_LOCK)
				{
				try
					{
					if (rout != null)
						{
						Message m = new Message(JWA_MSG_ATTEMPT);
						m.append(name);
						m.append(details);
						m.append(timeoutFailMillis);
						mout.write(m);
						}
					}
				catch (Exception x)
					{
					x.printStackTrace();
					}
				}
			}
			
		public static void reportStandaloneSuccess(String name)
			{
			// An attempt followed at once by a success; 90000 ms is the timeout sent with the
			// attempt.
			reportAttempt(name,"",90000);
			reportSuccess(name);
			}
		
		public static void reportStandaloneFail(String name,String desc)
			{
			// Sends only an ATTEMPT with a zero timeout; no FAIL or SUCCESS message follows.
			reportAttempt(name,desc,0);
			}
			
		public static void reportStandaloneFail(String name)
			{
			reportAttempt(name,"",0);
			}
			
		public static void reportStandaloneFail(String name,Throwable err)
			{
			// The full stack trace text is sent as the details field.
			reportAttempt(name,StackTracer.getStacktrace(err),0);
			}
		
		public static void reportStandaloneSuccess(String name,String desc)
			{
			reportAttempt(name,desc,90000);
			reportSuccess(name);
			}
		
		public static void reportSuccess(String name)
			{
			System.out.println("[JWTesting] Reporting success of "+name);
			// Normalised the same way as in reportAttempt, so an attempt and its success carry the
			// same name.
			name = normalise(name);
			loadSock();
			synchronized(reportSock_LOCK)
				{
				try
					{
					if (rout != null)
						{
						Message m = new Message(JWA_MSG_SUCCESS);
						m.append(name);
						mout.write(m);
						}
					}
				catch (Exception x)
					{
					x.printStackTrace();
					}
				}
			}
		
		public static void reportFail(String name,String details)
			{
			System.out.println("[JWTesting] Reporting FAILURE of "+name);
			// Same pattern as reportAttempt, with a FAIL message carrying name and details.
			name = normalise(name);
			loadSock();
			synchronized(reportSock_LOCK)
				{
				try
					{
					if (rout != null)
						{
						Message m = new Message(JWA_MSG_FAIL);
						m.append(name);
						m.append(details);
						mout.write(m);
						}
					}
				catch (Exception x)
					{
					x.printStackTrace();
					}
				}
			}
		
		public static void countdownStatus(String name,String nextAction,int mins)
			{
			// For mins=3 it sends "X in 3 mins", "X in 2 mins" and "X in 1 mins", each followed by
			// a one-minute sleep, so it returns after about three minutes; zero or fewer minutes
			// sends nothing.
			for (int minsLeft=mins; minsLeft>0; minsLeft--)
				{
				reportStatus(name,nextAction+" in "+minsLeft+" mins");
				JWAutomate.sleepMins(1.0);
				}
			}
			
		public static void reportStatus(String name,String status)
			{
			System.out.println("[JWTesting] Reporting status: "+name+" = "+status);
			name = normalise(name);
			loadSock();
			synchronized(reportSock_LOCK)
				{
				try
					{
					if (rout != null)
						{
						Message m = new Message(JWA_MSG_STATUS);
						m.append(name);
						m.append(status);
						mout.write(m);
						}
					}
				catch (Exception x)
					{
					x.printStackTrace();
					}
				}
			}
			
		public static void reportScreenshot(String name,JFrame frame,boolean standaloneSuccess)
			{
			// Captures only the content pane, not the frame's decorations.
			reportScreenshot(name,frame.getContentPane(),standaloneSuccess);
			}

		/**
		 * Lets paintAll run on the Swing event thread through invokeAndWait.
		 */
		private static class Painter implements Runnable
			{
			final Component comp;
			final Graphics g;
			Painter(Component comp,Graphics g)
				{
				this.comp = comp;
				this.g = g;
				}
			public void run()
				{
				comp.paintAll(g);
				}
			}
			
		public static void reportScreenshot(String name,Component comp,boolean standaloneSuccess)
			{
			if (standaloneSuccess) System.out.println("[JWTesting] Reporting success of "+name);
			loadSock();
			name = normalise(name);
			// The image is 4 pixels larger each way than the component: for 200x100 it is 204x104,
			// with the component drawn at offset (1,1) and the shadow border painted over a
			// 201x101 area from the corner.
			BufferedImage bimg = new BufferedImage(comp.getWidth()+4,comp.getHeight()+4,BufferedImage.TYPE_INT_ARGB);
			Graphics g = bimg.getGraphics();
			// invokeAndWait throws an Error when called on the event thread itself; it is caught
			// and printed, and the image is left without the component painted.
			try{SwingUtilities.invokeAndWait(new Painter(comp,g.create(1,1,comp.getWidth(),comp.getHeight())));}
			catch (Throwable t) {t.printStackTrace();}
			
			SimpleShadowBorder b = new SimpleShadowBorder(false);
			b.paintBorder(null,g,0,0,comp.getWidth()+1,comp.getHeight()+1);
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try
				{
				// Encoding happens before the lock is taken, so other reporters wait only for the
				// writes.
				ImageIO.write(bimg,"PNG",bout);
				synchronized(reportSock_LOCK)
					{
					// The ATTEMPT, SCREEN and SUCCESS messages are written in one lock hold, so no
					// other thread's report falls between them; without a connection the image is
					// built but nothing is sent.
					if (rout != null)
						{
						Message m;
						if (standaloneSuccess)
							{
							m = new Message(JWA_MSG_ATTEMPT);
							m.append(name);
							m.append("");
							m.append(5000);
							mout.write(m);
							}
						m = new Message(JWA_MSG_SCREEN);
						m.append(name);
						m.append(bout.toByteArray());
						mout.write(m);
						if (standaloneSuccess)
							{
							m = new Message(JWA_MSG_SUCCESS);
							m.append(name);
							mout.write(m);
							}
						}
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}
	}
