package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.controller.types.DuplicateConnectionRequest;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.interfaces.ServerUserInterfaceFetcher;
import com.syrorio.sdesktop.server.controller.requests.inputserver.AlterNumLockRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.InputBatchRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.InputServerRTTBundledMessage;
import com.syrorio.sdesktop.server.controller.requests.inputserver.KeyLockRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseDownRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseMoveRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseUpRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseWheelRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.SGCanUninstallMessage;
import com.syrorio.sdesktop.server.controller.requests.inputserver.SGInstallationInfoMessage;
import com.syrorio.sdesktop.server.controller.requests.inputserver.WiggleAllowedRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenGrabSpecRequest;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.util.DoubleClickSimulator;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sgateway.SGInstallationCheck;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.tests.Acculog;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.nativeutils.NativeKeyboardControl;
import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.mouse.MouseControl;
import com.syrorio.utils.nativeutils.mouse.NativeMouseControl;
import com.syrorio.utils.nativeutils.mouse.NativeMouseObservation;

import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import dortanix.jwutils.JWSystem;

import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.ostools.win32.OSWin;
import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadUtils;
import utils.switches.LocalSwitches;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.messages.AbstractTypedSerialisableMessage;
import utils.transaction.messages.TypedSerialisableMessage;
import utils.vnc.VNC;

/**
 * RDP - translates packets into input events on the local OS
 *
 */
public class InputServer<T> extends AbstractServer<T> implements HumanInputTracker {

    private final boolean rdpAllowed;
    private final ServerUserInterfaceFetcher gui;
    private Robot                               robot;
    /**
     * This lock is static, so presses, releases and wiggles are serialised across every
     * InputServer in the process.
     */
    private static final Object mouse_LOCK        = new Object();//so only one mousedown happens at a time
    private AbstractScreenServer<T> screenserver;
    
    private Point   last_pos    = new Point(0, 0);
    private final String connected_host;
    private final int connected_port;

    private long mostRecentInput = 0;
    private long mostRecentKeyRequestReceived = 0;
    private boolean isNumLockOriginallyEnabled = false;

    //when set, input is forwarded to this VNC connection
    private VNC currentVNCConnection;
    private int vncButtonMask = 0;/// bitmask of currently clicked buttons

    public InputServer(SDesktopServerInstance<T> instance, ServerUserInterfaceFetcher gui, SDesktopServerController controller, AbstractTransactionReader<T> reader, AbstractTransactionWriter<T> writer, String host, int port, boolean rdpAllowed) {
        super("InputServer", reader, writer, controller,instance);
        // Maximum priority helps input events get processed promptly relative to other threads.
        setPriority(Thread.MAX_PRIORITY);
        this.rdpAllowed = rdpAllowed;
        this.gui = gui;
        connected_host = host;
        connected_port = port;
        // This InputServer registers itself with MouseWiggleThread as the current instance.
        MouseWiggleThread.setInputServer(this);   
        start();
    }

    public void setScreenServer(AbstractScreenServer<T> screenserver) {
        this.screenserver = screenserver;
        if (screenserver!=null&&rdpAllowed){
            screenserver.setHumanInputTracker(this);
        }
    }

    /**
     * With VNC forwarding active, every coordinate is accepted. Otherwise the screen server
     * decides, and with no screen server every coordinate is accepted.
     */
    private boolean coordValid(Point pnt) {
        if (currentVNCConnection != null) {
            return true;
        }
        
        if (screenserver!=null) {
            return screenserver.isCoordValid(pnt);
        } else {
            return true;
        }
    }
    /**
     * Coordinates are passed through unchanged when forwarding to VNC or when there is no screen
     * server to translate them.
     */
    private Point translateXYToRelative(int x, int y){
        if (currentVNCConnection == null && screenserver!=null){
            return screenserver.translateReverseXY(x,y);
        }

        return new Point(x,y);
    }
    

    public void sendFTPResponse(T m) {
        try {
            mout.write(m);
        } catch (Exception e) {
        }
    }

    private void setNumLockOn(boolean on) {
        try {
            /*
                If MouseMover is available, store the original numlock state
                 in it before setting numlock via that route.
            */
            if (MouseMover.getPossiblyRestrictedMouseMover()!=null){
                MouseMover.getPossiblyRestrictedMouseMover().setCleanupState("numlock",
                        Boolean.toString(isNumLockOriginallyEnabled));
            }
        } catch (Throwable t){
            System.out.println("[InputServer] Unable to tell MouseMover to store numlock state ("+t.getMessage()+")");
        }
        NativeKeyboardControl keyboardControl = NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE);
        try {
            if (MouseMover.getPossiblyRestrictedMouseMover()!=null){
                // Numlock is only ever switched on if it was on originally. A request to turn it
                // on while it was originally off turns it off.
                if (on&&isNumLockOriginallyEnabled){
                    MouseMover.getPossiblyRestrictedMouseMover().setNumLockOn();
                } else {
                    MouseMover.getPossiblyRestrictedMouseMover().setNumLockOff();
                }
            } else if (keyboardControl != null) {
                keyboardControl.setNumLock(on&&isNumLockOriginallyEnabled);
            }
        } catch (Throwable t) {
            System.out.println("[InputServer] Unable to set numlock ("+t.getMessage()+")");
            // If MouseMover fails, native keyboard control is tried with the same target state.
            try {
                if (keyboardControl != null) {
                    keyboardControl.setNumLock(on&&isNumLockOriginallyEnabled);
                }
            } catch (Throwable tt) {
                System.out.println("[InputServer] Could not invoke native utils to set num lock state.");
            }
        }

    }


    @Override
    public void runServer() throws Exception {
        boolean isHeadless = false;
        if (gui!=null){
            ServerUserInterface ui = gui.getGUI();
            if (ui!=null){            isHeadless = ui.isHeadless();
            }
        }
        // Full input handling needs remote desktop allowed and a UI that is not headless. A
        // missing gui or UI counts as not headless.
        if (rdpAllowed&&!isHeadless) {
            System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing InputServer");
            try{
                if (OS.isLinux() && !NativeKeyboardControl.isAvailable()) {
                    System.out.println("[InputServer] WARNING. Unable to parse linux keyboard mapping. Sending text as characters will not work correctly.");
                }
            } catch (Throwable t){
                System.out.println("[InputServer] [ERROR] Unable to initialise Linux Keyboard Handler");
                t.printStackTrace();
            }
            try {
                // The original numlock state is captured before any input is handled. It is
                // restored in cleanup and used by setNumLockOn. On failure it stays false.
                isNumLockOriginallyEnabled = NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE).getNumLockState();

                System.out.println("[InputServer] NumLock state is " + isNumLockOriginallyEnabled);
            } catch (Throwable t) {
                if  (t instanceof UnsupportedOperationException){
                    System.out.println("[InputServer] Unable to determine if num lock is on [NativeUtils not loaded?, non-native operation is unsupported]");
                } else if  (t instanceof HeadlessException){
                    System.out.println("[InputServer] Unable to determine if num lock is on [Headless=true]");
                } else{
                    System.out.println("[InputServer] Unable to determine if num lock is on.");
                    t.printStackTrace();
                }
            }

            try {
                // If Robot cannot be created, robot stays null and wheel requests are silently
                // ignored.
                robot = new Robot();
            } catch (Throwable e) {
            }


            try {
                SGInstallationInfoMessage message = new SGInstallationInfoMessage(109226, getServerURL());
                try{
                    Proxy dortaNixProxy = JWSystem.getDortaNixProxy();
                    if (dortaNixProxy !=null) {
                        // This cast assumes that the proxy address is an InetSocketAddress.
                        InetSocketAddress isa = (InetSocketAddress) dortaNixProxy.address();
                        message.setProxyDetails(isa.getAddress().getHostAddress(), isa.getPort(), JWSystem.getDortaNixProxyCredentials());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                mout.write(message);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                mout.write(new SGCanUninstallMessage(104857, SGInstallationCheck.isSGServiceInstalledOnThisMachine()));
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // The message loop starts only after the installation messages have been written, so
            // they reach the client ahead of any replies.
            super.runServer();
        } else {
            System.out.println("[SDesktopServerInstance] Remote desktop allowed, initing limited InputServer");
            // In limited mode one message of type 113595 is sent, and then the exception stops
            // this server.
            mout.write( new TypedSerialisableMessage(113595));
            throw new ServerDisabledException();
        }
    }

    @Override
    protected void cleanup() {
        // Settings are restored first, then the numlock state. The keyboard and parent cleanup run
        // next, and any MouseMovers are killed last. Each step that can fail is guarded, so later
        // steps still run.
        instance.restoreSettingsAndCleanUp();

        try{
            Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_NUM_LOCK, isNumLockOriginallyEnabled);
        }catch (Throwable e){}

        NativeKeyboardControl keyboardControl = NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE);
        if (keyboardControl != null) {
            keyboardControl.cleanup();
        }
        try {
            super.cleanup();
        } catch (Throwable e) {
        }
        try{
            MouseMover.killAllMouseMoversWith5SecondPossibleWait();
        } catch (Exception e) {
        }
        // On a simple gateway, cleanup ends with the process exiting after a delay of 1000ms.
        if (RemoteClientManagement.isSimpleGateway()){
            ThreadUtils.printMessageThenExit(1000);
        }
    }
    
    public String getServerURL() {
        if (instance.isUDPConnection()){
            return "udp://"+connected_host+":"+connected_port+"/";
        } else
            return "http://"+connected_host+":"+connected_port+"/";
    }


    public void setAlterNumLock(boolean turningOn) {

        alterNumLock = turningOn;
        alterNumLock();
    }
    //duplicates the backwards connection on its own thread
    class DupConnection extends Thread {

        private final DuplicateConnectionRequest joinRequest;

        DupConnection(DuplicateConnectionRequest joinRequest) {
            this.joinRequest = joinRequest;
        }

        @Override
        public void run() {
            try {
                controller.duplicateBackwardsConnection(joinRequest);
                // The UI is marked connected only if duplication succeeds. Any exception skips
                // this step and is printed.
                gui.getGUI().setConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean alterNumLock = false;

    @Override
    protected void handleMessage(AbstractTypedSerialisableMessage request) {
        AbstractTypedSerialisableMessage response = handleMessageWithResponse(request);
        if (response != null) {
            try {
                mout.write(response);
            } catch (IOException e) {
                System.out.println("[InputServer] Error while handling request (" + request.getType() + ")");
                e.printStackTrace();
            }
        }
    }

    protected AbstractTypedSerialisableMessage handleMessageWithResponse(AbstractTypedSerialisableMessage request) {
        int type = request.getType();

        if (currentVNCConnection != null) {
            //map input types to their VNC equivalents
            switch (type) {
                // While input is forwarded to VNC, the local input types are remapped to their VNC
                // counterparts so that the VNC branches below handle them instead of the local OS
                // branches. Types not listed here keep their own handling.
                case 65536: type = 131104;break;
                case 131073:type = 131089;break;
                case 131074: type = 131090;break;
                case 131075: type = 131091;break;
                case 131077: type = 131093;break;
                case 131078: type = 131094;break;
            }
        }
        //handle RTT echo bundled with input messages
        if (request instanceof InputServerRTTBundledMessage) {
            InputServerRTTBundledMessage rttBundledMessage = (InputServerRTTBundledMessage) request;
            if (rttBundledMessage.rtt!=null && instance!=null && instance.getAsyncServer()!=null){
                if (LocalSwitches.DEV_acculogRttLag) Acculog.log("InputServer received RTT message "+ rttBundledMessage.rtt);
                instance.getAsyncServer().handleRttEchoAsync(rttBundledMessage.rtt);
            }
        }

        // A batch is unpacked before the permission check below. Each inner message goes back
        // through handleMessage, so each one passes its own permission check and writes its own
        // reply. A failure in one inner message is logged and the rest of the batch still runs.
        if (type == 65554){
            InputBatchRequest batchRequest = (InputBatchRequest) request;
            for (AbstractTypedSerialisableMessage message:batchRequest.requests){
                try{
                    handleMessage(message);
                } catch (Throwable t){
                    System.out.println("[InputServer] [WARNING] Processing input transaction failed: "+t);
                    t.printStackTrace();
                }
            }
            return new TypedSerialisableMessage(131071);
        }

        // Every non-batch message is refused with type 126702 while remote control is not
        // permitted.
        if (controller.isRemoteControlPermitted() == false){
            return new TypedSerialisableMessage(126702);
        }

        try{
            if (CentralDebugging.SHOW_ALL_INPUT_MESSAGES) System.out.println(lastMessage);
            // Screen grab specs are only honoured when remote desktop is allowed. Otherwise they
            // fall through to the unrecognised branch.
            if (rdpAllowed && type == 196609) {
                ScreenGrabSpecRequest req = (ScreenGrabSpecRequest) request;
                if (screenserver!=null){
                    screenserver.setOverridingGrabMessage(req);
                }
                return new TypedSerialisableMessage(131071);

            } else if (type == 65570) {
                AlterNumLockRequest req = (AlterNumLockRequest) request;
                alterNumLock = req.on;
                alterNumLock();

                return new TypedSerialisableMessage(131071);

            } else if (type == 65544) {
                WiggleAllowedRequest req = (WiggleAllowedRequest) request;
                MouseWiggleThread.setPermitted(req.on);
                // The permission change can enable or disable a pending numlock change, so this is
                // re-evaluated here.
                alterNumLock();

                return new TypedSerialisableMessage(131071);


            } else if (type == 65545) {

                DuplicateConnectionRequest req = (DuplicateConnectionRequest) request;
                if (req.isJoinRequest()){
                    System.out.println("[InputServer] Received JOIN request from " + req.requestor);
                } else {
                    System.out.println("[InputServer] Received DUPLICATE request");
                }
                new DupConnection(req).start();
                return new TypedSerialisableMessage(131071);
                
            } else if (type == 131104) {
                KeyRequest req = (KeyRequest) request;
                if (CentralDebugging.VNC_DEBUG_INPUT) System.out.println("[InputServer][VNC] VNC_KEY received " + lastMessage);
                mostRecentInput = System.currentTimeMillis();
                try {
                    currentVNCConnection.sendKey(req.isKeyDown(), req.javaKeycode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MouseWiggleThread.wiggleNotRequired();
                return new TypedSerialisableMessage(131071);
            } else if (type == 65536) {
                KeyRequest req = (KeyRequest) request;
                mostRecentInput = System.currentTimeMillis();

                if (rdpAllowed) {
                    if (screenserver!=null){
                        screenserver.receivedInput();
                    }
                    // Only key requests with a valid character in mapped mode are rate limited.
                    // Other keys are passed through immediately.
                    if (req.charIsValid() && req.preferMappedMode){
                        //space mapped mode key requests at least 20ms apart
                        if (mostRecentKeyRequestReceived!=0){
                            // Mapped-mode key requests are spaced at least 20ms apart. For
                            // example, if the last one arrived at 1000ms and this one at 1008ms,
                            // the thread sleeps for 12ms. If 20ms or more have passed, there is no
                            // sleep.
                            int sleepDiff = (int)(20-(TimingClock.currentTimeMillis()-mostRecentKeyRequestReceived));
                            if (sleepDiff > 0){
                                ThreadUtils.safeSleep(sleepDiff);
                            }
                        }
                        // The timestamp is taken after any sleep, so the next gap is measured from
                        // when this request is actually processed.
                        mostRecentKeyRequestReceived = TimingClock.currentTimeMillis();
                    }
                    NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE).handleKeyRequest(req);
                }

                MouseWiggleThread.wiggleNotRequired();
                return new TypedSerialisableMessage(131071);
            } else if (type == 65540) {
                System.out.println("[InputServer] Ctrl+Alt+Del requested.");
                doCAD();
                return new TypedSerialisableMessage(131071);

            } else if (type == 65539) {
                KeyLockRequest req = (KeyLockRequest) request;
                System.out.println("[InputServer] Setting locking key state (" + req.keycode + " -> " + req.on + ")");

                try {
                    if (req.keycode == KeyEvent.VK_CAPS_LOCK) {
                        NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE).setCapsLock(req.on);
                    } else {
                        NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE).setScrollLock(req.on);
                    }
                } catch (Throwable t){
                    t.printStackTrace();
                }

                return new TypedSerialisableMessage(131071);
            } else if (type == 131089){
                MouseMoveRequest req = (MouseMoveRequest) request;
                if (CentralDebugging.VNC_DEBUG_INPUT) System.out.println("[InputServer][VNC] VNC_MOUSE_MOVE received " + lastMessage);
                Point pnt = req.point;

                // On the VNC path, wiggling is suppressed whenever the point changes, even when
                // the point is not valid.
                if (last_pos != null && (pnt.x != last_pos.x || pnt.y != last_pos.y)) {
                    MouseWiggleThread.wiggleNotRequired();
                }

                if (coordValid(pnt)) {
                    // last_pos is updated only for valid points, so it always holds the last
                    // accepted position.
                    last_pos = pnt;

                    try {
                        currentVNCConnection.setMousePointerState(pnt.x, pnt.y, (byte)vncButtonMask);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return new TypedSerialisableMessage(196607);
                
            } else if (type == 131073) {
                MouseMoveRequest req = (MouseMoveRequest) request;
                CentralDebugging.logMouseMessage("[InputServer] MOUSE_MOVE received " + lastMessage);
                Point pnt = req.point;
                CentralDebugging.logMouseMessage("\t[InputServer] Extracted " + pnt +
                     "\n\t[InputServer] last_pos " + last_pos);

                if (coordValid(pnt)) {

                    if (last_pos != null && (pnt.x != last_pos.x || pnt.y != last_pos.y)) {
                        CentralDebugging.logMouseMessage("\t[InputServer] Coordinate valid - wiggle not required");
                        MouseWiggleThread.wiggleNotRequired();
                    }

                    last_pos = pnt;
                    if (screenserver!=null){
                        screenserver.setLastMousePosition(last_pos);
                    }
                    setPointer(pnt.x, pnt.y, false);
                } else{
                    CentralDebugging.logMouseMessage("[InputServer] Mouse move ignored - coordinate "+pnt+" is not valid");
                }

                return new TypedSerialisableMessage(196607);

            } else if (type == 131091) {
                if (CentralDebugging.VNC_DEBUG_INPUT) System.out.println("[InputServer][VNC] VNC_MOUSE_UP received " + lastMessage);
                mostRecentInput = System.currentTimeMillis();

                MouseUpRequest req = (MouseUpRequest) request;
                // A release without a point falls back to the last accepted position.
                if (req.point == null) {
                    req.point = last_pos;
                }
                MouseWiggleThread.wiggleNotRequired();

                if (coordValid(req.point)) {
                    synchronized (mouse_LOCK) {
                        updateVNCButtonMask(false, req.button, req.nativebutton);
                        try {
                            currentVNCConnection.setMousePointerState(req.point.x, req.point.y, (byte)vncButtonMask);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return new TypedSerialisableMessage(196607);
            } else if (type == 131075) {
                mostRecentInput = System.currentTimeMillis();

                MouseUpRequest req = (MouseUpRequest) request;
                if (req.point == null) {
                    req.point = last_pos;
                }
                MouseWiggleThread.wiggleNotRequired();

                if (coordValid(req.point)) {
                    synchronized (mouse_LOCK) {
                        mouseUp(req.point.x, req.point.y,req.button,req.nativebutton);
                    }
                }
                // Dragging ends on every local release, even when the coordinate was invalid and
                // no release was issued.
                if (screenserver!=null){
                    screenserver.setMouseDragging(false);
                }

                return new TypedSerialisableMessage(196607);
            } else if (type == 131090 || type == 131093) {
                if (CentralDebugging.VNC_DEBUG_INPUT) System.out.println("[InputServer][VNC] VNC_MOUSE_DOWN | DOUBLE_DOWN received " + lastMessage);
                mostRecentInput = System.currentTimeMillis();

                MouseDownRequest req = (MouseDownRequest) request;
                // A press without a point falls back to the last accepted position.
                if (req.point == null) {
                    req.point = last_pos;
                }

                MouseWiggleThread.wiggleNotRequired();

                if (coordValid(req.point)) {

                    synchronized (mouse_LOCK) {
                        updateVNCButtonMask(true, req.button, req.nativebutton);

                        try {
                            currentVNCConnection.setMousePointerState(req.point.x, req.point.y, (byte)vncButtonMask);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return new TypedSerialisableMessage(196607);
            } else if (type == 131074 || type == 131077) {

                mostRecentInput = System.currentTimeMillis();

                MouseDownRequest req = (MouseDownRequest) request;
                if (req.point == null) {
                    req.point = last_pos;
                }

                MouseWiggleThread.wiggleNotRequired();

                if (coordValid(req.point)) {
                    synchronized (mouse_LOCK) {
                        mouseDown(req.point.x, req.point.y, req.button, req.nativebutton, type == 131077);
                    }
                }

                //double downs don't start a drag
                if (type != 131077) {
                    if (screenserver!=null){
                        screenserver.setMouseDragging(true);
                    }
                }
                return new TypedSerialisableMessage(196607);
            } else if (type == 131076) {
                MouseWheelRequest req = (MouseWheelRequest) request;
                int wheelAmt = req.amount;

                MouseWiggleThread.wiggleNotRequired();

                if (robot != null) {
                    robot.mouseWheel(wheelAmt);
                }
                return new TypedSerialisableMessage(196607);
            } else {
                log("[WARNING] Unrecognised input server message "+request.getClass().getSimpleName()+" (type:"+type+"/"+Integer.toHexString(type)+") ("+lastMessage+")");
                return new TypedSerialisableMessage(-286392320);
            }
        } catch (IllegalArgumentException e) {
            System.out.println("Ignored IllegalArgumentException on message "+lastMessage);
            e.printStackTrace();
            if (type == 65536) {
                return new TypedSerialisableMessage(131071);
            }
            return new TypedSerialisableMessage(196607);
        }
    }


    /**
     * The numlock change happens only when both the alter flag is set and wiggling is permitted.
     * Requests that change either of these call this again, so the numlock state follows whichever
     * condition changes last.
     */
    public void alterNumLock() {
        //only alter the numlock if the alter flag has been set and the
        //wiggle is allowed
        if (alterNumLock && MouseWiggleThread.isPermitted() ) {
            setNumLockOn(false);
        }
    }

    private final int WIGGLE_EXTENT = 7;

    /**
     * The pointer is nudged WIGGLE_EXTENT pixels right, then left, then restored. For example,
     * from x=500 it goes to 507, sleeps 100ms, goes to 493, and after another 100ms returns to
     * 500. Each intermediate step is applied only if its coordinate is valid.
     */
    void wiggleMouse() {
        Point pnt = NativeMouseObservation.getInstance().getPointer();
        if (pnt != null) {
            // The observed local position is converted into the same coordinate space that
            // setPointer and coordValid expect.
            if (screenserver != null) {
                screenserver.translateLocalToTech(pnt);
            }
            // Holding mouse_LOCK keeps the first two moves from interleaving with a press or
            // release. The final restore runs later on another thread, after the lock has been
            // released.
            synchronized (mouse_LOCK) {
                System.out.println("[InputServer] Jitter around " + pnt.x + "," + pnt.y);

                pnt.x += WIGGLE_EXTENT;
                if (coordValid(pnt)) {
                    setPointer(pnt.x, pnt.y, false);
                }

                pnt.x -= WIGGLE_EXTENT;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                pnt.x -= WIGGLE_EXTENT;
                if (coordValid(pnt)) {
                    setPointer(pnt.x, pnt.y, false);
                }
                pnt.x += WIGGLE_EXTENT;
                ThreadUtils.delayCurrentThreadAndThenRun(100,()->setPointer(pnt.x, pnt.y, false));
            }
        }

    }

    private boolean locked = false;

    private void lockInput() {
        locked = true;
    }

    private void unlockInput() {
        locked = false;
    }

    /**
     * Both the extended (_DOWN_MASK) and legacy modifier masks are checked, because callers may
     * send either form.
     */
    private static boolean altDownInMouseDownModifiers(int modifiers){
        return (modifiers & java.awt.event.MouseEvent.ALT_DOWN_MASK) == java.awt.event.MouseEvent.ALT_DOWN_MASK ||
               (modifiers & java.awt.event.MouseEvent.ALT_MASK) == java.awt.event.MouseEvent.ALT_MASK;
    }
    private boolean ctrlDownInMouseDownModifiers(int modifiers){
        return (modifiers & java.awt.event.MouseEvent.CTRL_DOWN_MASK) == java.awt.event.MouseEvent.CTRL_DOWN_MASK ||
               (modifiers & java.awt.event.MouseEvent.CTRL_MASK) == java.awt.event.MouseEvent.CTRL_MASK;
    }

    //strips alt and ctrl modifiers from the button mask
    private int reworkButtons(int buttons){
        CentralDebugging.logMouseMessage("(before) Buttons = "+buttons+" = "+Integer.toBinaryString(buttons)
        +"\n(before) ALT="+altDownInMouseDownModifiers(buttons)+" CTRL="+ctrlDownInMouseDownModifiers(buttons));
        buttons &= ~MouseEvent.ALT_DOWN_MASK;
        buttons &= ~MouseEvent.CTRL_DOWN_MASK;
        buttons &= ~MouseEvent.ALT_MASK;
        buttons &= ~MouseEvent.CTRL_MASK;
        CentralDebugging.logMouseMessage("(after) Buttons = "+buttons+" = "+Integer.toBinaryString(buttons)
        +"\n(after) ALT="+altDownInMouseDownModifiers(buttons)+" CTRL="+ctrlDownInMouseDownModifiers(buttons));

        return buttons;
    }

    private final DoubleClickSimulator dclick = new DoubleClickSimulator();

    private boolean haveSetDoubleClickTime = false;


    private void mouseDown(int x, int y, int buttons, int nativebuttons, boolean isDoubleClick) {
        if (!rdpAllowed){
            return;
        }
        CentralDebugging.logMouseMessage("[InputServer] issuing mouse down " + NativeMouseControl.isAvailable()+","+buttons+","+nativebuttons+","+isDoubleClick);

        buttons = reworkButtons(buttons);

        CentralDebugging.logMouseMessage("[InputServer] mouseDown - reworked buttons to "+buttons);

        // While locked, setPointer calls that do not pass ignoreLock are dropped. This keeps plain
        // moves from shifting the pointer during a press.
        lockInput();

        // Both calls pass ignoreLock, so the press position is still applied while the input is
        // locked.
        setPointer(x, y, true);
        setPointer(x, y, true);

        if (MouseMover.getStaticMouseMover() != null && OS.isWindows()) {
            CentralDebugging.logMouseMessage("[InputServer] mouseDown (mmove)");
            // The double-click time is passed to MouseMover only once per InputServer. Later
            // presses and releases reuse it.
            if (!haveSetDoubleClickTime){
                haveSetDoubleClickTime = true;
                MouseMover.getStaticMouseMover().setDoubleClickTime(com.syrorio.shelp.util.GetDoubleClickTime.getDoubleClickTimeMillis());
            }
            MouseMover.getStaticMouseMover().mouseDownSimulate(buttons, nativebuttons, isDoubleClick);
        } else {
            dclick.mouseDown(com.syrorio.shelp.util.GetDoubleClickTime.getDoubleClickTimeMillis(),buttons, nativebuttons, isDoubleClick);
        }

        unlockInput();
    }
    
    private void mouseUp(int x, int y, int buttons, int nativebuttons) {
        if (!rdpAllowed){
            return;
        }
        CentralDebugging.logMouseMessage("[InputServer] issuing mouse up " + NativeMouseControl.isAvailable()+","+buttons+","+nativebuttons);

        buttons = reworkButtons(buttons);

        CentralDebugging.logMouseMessage("[InputServer] mouseUp - reworked buttons to "+buttons);

        lockInput();

        // Both calls pass ignoreLock, so the release position is applied even though input is
        // locked.
        setPointer(x, y, true);
        setPointer(x, y, true);
        if (MouseMover.getStaticMouseMover() != null && OS.isWindows()) {
            CentralDebugging.logMouseMessage("[InputServer] mouseUp (mmove)");
            if (!haveSetDoubleClickTime){
                haveSetDoubleClickTime = true;
                MouseMover.getStaticMouseMover().setDoubleClickTime(com.syrorio.shelp.util.GetDoubleClickTime.getDoubleClickTimeMillis());
            }

            MouseMover.getStaticMouseMover().mouseUpSimulate(buttons, nativebuttons);
        } else {
            dclick.mouseUp(buttons, nativebuttons);
        }

        unlockInput();
    }

    private void setPointer(int absoluteX, int absoluteY, boolean ignoreLock) {
        CentralDebugging.logMouseMessage("\tsetPointer("+absoluteX+","+absoluteY+") < absolute (always positive)");
        if (LocalSwitches.DEV_acculogPipeline) Acculog.log("[InputServer] SetPointer called");

        // With no screen server, the move is dropped before any translation or lock check.
        if (screenserver==null){
            CentralDebugging.logMouseMessage("\tscreenserver is null!");
            return;
        } else {
            CentralDebugging.logMouseMessage("\tscreenserver received input");
            screenserver.receivedInput();
        }

        CentralDebugging.logMouseMessage("\trdpAllowed is "+rdpAllowed);
        if (!rdpAllowed) {
            return;
        }


        Point originRelativeLocation = NativeMouseObservation.getInstance().getPointer();
        CentralDebugging.logMouseMessage("\tcurrentMouseLocation="+originRelativeLocation);

        // translate the requested absolute position into an offset position
        Point offsetPoint = translateXYToRelative(absoluteX,absoluteY);
        int offsetX = offsetPoint.x;
        int offsetY = offsetPoint.y;
        CentralDebugging.logMouseMessage("\trequested location="+offsetX+","+offsetY+" < offset (can be negative)");


        // If the pointer is already at the target position, nothing is sent, and the lock state is
        // not consulted.
        if (originRelativeLocation!=null
        && originRelativeLocation.x == offsetX && originRelativeLocation.y == offsetY ){
            CentralDebugging.logMouseMessage("\tNo new position detected");
            return;
        } else if (locked == false || ignoreLock) {
            if (CentralDebugging.SCREEN_DPI_TRANSLATION) System.out.println("Setting mouse location to "+offsetX+","+offsetY);
            if (OS.isWindows() && MouseMover.getStaticMouseMover() != null) {
                CentralDebugging.logMouseMessage("\tdelegating to mmove:"+offsetX+","+offsetY);
                MouseMover.getStaticMouseMover().setMouse(offsetX, offsetY);
            } else {
                // On a Retina Mac the offset is halved before it is passed to native control. For
                // example, 1200,800 becomes 600,400, and odd values round toward zero.
                if (OS.isMacOS() && OSMac.isOSXRetina()){
                    offsetX = offsetX/2;
                    offsetY = offsetY/2;
                    CentralDebugging.logMouseMessage("\tmacOS scaled:"+offsetX+","+offsetY);
                }
                CentralDebugging.logMouseMessage("\tdelegating to native mouse control:"+offsetX+","+offsetY);
                NativeMouseControl.getInstance().setMouseCoords(offsetX, offsetY);
            }
        } else{
            CentralDebugging.logMouseMessage("\tlocked:"+locked+" ignoreLock:"+ignoreLock);
        }
    }

    
    public Point getLastMousePositionReceived() {
        return last_pos;
    }

    /**
     * Before any key or click has been received, mostRecentInput is 0, so this returns the current
     * time in milliseconds. Mouse moves and wheel events do not update it.
     */
    public long getAgeOfLastInput() {
        return System.currentTimeMillis() - mostRecentInput;
    }
    
    public void doCAD() {
        CADRunner.attemptCAD((com.syrorio.utils.nativeutils.windows.NativeWinUtils) NativeUtils.getInstance());
    }

    static class CADRunner extends Thread {

        private final com.syrorio.utils.nativeutils.windows.NativeWinUtils nutils;

        private CADRunner(com.syrorio.utils.nativeutils.windows.NativeWinUtils nutils) {
            super("CADRunner");
            this.nutils = nutils;
        }

        @Override
        public void run() {
            System.out.println("[CADRunner] Running cad...");
            boolean mmoveCadOK = false;
            if (OS.isWindows()) {
                boolean isSG = RemoteClientManagement.isSimpleGateway();
                if (isSG){
                    // On a simple gateway, the policy that allows Ctrl+Alt+Del is forced before
                    // the attempt.
                    com.syrorio.shelp.util.CadPolicyAllower.tryForceAllowSAS();
                }

                // The MouseMover route is used when a MouseMover exists and the system is Vista or
                // later, Server 2003, or not a simple gateway. Otherwise, on Windows, native utils
                // are used.
                if ((OSWin.isWindowsVistaOrAbove()||OSWin.isWindows2003()||!isSG)
                &&MouseMover.getStaticMouseMover()!=null) {
                    System.out.println("[CADRunner] Issuing mmove CAD");
                    MouseMover.getStaticMouseMover().ctrlAltDel();
                    mmoveCadOK = true;
                }

                if (!mmoveCadOK){
                    System.out.println("[CADRunner] Issuing pre-Vista nutils CAD");
                    nutils.doCtrlAltDel();
                }
            }
        }
        static void attemptCAD(com.syrorio.utils.nativeutils.windows.NativeWinUtils nutils) {
            (new CADRunner(nutils)).start();
        }
    }

    /**
     * After this is called, message types are no longer remapped and coordinates are validated and
     * translated locally again.
     */
    public void disableVNCInputForwarding(){
        currentVNCConnection = null;
        if (CentralDebugging.VNC_DEBUG_INPUT)System.out.println("[InputServer][VNC] Disabled VNC input forwarding");
    }
    public void enableVNCInputForwarding(VNC currentVNCConnection){
        if (CentralDebugging.VNC_DEBUG_INPUT)System.out.println("[InputServer][VNC] Enabled VNC input forwarding: "+ currentVNCConnection);
        this.currentVNCConnection = currentVNCConnection;
    }


    /**
     * Updates mouse state for button mask that reflects currently pressed buttons
     */
    private void updateVNCButtonMask(boolean pressed, int button, int nativeButton)
    {
        int buttonIndex = 0;
        if (nativeButton == -1)
        {
            if (button != 0) {
                // With no native button, the AWT button masks are decoded into a button index.
                // BUTTON1_MASK (16) becomes 1, BUTTON3_MASK (4) becomes 3, and BUTTON2_MASK (8)
                // becomes 2. The order of these tests decides the result when several bits are
                // set.
                if ((button & 0b000010000) != 0) buttonIndex = 1; else
                if ((button & 0b00100) == 4) buttonIndex = 3; else
                if ((button & 0b01000) == 8) buttonIndex = 2; else
                {
                    // A value without any of those mask bits is used directly as the index.
                    buttonIndex = button; //left, middle, right
                }
            }
        } else {
            MouseControl.SHBUTTONS currNative = MouseControl.getButtonByOrdinal(nativeButton); //left, middle, right
            if (MouseControl.SHBUTTONS.LEFT == currNative) buttonIndex = 1;
            else if (MouseControl.SHBUTTONS.RIGHT == currNative) buttonIndex = 3;
            else if (MouseControl.SHBUTTONS.MIDDLE == currNative) buttonIndex = 2;
        }
        //bitmask itself has a one to one mapping to buttonIndexes in lowest bits
        if (buttonIndex == 0) return; //unsupported peripheral not sent

        // Button index 1 to 3 maps to bit 0 to 2. For example, right (3) gives 1 << 2 = 0b100.
        int buttonBitOn = 1 << (buttonIndex-1);
        if (pressed) {
            vncButtonMask |= buttonBitOn;
        } else {
            // A release always clears the button's bit, whatever its previous state.
            vncButtonMask &= ~buttonBitOn;
        }
    }
}
