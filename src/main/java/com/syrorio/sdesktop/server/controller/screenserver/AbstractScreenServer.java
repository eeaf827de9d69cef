/*
 * Captures the local screen and streams changes to a remote client, working as the grabber's chunk
 * processor and chunk sender. Start-up has a fixed order: initMK1_ScreenGrabber picks a filter and
 * starts the control handler, whose runServer builds the grabber and then waits up to two minutes
 * for initMK2_SendScreens to attach the transport and start the ContinuousScreenSend thread. That
 * thread repeatedly hands the current grab spec to the platform grab, which calls back
 * beginFilteringPixels, processPixels, endFilteringPixels and endProcessingPixels. Subclasses
 * supply send, requestProcessJob, PNG requests and the clear policy. Grabber access and blockSends
 * changes are serialised on a lock shared by every instance.
 */
package com.syrorio.sdesktop.server.controller.screenserver;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.BandwidthBuckets;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.sdesktop.server.controller.AbstractServer;
import com.syrorio.sdesktop.server.controller.LocalFilteringUtil;
import com.syrorio.sdesktop.server.controller.MouseLocationProvider;
import com.syrorio.sdesktop.server.controller.MouseWiggleThread;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerInstance;
import com.syrorio.sdesktop.server.controller.ScreenChunkGrabber;
import com.syrorio.sdesktop.server.controller.ScreenChunkProcessor;
import com.syrorio.sdesktop.server.controller.ServerDisabledException;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.sdesktop.server.controller.grab.PlatformSpecificGrab;
import com.syrorio.sdesktop.server.controller.requests.asyncserver.CommandRttEchoAsync;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenAsPngsRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenContinuousRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenGrabSpecRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenSizeResponse;
import com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors.PixelProcessJob;
import com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors.PixelProcessWorkers;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.shelp.tech.simulation.SimulationStep;
import com.syrorio.shelp.tech.simulation.steps.SessionsStep;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.tests.Acculog;
import com.syrorio.utils.ScreenShareCantContinueException;
import com.syrorio.utils.filtering.FilteringUtil;
import com.syrorio.utils.filtering.NonNativeFilteringUtil;
import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import utils.progtools.LimitedErrorHandler;
import utils.progtools.Ticker;
import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadUtils;
import utils.swing.images.ImageHelper;
import utils.switches.LocalSwitches;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;
import utils.vnc.VNC;

public abstract class AbstractScreenServer<T> extends AbstractServer<T> implements ScreenChunkProcessor, ScreenChunkSenderInterface, HumanInputTracker {
	/**
	 * Shared by all instances, because the grabber hands out psgrabSingleton; it guards grabber
	 * creation, the processChanges calls and changes to blockSends.
	 */
	private static final Object SCREEN_GRAB_STATIC_LOCK = new Object();

	private static int SCREEN_SERVER_COUNT = 0;
	/**
	 * Each instance takes the next value of the static counter, so the first server is 0; it tags
	 * log lines and is returned by getProcessorID.
	 */
	protected final int ID = SCREEN_SERVER_COUNT++;

	public static int WORKER_COUNT = 1;

	private static boolean FORCE_MIN_SLEEP_AFTER_GRAB = true;

	protected final Object grab_LOCK = new Object();

	private boolean receivedInput = false;
	/**
	 * The flag is only set when SCR_NO_CAPTURE_INPUT is on; forceSleepAfterGrab consumes it to
	 * skip exactly one post-grab sleep.
	 */
	public void receivedInput() {
		if(CentralDebugging.SCR_NO_CAPTURE_INPUT) {
			receivedInput = true;
		}
	}
	
	private boolean screenServerStarted = false;
	public final ContinuousScreenSend continuousScreenSend = new ContinuousScreenSend();

	protected ScreenChunkGrabber grabber;
	protected MouseLocationProvider mouseLocationProvider;

	public final RTTBuckets processingTimeBuckets = new RTTBuckets();
	public final BandwidthBuckets screenSizeBuckets = new BandwidthBuckets();

	private final LimitedErrorHandler limitedErrorHandler = new LimitedErrorHandler(5000, LimitedErrorHandler.STDOUT_HANDLER);

	/**
	 * While true, handleContinuousFakeSend returns before processing changes; written only under
	 * SCREEN_GRAB_STATIC_LOCK in setBlockSends.
	 */
	private boolean blockSends;
	/**
	 * Stamped onto every grab spec as lastKnownMousePos and passed to the grabber when capture
	 * status changes.
	 */
	private Point last_pos;
	/**
	 * Set by handleForceResendAll and cleared when the filter is actually cleared, either in
	 * handleScreenGrab or at the next capture, depending on clearOnEveryCapture.
	 */
	protected boolean clearScreenRequested = false;
	private boolean mouseDragging = false;
	
	/**
	 * Simulation state, filled in by setSimulation; amSimulating suppresses the deferred screen
	 * clear during capture.
	 */
	boolean amSimulating = false;
	SessionsStep simulationSessions;
	int simulateScreenChangePerSecond = 0;
	Ticker simulationTicker;

	protected PixelProcessWorkers workers = new PixelProcessWorkers();
	private final int requestedScreen = 0;

	public AbstractScreenServer(String name) {
		super(name);
		/*
		 * These variables should be reset when we quiesce.
		 */
		initedSoRun = false;
		
		try {
			// Any failure leaves coresAvailable at 0.
			coresAvailable = Runtime.getRuntime().availableProcessors();
		} catch(Throwable e) {
		}
	}

	@Override
	public void die() {
		super.die();
		// Wakes the send thread from its wait so it can see the dead state and exit.
		continuousScreenSend.die();
	}


	long ignoreRttsUntil = 0;

	/**
	 * Accepts at most one command per second: a command at t=5000 is stored and sets
	 * ignoreRttsUntil to 6000, a command at 5500 is dropped, and one at 6000 is accepted.
	 */
	public void setRttCommand(CommandRttEchoAsync command) {
		if(TimingClock.currentTimeMillis() < ignoreRttsUntil) {
			return;
		}
		ignoreRttsUntil = TimingClock.currentTimeMillis()+1*1000;
		rttEchoCommand = command;
	}
	
	public boolean amSimulating() {
		return amSimulating;
	}
	
	/**
	 * Only a SessionsStep changes anything; other step types are just logged. The grabber must
	 * already exist, since its psgrabSingleton receives the ticker; otherwise the exception lands
	 * in the catch and amSimulating stays false.
	 */
	public void setSimulation(SimulationStep step) {
		System.out.println("[ScreenServer]("+ID+") Requested to run simulation "+step.getSummary());

		try {
			if(step instanceof SessionsStep) {
				simulationSessions = (SessionsStep) step;
				simulateScreenChangePerSecond = simulationSessions.getPercentScreenChangePerSecond();
				byte[] imageData = simulationSessions.getImageData();
				Image image = ImageIO.read(new ByteArrayInputStream(imageData));
				BufferedImage bimg = ImageHelper.toBufferedImageARGB(image);
				image = null;

				// Pixels are read row by row with a stride equal to the image width, matching the
				// stride given to NonNativeLogicalArray below.
				int screenData[] = bimg.getRGB(0, 0, bimg.getWidth(), bimg.getHeight(), null, 0, bimg.getWidth());
				NonNativeLogicalArray simulatedScreenData = new NonNativeLogicalArray(bimg.getWidth(), bimg.getHeight(), screenData, bimg.getWidth(), 0, 0);

				int referenceScreenPixels = 1920 * 1080;
				int maxPixels = 2*referenceScreenPixels;
				// Rates are scaled to a fixed 1920x1080 reference, not the real screen: 25 percent
				// change gives 2073600 * 0.25 = 518400 pixels per second, with a cap of 4147200.
				int pixelsPerSecond = (int) (referenceScreenPixels * (simulationSessions.getPercentScreenChangePerSecond() / 100.0));

				//Pixels per second is a constant based on the notion of a 1920x1080 reference screen 
				System.out.println("[ScreenServer]("+ID+") Activity rate is "+pixelsPerSecond+" pixels per second (based on a consistent reference 1920x1080 screen size), with a max of "+maxPixels+" pixels marked for sending");
				// The same ticker goes to both the platform grab and the workers, so both draw on
				// one budget of simulated changed pixels.
				simulationTicker = new Ticker(maxPixels);
				simulationTicker.startCounting(pixelsPerSecond);
				
				grabber.psgrabSingleton.setSimulationTicker(simulationTicker);
				workers.setSimulating(true,simulationTicker,simulatedScreenData);
				// Set last, so the flag is only true once the grabber and the workers have been
				// configured.
				amSimulating = true;
			}
		} catch (Exception x) {
			System.out.println("[ScreenServer]("+ID+") Failed to load simulation: "+x);
			x.printStackTrace();
		}
	}

	private VNC vncConnection;

	public void initCaptureViaVNC(VNC vncConnection) {
		this.vncConnection = vncConnection;
	}

	/**
	 * initCaptureViaVNC must have supplied the connection. Zeroing lastScreenSizeSent lifts the
	 * one-second throttle, so the next sendScreenSize reports the VNC dimensions at once.
	 */
	public void loginCaptureViaVNC(String[] credentials) throws Exception {
		vncConnection.login(credentials);
		lastScreenSizeSent = 0;
		grabber.psgrabSingleton.enableCaptureViaVNC(vncConnection);
	}

	/**
	 * With no grabber yet, the deferred initialisation thread is started instead, then dropped so
	 * it cannot be started a second time.
	 */
	public void disableCaptureViaVNC() {
		vncConnection = null;
		lastScreenSizeSent = 0;
		if(grabber != null) {
			grabber.psgrabSingleton.disableCaptureViaVNC();
		} else if(delayedInitialisationThread != null) {
			delayedInitialisationThread.start();
			delayedInitialisationThread = null;
		}
	}

	public void setLastMousePosition(Point p) {
		last_pos = p;
	}

	public void setMouseDragging(boolean b) {
		mouseDragging = b; 
	}

	public void setOverridingGrabMessage(ServerGrabSpec m) {
		continuousScreenSend.setGrabOverrideMessage(m);
	}

	CommandRttEchoAsync rttEchoCommand;

	private int myNativeInstance;

	private FilteringUtil<? extends LogicalArray> filter;

	/**
	 * A native LocalFilteringUtil is kept only when it reports workingOK and non-native filtering
	 * is not forced; otherwise NonNativeFilteringUtil is used. The filter must exist before
	 * runServer, setBlockSends or cleanup touch it.
	 */
	public void initMK1_ScreenGrabber() {
		System.out.println("[ScreenServer]("+ID+") InitMK1 ScreenGrabber");
		//TODO: Check this is true
		myNativeInstance = LocalFilteringUtil.WARNING_NEW_NATIVE_ARRAY();
		System.out.println("[ScreenServer]("+ID+") Allocated new native array ID for filtering - "+myNativeInstance);
		
		FilteringUtil<? extends LogicalArray> lfilter = new LocalFilteringUtil(myNativeInstance);

		if(!NativeUtils.isAvailable()) {
			System.out.println("[ScreenServer]("+ID+") NativeUtils not loaded");
		}
		
		//Try native first; fall back to non-native if it isn't working or non-native is forced.
		if(!lfilter.workingOK()) {
			lfilter = null;
		}
		
		
		if(lfilter == null || CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING) {
			lfilter = new NonNativeFilteringUtil();
			System.out.println("[ScreenServer]("+ID+") Using non-native filtering");
		} else {
			System.out.println("[ScreenServer]("+ID+") Using native filtering");			
		}
		
		filter = lfilter;
		
		start(); //Control handler is started immediately. We need to initialise secondary machinery (ScreenServer) when notified by main controller thread
	}

	private int coresAvailable = 0;
	private final Object INITING_LOCK = new Object();
	private boolean initedSoRun;
	private HumanInputTracker inputTracker;
	/**
	 * Attaches the transport and controller, starts the send thread, then sets initedSoRun under
	 * INITING_LOCK and notifies, which releases the wait in runServer.
	 */
	public void initMK2_SendScreens(SDesktopServerInstance instance, SDesktopServerController controller, AbstractTransactionReader<T> input, AbstractTransactionWriter<T> output) {
		System.out.println("[ScreenServer]("+ID+") InitMK2 ScreenGrabber");
		super.init(input, output, controller, instance);

		mouseLocationProvider = instance;

		// runServer may not have built the grabber yet, so this can report false; runServer
		// reports again once the grabber exists.
		notifyScreenServerStarted();
		continuousScreenSend.start();

		synchronized(INITING_LOCK) {
			initedSoRun = true;
			INITING_LOCK.notify();
		}
	}
	
	public void setHumanInputTracker(HumanInputTracker info) {
		inputTracker = info;
	}
	
	@Override
	protected void cleanup() {
		super.cleanup();
		filter.clearScreen(); //TODO: Needed anymore?
		filter.releaseMemory();
		filter = null;
		grabber = null;
	}
	
	private Thread pointerUpdateThread;
	
	/**
	 * Runs on the control-handler thread that start() launched in initMK1_ScreenGrabber.
	 */
	public void runServer() throws Exception {
		pointerUpdateThread = ThreadUtils.runInThread("PointerUpdater", true, new PointerUpdateThread());
		
		try {
			synchronized(SCREEN_GRAB_STATIC_LOCK) {
				grabber = new ScreenChunkGrabber(this);
				grabber.psgrabSingleton.startResponsibleCapture(this);
				// Reapplies the current blockSends value so the new grabber gets it through
				// updateCaptureStatus; this also clears the filter, so initMK1 must already have
				// run.
				setBlockSends(blockSends);
			}

			screenServerStarted = true;
			notifyScreenServerStarted();
			MouseWiggleThread.setActive(true);
			
			long tInited = System.currentTimeMillis();
			synchronized(INITING_LOCK) {
				while(!initedSoRun) {
					try {
						// The wait time is recomputed from the start on every pass: a wake-up at
						// 30 s with the flag still unset waits a further 90000 ms.
						long sleep = 120000L - (System.currentTimeMillis() - tInited);
						if(sleep > 0) {
							INITING_LOCK.wait(sleep);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Spurious wake-ups and interrupts loop back while under two minutes have
					// passed; after that runServer returns without sending the screen size or
					// entering the message loop.
					if(System.currentTimeMillis() - tInited < 120000L) {
						continue;
					}

					System.out.println("[ScreenServer]("+ID+") not spun up after 2 minutes, exiting...");
					return;
				}
			}

			// Sent before the base message loop starts, so the client learns the dimensions before
			// any other traffic.
			sendScreenSize();
			
			super.runServer();
			return;
		} catch (HeadlessException ex) {
			System.out.println("[ScreenServer]("+ID+") Headless exception detected. Disabling screen server.");
			// A headless environment is turned into ServerDisabledException for the caller.
			throw new ServerDisabledException();
		}
	}

	@Override
	protected void handleMessage(AbstractTypedSerialisableMessage lastMessage) throws IOException {
		int type = lastMessage.getType();
		if(type == 196624) {
			ScreenContinuousRequest request = (ScreenContinuousRequest) lastMessage;
			handleContinuousSend(request.continuousSend);
		} else if(type == 196627) {
			handleForceResendAll();
		} else if(type == 196630) {
			ScreenAsPngsRequest request = (ScreenAsPngsRequest) lastMessage;
			handlePNGsRequest(type, request.largeFiltering, request.requestedArea);
		}else if(type == 196609) {
			ScreenGrabSpecRequest request = (ScreenGrabSpecRequest) lastMessage;
			handleScreenGrab(request);
		} else {
			log("[WARNING] Unrecognised input server message "+lastMessage.getClass().getSimpleName()+" (type:"+type+"/"+Integer.toHexString(type)+") ("+this.lastMessage+")");
		}
	}

	protected abstract void handlePNGsRequest(int type, boolean largeFiltering, Rectangle area) throws IOException;

	private void notifyScreenServerStarted() {
		// Skipped while controller is null, so a call made before the controller is set has no
		// effect.
		if(controller != null) {
			controller.setScreenServerStarted(screenServerStarted);
		}
	}

	public boolean isCoordValid(Point pnt) {
		return ScreenDimension.isCoordValidinAbsoluteSpace(pnt);
	}

	public Point translateReverseXY(int x, int y) {
		// A new Point is converted, so the caller's coordinates are left untouched.
		Point ret = new Point(x,y);
		ScreenDimension.toOffset(ret);
		return ret;
	}

	private final Object SCREEN_SIZE_LOCK = new Object();

	/**
	 * Cache of the values last reported, compared in sendScreenSize so an unchanged layout is not
	 * sent again.
	 */
	private long lastScreenSizeSent = 0;
	private int lastScreenSizeW = 0;
	private int lastScreenSizeH = 0;
	private int lastScreenCount = 1;
	private int lastRequestedScreen = 0; //0 means all screens
	private Rectangle lastRequestedArea;
	private ScreenDimension[] previousDimension;

	/**
	 * The timestamp is checked and updated under SCREEN_SIZE_LOCK before any work, so calls at
	 * 10000 and 10400 ms let only the first through, and a throttled call never sends, even after
	 * a change.
	 */
	protected void sendScreenSize() throws IOException {
		synchronized(SCREEN_SIZE_LOCK) {			
			if(System.currentTimeMillis() - lastScreenSizeSent < 1000) {
				return;
			}

			lastScreenSizeSent = System.currentTimeMillis();
		}
		
		int screenCount = 1;
		ScreenDimension dimensions[] = null;
		
		Dimension screen_size;
		if(vncConnection != null) {
			// While VNC capture is active, the size comes from the VNC pixel format and per-screen
			// detection is skipped.
			screen_size = new Dimension(vncConnection.getCurrentPixelFormat().getScreenWidth(), vncConnection.getCurrentPixelFormat().getScreenHeight());
		} else {
			screen_size = ScreenDimension.getPhysicalScreenSize();
			
			if(grabber != null) { //Per-screen dimensions are only detected once a grabber is active
				dimensions = ScreenDimension.detectScreenDimensions();
				screenCount = dimensions.length;
			}
	
			// Only reached when detection returns an empty array: a single dimension covering the
			// whole screen is put in its place. With no grabber, dimensions stays null and the
			// fallback further down is used.
			if(screenCount < 1) {
				screenCount = 1;
				dimensions = new ScreenDimension[1];
				dimensions[0] = new ScreenDimension(0,0,screen_size.width,screen_size.height,0,"");
			}
		}

		// requestedArea is compared by reference, so a new Rectangle with the same values still
		// counts as a change.
		if(screen_size.width != lastScreenSizeW || screen_size.height != lastScreenSizeH
				|| screenCount != lastScreenCount || 0 != lastRequestedScreen || requestedArea != lastRequestedArea
				|| !ScreenDimension.areEqual(previousDimension, dimensions)) {
			
			// A size of -1 is logged but the response is still sent.
			if(screen_size.width == -1 || screen_size.height == -1) {
				System.out.println("[ScreenServer]("+ID+") Error: Screen size detected as " + screen_size.width + "," + screen_size.height);
			}

			ScreenSizeResponse response = new ScreenSizeResponse();
			
			// With no requested area the full screen at 0,0 is reported; otherwise the requested
			// rectangle takes its place.
			if(requestedArea == null) {
				response.x = 0;
				response.y = 0;
				response.width = screen_size.width;
				response.height = screen_size.height;
				
				System.out.println("[ScreenServer]("+ID+") No requested area: 0 0 "+screen_size.width+" "+screen_size.height+" "+screenCount);
			} else {
				response.x = requestedArea.x;
				response.y = requestedArea.y;
				response.width = requestedArea.width;
				response.height = requestedArea.height;
				
				System.out.println("[ScreenServer]("+ID+") Requested area: "+requestedArea.x+" "+requestedArea.y+" "+requestedArea.width+" "+requestedArea.height+" "+screenCount);
			}
			
			response.screenCount = screenCount;
			if(dimensions != null) {
				response.dimensions = dimensions;
				
				for(int i=0;i<screenCount;i++) {
					System.out.println("[ScreenServer]("+ID+") Screen " + i + ": " + dimensions[i]);
				}
			} else {
				System.out.println("[ScreenServer]("+ID+") No per-screen dimensions. Returning 0 0 "+screen_size.width+" "+screen_size.height);
				//The response must always carry at least one dimension
				response.dimensions = new ScreenDimension[] {new ScreenDimension(0, 0, screen_size.width, screen_size.height, 0, "default")};
			}

			send(response);
			
			// The cache is updated only after send returns, so if send throws, the next
			// unthrottled call tries again.
			lastScreenSizeW = screen_size.width;
			lastScreenSizeH = screen_size.height;
			lastScreenCount = screenCount;
			lastRequestedScreen = 0;
			lastRequestedArea = requestedArea;
			previousDimension = dimensions;
			
			System.out.println("[ScreenServer]("+ID+") Sending screen "+lastScreenSizeW+"x"+lastScreenSizeH + " " + lastScreenCount);
		}
	}

	protected abstract void send(TypedSerialisableMessage response) throws IOException;

	/**
	 * Poor-connection tracking for the send thread; once sentWarning is set nothing in this class
	 * clears it.
	 */
	private boolean sentWarning = false;
	private long poorSince = 0;

	public boolean isInitialised() {
		// True from the point runServer builds the grabber until cleanup drops it.
		return grabber != null;
	}

	/**
	 * The thread's own monitor guards the spec fields and the continuousSend flag; every setter
	 * calls notifyAll to wake the wait loop.
	 */
	public class ContinuousScreenSend extends Thread {
		private boolean continuousSend;
		private ServerGrabSpec last_grab_message;
		private ServerGrabSpec grab_override = null;

		public ContinuousScreenSend() {
			super("ContinuousScreenSend");
			setDaemon(true);
		}

		public synchronized void setLastGrabMessage(ServerGrabSpec m) {
			this.last_grab_message = m;
			notifyAll();
		}
		
		public synchronized void setGrabOverrideMessage(ServerGrabSpec m) {
			this.grab_override = m;
			notifyAll();
		}

		public synchronized void setContinuousSend(boolean continuousSend) {
			System.out.println("[ScreenServer]("+ID+") Setting continuousSend to "+continuousSend);
			this.continuousSend = continuousSend;
			notifyAll();
		}

		public void run() {
			// Used only to log changes of continuousSend between passes.
			boolean previousContinuousSend = continuousSend;
			System.out.println("[ContinuousSendThread]("+ID+") Starting...");
			try {
				while(!isDead()) {
					if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
						System.out.println("[ContinuousSendThread]("+ID+") loop begin");
					}
					if(previousContinuousSend != continuousSend) {
						System.out.println("[ContinuousSendThread]("+ID+") continuousSend state has changed: "+continuousSend);
						previousContinuousSend = continuousSend;
					}
					synchronized(this) {
						// Blocks while alive and either sending is off or no spec has arrived yet.
						while(!isDead() && (!continuousSend || (last_grab_message == null && grab_override == null))) {
							System.out.println("[ContinuousSendThread]("+ID+") Waiting " +
									"(die:"+isDead()+" send:"+continuousSend+" last:"+last_grab_message+" override:"+grab_override+")");
							try { wait(); } catch (InterruptedException e) {}
						}
					}

					if(isDead()) {
						return;
					}

					if(continuousSend) {
						try {
							if(!sentWarning) {
								double ratekb = instance.getCurrentFlowRateKB();
								// With flow control on, a rate below 11 starts a timer and any
								// reading of 11 or more resets it. A rate that stays low for more
								// than 20 s triggers warnPoorConnection once. Without flow control
								// the timer is cleared.
								if(instance.isUsingFlowControl()) {
									if(ratekb >= 11) {
										poorSince = 0;
									} else {
										if(poorSince == 0) {
											poorSince = TimingClock.currentTimeMillis();
										}
										long poorElapsed = TimingClock.currentTimeMillis() - poorSince;
										if(poorElapsed > 20*1000) {
											System.out.println("[ScreenServer]("+ID+") rate has been poor for more than 20 seconds now, sending a warning");
											sentWarning = true;
											instance.warnPoorConnection();
										}
									}
								} else {
									poorSince = 0;
								}
							}
						} catch(Exception e) {}

						if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
							System.out.println("[ContinuousSendThread]("+ID+") continuousSend is ON");
						}
						try {
							ServerGrabSpec toUse = null;
							// A set override always wins over the last grab request.
							if(grab_override != null) {
								if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
									System.out.println("[ContinuousSendThread]("+ID+") sending grab message based on override");
								}
								toUse = grab_override;
							} else {
								if(last_grab_message != null) {
									if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
										System.out.println("[ContinuousSendThread]("+ID+") sending grab message based on last grab request");
									}
									toUse = last_grab_message;
								}
							}

							if(toUse != null) {
								if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
									System.out.println("[ContinuousSendThread]("+ID+") requesting full grab");
								}
								handleContinuousFakeSend(toUse);
								if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
									System.out.println("[ContinuousSendThread]("+ID+") completed grab message processing");
								}
							} else {
								if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
									System.out.println("[ContinuousSendThread]("+ID+") no grab message to use");
								}
							}
						} catch (Throwable e) {
							// A remote close loops straight back without logging or sleeping; any
							// other error is logged unless dying and followed by a 40 ms pause.
							if(e.getMessage() != null
									&& e.getMessage().equals("Gracefully terminated from the remote side")) {
								//Remote side closed; loop again straight away
							} else {
								if(!isDead()) {
									limitedErrorHandler.handlerError("[ScreenServer] Severe error in continuous screen_internal send (width: "+lastScreenSizeW+" height:"+ lastScreenSizeH+")", e);
								}

								try {
									//Avoid spinning on repeated errors
									Thread.sleep(40);
								} catch (Throwable e1) {}
							}
						}
					} else {
						if(CentralDebugging.SCR_SEND_THREAD_VERBOSE) {
							System.out.println("[ContinuousSendThread]("+ID+") continuousSend is OFF");
						}
					}
				}
			} finally {
				System.out.println("[ContinuousSendThread]("+ID+") Terminating (die is "+isDead()+")");

				// Whatever ends the loop, capture responsibility is handed back so the shared
				// platform grab stops serving this instance.
				if(grabber != null) {
					grabber.psgrabSingleton.stopResponsibleCapture(AbstractScreenServer.this);
				}
			}
		}

		public synchronized void die() {
			notify();
		}
	}

	/**
	 * Milliseconds copied into each spec's suggested_delay when SCR_ADAPTIVE_DELAY is on; this
	 * class only ever resets it to 40.
	 */
	private long ADAPTIVE_DELAY = 40;

	/**
	 * Continuous sending also slows FTP transfers when switched on and speeds them up when
	 * switched off (only once an instance is attached), and the mouse wiggle thread follows the
	 * same flag.
	 */
	public void handleContinuousSend(boolean continuousSend) {
		continuousScreenSend.setContinuousSend(continuousSend);
		if(instance != null) {
			if(continuousSend){
				FTPUtil.SLOW_DOWN_FOREVER();
			} else{
				FTPUtil.SPEED_UP_FOREVER();
			}
		}
		MouseWiggleThread.setActive(continuousSend);
	}

	protected void handleForceResendAll() {
		// The flag stays set either way. With deferral, the clear waits for the next capture;
		// otherwise the filter is cleared now and handleScreenGrab later clears it once more.
		clearScreenRequested = true;
		if(!clearOnEveryCapture()) {
			filter.clearScreen();
		}
	}

	/**
	 * Stores the spec and wakes the send thread. A pending clear is applied here whatever
	 * clearOnEveryCapture returns.
	 */
	public void handleScreenGrab(ServerGrabSpec spec) {
		continuousScreenSend.setLastGrabMessage(spec);
		if(clearScreenRequested) {
			clearScreenRequested = false;
			filter.clearScreen();
		}
	}

	/**
	 * When true, a requested screen clear is deferred until the next capture instead of being applied immediately.
	 */

	protected abstract boolean clearOnEveryCapture();

	private long lastPrintout = 0;
	private long screenGrabDebugID;
	private int screenDumpN;

	/**
	 * Runs on the send thread. IOException goes up to the run loop's catch; the other listed
	 * exceptions are printed, logged or passed to the server UI.
	 */
	private void handleContinuousFakeSend(ServerGrabSpec spec) throws IOException {
		// The deferred clear is skipped while simulating, so the request stays pending.
		if(!amSimulating()) {
			if(clearOnEveryCapture() && clearScreenRequested) {
				clearScreenRequested = false;
				filter.clearScreen();
			}
		}
		try {
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("[ScreenServer]("+ID+") SCREEN_GRAB "+spec);
			}

			
			// Read again here because an override may have arrived after the loop picked its spec;
			// the chosen spec object itself receives the mouse position.
			ServerGrabSpec grabOverride = continuousScreenSend.grab_override;
			if(grabOverride != null) {
				spec = grabOverride;
			}
			spec.lastKnownMousePos = last_pos;
			
			FORCE_MIN_SLEEP_AFTER_GRAB = true;

			if(CentralDebugging.SCR_ADAPTIVE_DELAY) {
				spec.suggested_delay = ADAPTIVE_DELAY;
			} else {
				ADAPTIVE_DELAY = 40;
			}

			if(CentralDebugging.SCR_DUMP_GRAB_SPEC) {
				System.out.println("[ScreenServer]("+ID+") Grab spec: "+spec);
			}

			// The first processChanges call runs while holding the static lock. The block below
			// checks blockSends and the grabber again, takes the grabber reference under the lock
			// and calls processChanges after releasing it.
			synchronized(SCREEN_GRAB_STATIC_LOCK) {
				if(!blockSends && grabber != null && grabber.psgrabSingleton != null) {		
					grabber.psgrabSingleton.processChanges(spec, this);
				}
			}

			PlatformSpecificGrab psGrabSingleton;
			synchronized(SCREEN_GRAB_STATIC_LOCK) {
				if (blockSends) {
					if(CentralDebugging.MSG_VERBOSE) {
						System.out.println("[ScreenServer]("+ID+") Sends are currently blocked...");
					}
					return;
				} else if (grabber == null || grabber.psgrabSingleton == null) {
					//Print this at most once every 5 seconds
					if(TimingClock.currentTimeMillis() - lastPrintout > 5*1000) {
						lastPrintout = TimingClock.currentTimeMillis();
						System.out.println("[ScreenServer]("+ID+") No grabber exists with which to process changes...");
					}
					return;
				} else {
					psGrabSingleton = grabber.psgrabSingleton;
				}
			}
			
			psGrabSingleton.processChanges(spec, this);			
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			log("bad screen grab message " + spec);
		} catch (ScreenShareCantContinueException e) {
			System.out.println("[ScreenServer]("+ID+") Grab prematurely terminated by user.");
			controller.getServerUI().handleError(e, null, null, null);
		}
	}

	/**
	 * The grabber is told before the flag changes, and the filter is cleared with the same call
	 * handleForceResendAll uses. The filter must already exist.
	 */
	public void setBlockSends(boolean blockSends) {
		System.out.println("[ScreenServer]("+ID+") Set BlockSends called with " + blockSends);
		//grabber can be null for other server types
		synchronized(SCREEN_GRAB_STATIC_LOCK) {
			if(grabber != null) {
				grabber.updateCaptureStatus(this, blockSends, last_pos);
			}

			filter.clearScreen(); //TODO: Needed anymore?
			
			this.blockSends = blockSends;
		}
	}

	@Override
	public void beginProcessingPixels(ServerGrabSpec spec) throws IOException {
		sendScreenSize();
	}

	@Override
	public int getProcessorID() {
		return ID;
	}

	@Override
	public void immediatelyBeforeGrab() {
		// Resets the per-grab debug id to the current time and the dump counter to zero.
		screenGrabDebugID = System.currentTimeMillis();	
		screenDumpN = 0;
	}

	@Override
	public void processPixels(ScreenUtil currentScreenUtil, ServerGrabSpec spec, int scr_x, int scr_y, Dimension screen_size, ChunkIterator.ChunkRectangle chunk) throws IOException {
		PixelProcessJob job = new PixelProcessJob(currentScreenUtil, spec, scr_x, scr_y, screen_size, chunk, filter, this);
		requestProcessJob(job);
	}

	protected abstract void requestProcessJob(PixelProcessJob job);

	@Override
	public void endProcessingPixels(ServerGrabSpec spec) throws IOException {
		// Control returns to the grab loop only after the post-grab sleep.
		forceSleepAfterGrab(spec);
	}

	/**
	 * With SCR_STRICT_FPS, the time spent since the spec was created is subtracted: suggested 40
	 * ms, worked 25 ms gives 15 ms; worked 50 ms gives 0. Any result under 10 ms is raised to 10,
	 * unless input was received, in which case one sleep is skipped. An interrupt or other error
	 * is only printed.
	 */
	protected void forceSleepAfterGrab(ServerGrabSpec spec) {
		long suggested_delay = spec.suggested_delay;

		CentralDebugging.timerStart("Sleep");

		try {
			if(!FORCE_MIN_SLEEP_AFTER_GRAB) {
				//Do nothing!
			}
			try {
				CentralDebugging.counterAdd("ScreenServer Suggested Sleep", suggested_delay);
				CentralDebugging.counterFinish("ScreenServer Suggested Sleep");

				long t_workedFor = System.currentTimeMillis() - spec.t_created;
				CentralDebugging.counterAdd("ScreenServer Worked For", t_workedFor);
				CentralDebugging.counterFinish("ScreenServer Worked For");

				long actualSleep = System.currentTimeMillis();
				long intendedSleep;
				if(CentralDebugging.SCR_STRICT_FPS) {
					intendedSleep = Math.max(0, suggested_delay - t_workedFor);
				} else {
					intendedSleep = suggested_delay;
				}
				if(receivedInput) {
					//Skip the sleep once after user input
					receivedInput = false;
					if(LocalSwitches.DEV_acculogPipeline) Acculog.log("[ScreenServer] Did not sleep (received input)");

				} else {
					if(intendedSleep <10) {
						intendedSleep  = 10;
					}
					Thread.sleep(intendedSleep);
					actualSleep = System.currentTimeMillis() - actualSleep;
					if(LocalSwitches.DEV_acculogPipeline) Acculog.log("[ScreenServer] Slept for "+actualSleep+", intended to sleep for "+intendedSleep+" (requested delay was "+suggested_delay+")");
					if(CentralDebugging.SCR_PRINT_INTENDED_VS_ACTUAL_SLEEP) {
						System.out.println("[ScreenServerSleep] Intended - "+intendedSleep+" ("+suggested_delay+"), Actual - "+actualSleep);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			CentralDebugging.timerStop("Sleep");
		}
	}
	
	@Override
	public void notifySlowCapture() {
		instance.notifySlowCapture();
	}
	
	protected Rectangle requestedArea = null;
	private SDesktopServerController.PreSessionLoaderThread delayedInitialisationThread;
	protected Point currentPointerLocation = null;
	
	/**
	 * Converts the given physical point, in place, into screen offset coordinates.
	 */
	public void translateLocalToTech(Point physicalPoint) {
		if(physicalPoint == null) {
			return;
		}
		Point ret = translateReverseXY(physicalPoint.x, physicalPoint.y);
		physicalPoint.x = ret.x;
		physicalPoint.y = ret.y;
	}

	public void setInitialisationThread(SDesktopServerController.PreSessionLoaderThread pt) {
		this.delayedInitialisationThread = pt;		
	}

	@Override
	public void beginFilteringPixels(ServerGrabSpec spec, Dimension dm) {
		int scr_w = dm.width;
		int scr_h = dm.height;

		CentralDebugging.timerStart("Chunks Begin");
		try {
			filter.chunksBegin(scr_w, scr_h, spec.x, spec.y, spec.w, spec.h);
		} finally {
			CentralDebugging.timerStop("Chunks Begin");
		}
	}
	
	@Override
	public void endFilteringPixels() {
		filter.chunksFinished();
	}
	
	@Override
	public void waitForAllWorkers() {
		// Blocks until every queued pixel job has finished.
		workers.waitForAllJobs(); 
	}
	
	/**
	 * Polls the pointer every 50 ms until the server dies; currentPointerLocation stays null until
	 * a grabber exists.
	 */
	class PointerUpdateThread implements Runnable {		
		@Override
		public void run() {
			System.out.println("[PointerUpdateThread] Starting...");
			while(!isDead()) {
				if(grabber != null) {
					currentPointerLocation = ScreenChunkGrabber.getPointer();
				}
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
			System.out.println("[PointerUpdateThread] Complete");
		}
	}
}
