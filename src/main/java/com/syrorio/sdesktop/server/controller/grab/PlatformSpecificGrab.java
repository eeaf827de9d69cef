/*
 * Runs one screen-capture pass and serves as the ScreenUtil that chunk processors read from.
 * processChanges snaps the request to the screen and tries the VNC-backed primary util first. If
 * that fails it falls back in turn to the subclass or Robot util, then the mouse-mover util on
 * Windows, then the Robot util, and records whichever ran last in currentScreenUtil.
 * updateGrabArea and fetchArray delegate to that field, so chunks are read from the util that made
 * the grab. Capture start and stop are counted per registered owner. Three locks, always taken in
 * the order LOCK, NATIVE_LOCK, VNC_LOCK, keep grabs from overlapping a VNC switch.
 */
package com.syrorio.sdesktop.server.controller.grab;

import com.syrorio.sdesktop.server.controller.RobotScreenUtil;
import com.syrorio.sdesktop.server.controller.ScreenChunkProcessor;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.VNCScreenUtil;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.tests.Acculog;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;
import com.syrorio.utils.nativeutils.JavaOnlyPlugin;
import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeScreenUtils.MutableIntegerArray;
import com.syrorio.utils.screenutil.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import utils.ostools.OS;
import utils.progtools.Ticker;
import utils.switches.LocalSwitches;
import utils.vnc.VNC;

import static com.syrorio.CentralDebugging.MSG_VERBOSE;
import static com.syrorio.CentralDebugging.SCR_FORCE_NON_JNI_GRAB;
import static com.syrorio.CentralDebugging.counterFinish;
import static com.syrorio.CentralDebugging.counterStart;
import static com.syrorio.CentralDebugging.timerStart;
import static com.syrorio.CentralDebugging.timerStop;

public abstract class PlatformSpecificGrab implements JavaOnlyPlugin, ScreenUtil {
    /**
     * Static, so every instance shares it; it guards each read and write of primaryScreenUtil.
     */
    private static final Object VNC_LOCK = new Object();
    private final Object NATIVE_LOCK = new Object();
    private final Object LOCK = new Object();
    /**
     * Holds the durations of the first ten timed grabs for a single log line.
     */
    private final StringBuffer grabTimes = new StringBuffer();
    /**
     * Robot-based util, used when JNI is not chosen and as the last resort after other grabs fail.
     */
    private final ScreenUtil fallbackScreenUtil = new RobotScreenUtil();

    /**
     * Owners that asked for capture through startResponsibleCapture; capture is stopped only when
     * the last one leaves.
     */
    private final HashSet<Object> allCaptureUsers = new HashSet<>();

    /**
     * Util that made the latest grab attempt; updateGrabArea and fetchArray delegate to it, so it
     * must be set before chunks are read.
     */
    protected ScreenUtil currentScreenUtil;
    protected boolean alignToChunkBoundary = false;

    /**
     * Tried first on every pass; enableCaptureViaVNC replaces it with a VNCScreenUtil.
     */
    private ScreenUtil primaryScreenUtil;

    private int LINE = 0;
    /**
     * Counts timed grabs up to ten, then moves to 11 after the summary so timing stops for good.
     */
    private int grabberCount = 0;
    private long grabberTime = 0;
    private long grabTimeTotal = 0;

    private Ticker simulationTicker;

    protected PlatformSpecificGrab() {
        primaryScreenUtil = new FailingScreenUtil();
    }

    /**
     * Runs the action only when the util is non-null and the condition holds, so a missing util is
     * skipped quietly.
     */
    private static void screenUtilAction(ScreenUtil screenUtil, Predicate<ScreenUtil> actionCondition, Consumer<ScreenUtil> action) {
        if(screenUtil == null || !actionCondition.test(screenUtil)) {
            return;
        }
        action.accept(screenUtil);
    }

    private static void startCaptureOnScreenUtil(ScreenUtil screenUtil) {
        // Starts only a util that is not yet ready, so repeated starts have no effect.
        screenUtilAction(screenUtil, su -> !su.isCaptureReady(), ScreenUtil::startCapture);
    }

    private static void stopCaptureOnScreenUtil(ScreenUtil screenUtil) {
        screenUtilAction(screenUtil, ScreenUtil::isCaptureReady, ScreenUtil::stopCapture);
    }

    public static PlatformSpecificGrab getInstance() {
        return NativePluginLoader.getInstance(
                PlatformSpecificGrab.class,
                Win8AboveSCGrabber::new,
                MacSCGrabber::new,
                NativeUsingPlatformSpecificGrab::new,
                RobotGrabber::new
        );
    }

    protected void grabberTimerStart() {
        // Only the first ten grabs are timed.
        if (grabberCount < 10) {
            grabberTime = System.currentTimeMillis();
        }
    }

    /**
     * The first grab, at count 0, is logged but left out of the total. On the eleventh call the
     * average covers the nine grabs after it. For example, nine grabs totalling 2700 ms average
     * 300, which is not above 300, so no slow-capture notice is sent.
     */
    protected void grabberTimerStop(ScreenChunkProcessor proc) {
        if (grabberCount < 10) {
            long diff = System.currentTimeMillis() - grabberTime;
            if (grabberCount > 0) {
                grabTimeTotal += diff;
            }

            grabTimes.append(diff).append("ms ");
            grabberTime = System.currentTimeMillis();

            grabberCount++;
        } else if (grabberCount == 10) {
            long average = grabTimeTotal / (grabberCount - 1);

            grabberCount++;
            System.out.println("[PlatformSpecificGrab] using " + currentScreenUtil.getClass().getSimpleName() + " for grabs controlled by " + getClass().getSimpleName());
            System.out.println("[PlatformSpecificGrab] Initial screen grab times: " + grabTimes + " (avg - 1: " + average + " ms)");
            if (needsCaptureUnderperformanceNotifications() && (average > 300)) {
                System.out.println("[PlatformSpecificGrab] The screen capture times are very slow. Notifying technician.");
                proc.notifySlowCapture();
            }
        }
    }

    //Hook for subclasses that use a good capture solution
    //as they should receive notifications of poor performance
    //in the fallback (ScreenUtil type) case.
    public boolean needsCaptureUnderperformanceNotifications() {
        return false;
    }

    public void setSimulationTicker(Ticker sim) {
        this.simulationTicker = sim;
    }

    /**
     * Order per pass: snap the area, beginProcessingPixels, capture, filter and send,
     * endProcessingPixels. A failed capture still reaches endProcessingPixels, but an IOException
     * from filtering skips it. LOCK lets only one pass run at a time.
     */
    public void processChanges(ServerGrabSpec spec, ScreenChunkProcessor proc) throws IOException {
        synchronized (this.LOCK) {
            timerStart("ScreenChunkGrabber.processChanges");
            try {
                Dimension screen_size = getPhysicalScreenSize();

                if (MSG_VERBOSE)
                    System.out.println("Snapping, original = (" + spec + ")");
                // Changes spec in place, and the grab and chunk positions below use the snapped
                // values.
                spec.snapGrabRect(screen_size);
                if (MSG_VERBOSE)
                    System.out.println("Snapping, new = (" + spec + ")");

                timerStart("Preparation");
                try {
                    proc.beginProcessingPixels(spec);
                } finally {
                    timerStop("Preparation");
                }

                if (LocalSwitches.DEV_acculogPipeline)
                    Acculog.log("[PlatformSpecificGrab] Capturing");

                //the locks are always taken in the same order (LOCK, NATIVE_LOCK, VNC_LOCK)
                synchronized (this.NATIVE_LOCK) {
                    boolean doFiltering = true;
                    timerStart("Capture");

                    try {
                        boolean captureSuccess;

                        synchronized (VNC_LOCK) {
                            // When the primary util reports success, the whole fallback chain and
                            // the grab timers are skipped.
                            captureSuccess = doGrabWith(primaryScreenUtil, spec);
                            // a successful VNC grab is the one the chunks are read from
                            if (captureSuccess) currentScreenUtil = primaryScreenUtil;
                        }

                        if (!captureSuccess) {
                            // failed to grab using vnc, default to primary native mechanism

                            boolean useJNI = !SCR_FORCE_NON_JNI_GRAB
                                    && (this instanceof NativeUsingPlatformSpecificGrab)
                                    && simulationTicker == null;

                            // JNI is taken only when it is not forced off, this is a
                            // NativeUsingPlatformSpecificGrab and no simulation ticker is set;
                            // otherwise the Robot util is used, even though the subclass has its
                            // own getCurrentScreenUtil.
                            if (useJNI) {
                                currentScreenUtil = getCurrentScreenUtil();
                                // and fall through to normal grabbing in main grab method...
                            } else {
                                if (MSG_VERBOSE)
                                    System.out.println("[PlatformSpecificGrab] fell back to using robot!");

                                currentScreenUtil = fallbackScreenUtil;
                            }

                            grabberTimerStart();
                            proc.immediatelyBeforeGrab();

                            // Passing this means the call goes through updateGrabArea to
                            // currentScreenUtil, and the timer is named after the subclass.
                            captureSuccess = doGrabWith(this, spec);

                            if (!captureSuccess) {
                                if (MSG_VERBOSE)
                                    System.out.println("[PlatformSpecificGrab] -> Grab FAILED (currentScreenUtil:" + currentScreenUtil + ")! " + spec);

                                // The mouse-mover fallback is tried only on Windows, when a static
                                // mouse mover exists and the remote-client check holds. It is
                                // started every time this path runs.
                                if (OS.isWindows() && MouseMover.getStaticMouseMover() != null && RemoteClientManagement.isSimpleHelp()) {
                                    currentScreenUtil = MouseMover.getStaticMouseMover();
                                    currentScreenUtil.startCapture();

                                    captureSuccess = doGrabWith(this, spec);

                                    if (MSG_VERBOSE && !captureSuccess)
                                        System.out.println("[PlatformSpecificGrab] -> Grab FAILED (currentScreenUtil:" + currentScreenUtil + ")! " + spec);
                                }

                                //last resort: the robot based grabber
                                if (!captureSuccess) {
                                    // The Robot util is called directly here instead of through
                                    // this, but both paths reach the same util.
                                    currentScreenUtil = fallbackScreenUtil;

                                    captureSuccess = doGrabWith(currentScreenUtil, spec);

                                    if (MSG_VERBOSE && !captureSuccess)
                                        System.out.println("[PlatformSpecificGrab] -> Grab FAILED (currentScreenUtil:" + currentScreenUtil + ")! " + spec);
                                }
                            } else {
                                if (MSG_VERBOSE)
                                    System.out.println("[PlatformSpecificGrab] Grab worked (currentScreenUtil:" + currentScreenUtil + ")! " + spec);
                            }

                            // Only grabs on the fallback path are timed, so VNC grabs never count
                            // towards the average.
                            grabberTimerStop(proc);
                        }

                        if (!captureSuccess) {
                            if (MSG_VERBOSE)
                                System.out.println("[PlatformSpecificGrab] Capture failed, skipping filtering...");

                            doFiltering = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (MSG_VERBOSE)
                            System.out.println("[PlatformSpecificGrab] screenUtil was null");
                        doFiltering = false;
                    } finally {
                        timerStop("Capture");
                    }
                    if (MSG_VERBOSE)
                        System.out.println("[ScreenChunkGrabber] Got screen grab");

                    if (LocalSwitches.DEV_acculogPipeline)
                        Acculog.log("[PlatformSpecificGrab] Filtering and processing chunks");

                    timerStart("Filtering & Send");
                    try {
                        if (doFiltering) {
                            doFiltering(spec, proc, screen_size);
                        }
                    } finally {
                        timerStop("Filtering & Send");
                    }
                }

                timerStart("endProcessingPixels");
                try {
                    proc.endProcessingPixels(spec);
                } finally {
                    timerStop("endProcessingPixels");
                }
            } finally {
                timerStop("ScreenChunkGrabber.processChanges");
            }
        }
    }

    /**
     * The timer is named per grabber class, and the result is that grabber's updateGrabArea
     * success flag.
     */
    private boolean doGrabWith(ScreenUtil grabber, ServerGrabSpec spec) {
        String grabTimerName = "Screen Grab via " + grabber.getClass().getSimpleName();
        timerStart(grabTimerName);

        try {
            return grabber.updateGrabArea(spec.x, spec.y, spec.w, spec.h);
        } finally {
            timerStop(grabTimerName);
        }
    }

    /**
     * Each dirty rectangle is split into chunks that go to the processor, and then the workers are
     * awaited. Only filter types 51, 52 and 53 are chunked; any other value logs once per
     * rectangle and processes nothing, but the wait and endFilteringPixels still run. endFiltering
     * runs even on failure, but not when beginFilteringPixels itself throws.
     */
    private void doFiltering(ServerGrabSpec spec, ScreenChunkProcessor proc, Dimension screen_size) throws IOException {
        LINE = 1 - LINE;
        int fil = spec.fil;
        int chunkSize = spec.getChunkSize();
        proc.beginFilteringPixels(spec, screen_size);
        try {
            Rectangle [] dirtyRects;

            timerStart("Get Dirty Rects");
            try {
                dirtyRects = getDirtyRectangles(spec, proc, screen_size);
            } finally {
                timerStop("Get Dirty Rects");
            }

            counterStart("Screen Filtering Chunks Total");
            counterStart("Screen Filtering Chunks Changed");

            for (Rectangle dirtyRect: dirtyRects){
                if (fil == 51 || fil == 52 || fil == 53) {
                    ChunkIterator it = new ChunkIterator(dirtyRect, chunkSize, screen_size, spec);
                    for (ChunkIterator.ChunkRectangle chunk = it.nextRectangle(); chunk != null; chunk = it.nextRectangle()) {

                        // the chunk is made relative to the grab area; the processor also gets the absolute position
                        chunk.x -= spec.x;
                        chunk.y -= spec.y;

                        // This adds back the offset subtracted above, giving the chunk's screen
                        // position again. For example, with spec.x 100 and a chunk at 164, chunk.x
                        // becomes 64 and absoluteX is 164.
                        int absoluteX = spec.x + chunk.x;
                        int absoluteY = spec.y + chunk.y;

                        proc.processPixels(currentScreenUtil, spec, absoluteX, absoluteY, screen_size, chunk);
                    }
                } else {
                    System.out.println("Unrecognised requested filtering type " + fil);
                }
            }


            proc.waitForAllWorkers();
            counterFinish("Screen Filtering Chunks Total");
            counterFinish("Screen Filtering Chunks Changed");
            proc.endFilteringPixels();
        }  finally {
            endFiltering();
        }

    }

    /**
     * By default the whole grab area is one dirty rectangle, so every chunk in it is processed;
     * subclasses can return a smaller set.
     */
    protected Rectangle[] getDirtyRectangles(ServerGrabSpec spec, ScreenChunkProcessor proc,
                                             Dimension screen_size) {
        return new Rectangle[] {spec.getGrabArea()};
    }

    /**
     * Hook run after every filtering pass, including one that threw.
     */
    protected void endFiltering() {

    }

    @Override
    public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h) {
        return currentScreenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
    }

    @Override
    public NonNativeLogicalArray fetchArray(int grab_x, int grab_y, int grab_w, int grab_h, MutableIntegerArray chunk) {
        return currentScreenUtil.fetchArray(grab_x, grab_y, grab_w, grab_h, chunk);
    }

    @Override
    public Dimension getPhysicalScreenSize() {
        // The primary util's size is used first. A null result falls back to the OS screen size,
        // and a negative width or height there gives 0 x 0.
        Dimension screen_size = primaryScreenUtil.getPhysicalScreenSize();

        if (screen_size == null) {
            // native dimension grab

            screen_size = ScreenDimension.getPhysicalScreenSize();

            if ((screen_size.width < 0) || (screen_size.height < 0)) {
                System.out.println("[PlatformSpecificGrab] WARNING: Operating system is reporting a screen size of " + screen_size.width + " x " + screen_size.height);
                return new Dimension(0,0);
            }

            return screen_size;
        }

        return screen_size;
    }

    /**
     * Registering the same owner twice has no effect; startCapture runs only when a new owner is
     * added. Its stack check passes because this method is on the call stack.
     */
    public void startResponsibleCapture(Object responsible) {
        synchronized (allCaptureUsers) {
            if (!allCaptureUsers.contains(responsible)) {
                allCaptureUsers.add(responsible);

                startCapture();
            }
        }
    }

    public void stopResponsibleCapture(Object responsible) {
        synchronized (allCaptureUsers) {
            // Capture is stopped only if this caller had registered and no other caller remains.
            if (allCaptureUsers.remove(responsible) && allCaptureUsers.isEmpty()) {
                stopCapture();
            }
        }
    }

    @Override
    public void startCapture() {
        // Direct calls throw unless a method named with "ResponsibleCapture" is on the current
        // thread's stack.
        throwIfNonResponsibleCall();

        startCaptureOnScreenUtil(primaryScreenUtil);
        // Before the first grab currentScreenUtil may be null, and then only the primary util is
        // started.
        startCaptureOnScreenUtil(currentScreenUtil);
    }

    @Override
    public void stopCapture() {
        throwIfNonResponsibleCall();

        stopCaptureOnScreenUtil(primaryScreenUtil);
        stopCaptureOnScreenUtil(currentScreenUtil);
    }

    private void throwIfNonResponsibleCall() {
        // Scans the whole stack on each call and matches any method name that contains the text.
        if (!Arrays.stream(Thread.currentThread().getStackTrace())
            .anyMatch(ste -> ste.getMethodName().contains("ResponsibleCapture"))) {
            throw new RuntimeException("Cannot manage captures without using responsible capture methods");
        }
    }

    protected abstract ScreenUtil getCurrentScreenUtil();

    /**
     * A placeholder is installed first. The VNCScreenUtil is then built outside the lock, so a
     * grab in progress is not held up while it is created. A null connection leaves the
     * placeholder in place.
     */
    public void enableCaptureViaVNC(VNC vncConnection) {
        ScreenUtil failing = new FailingScreenUtil();

        synchronized (VNC_LOCK) {
            primaryScreenUtil = failing;
        }

        ScreenUtil temp = failing;
        if (vncConnection != null) {
            temp = new VNCScreenUtil(vncConnection);
        }

        synchronized (VNC_LOCK) {
            primaryScreenUtil = temp;
        }
    }

    /**
     * Capture already started on the previous primary util is not stopped here.
     */
    public void disableCaptureViaVNC() {
        synchronized (VNC_LOCK) {
            primaryScreenUtil = new FailingScreenUtil();
        }
    }

    public void alignToChunkBoundary() {
        alignToChunkBoundary = true;
    }

    /**
     * Selects the area, then fetches it from offset 0,0 and copies it into the image one row at a
     * time. With a width of 800, row 2 starts at index 1600 in both arrays. A row that fails to
     * copy is printed and left zero, which is black.
     */
    public BufferedImage createScreenCapture(Rectangle screenBounds) {
        updateGrabArea(screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height);

        MutableIntegerArray array = new MutableIntegerArray();
        NonNativeLogicalArray fetchArray = fetchArray(0, 0, screenBounds.width, screenBounds.height, array);

        BufferedImage result = new BufferedImage(screenBounds.width, screenBounds.height, BufferedImage.TYPE_INT_RGB);
        final int[] imageData = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        final int[] capturedData = fetchArray.source;

        for (int i = 0; i < screenBounds.height; i++) {
            int pos = i * screenBounds.width;

            try {
                System.arraycopy(capturedData, pos, imageData, pos, screenBounds.width);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return result;
    }
}
