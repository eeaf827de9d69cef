package utils.centraldebugging;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;

public class CdbgLauncher implements AWTEventListener, Runnable {
    public static boolean LAUNCHED = false;
    public static boolean LAUNCHED_CONSOLE = false;
    private static final Object LOCK = new Object();
    public static CdbgLauncher INSTANCE;
    private static AbstractCentralDebugging centralDebuggingInstance;

    public static void loadListener(AbstractCentralDebugging aCentralDebuggingInstance) {
        synchronized (LOCK) {
            centralDebuggingInstance = aCentralDebuggingInstance;
            // INSTANCE is assigned before registration is tried, so a failed registration, such as
            // in a headless environment, is never retried by later calls.
            if (INSTANCE == null) {
                INSTANCE = new CdbgLauncher();
                try {
                    Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE, AWTEvent.KEY_EVENT_MASK);
                } catch (Throwable t) {
                    System.out.println("[CDBGLauncher] Unable to register global event listener. Headless?");
                    t.printStackTrace();
                }
            }
        }
    }

    private WeakReference<CdbgLauncherListener> launchedListener = null;

    @Override // java.awt.event.AWTEventListener
    public void eventDispatched(AWTEvent event) {
        // Only key events are requested at registration, so the event is cast to KeyEvent; unless
        // all three modifiers are held the event is ignored.
        boolean modifiersOK = ((KeyEvent) event).isAltDown() && ((KeyEvent) event).isControlDown() && ((KeyEvent) event).isShiftDown();
        if (!modifiersOK) {
            return;
        }
        KeyEvent e = (KeyEvent) event;
        String keyText = KeyEvent.getKeyText(e.getKeyCode());
        // Ctrl+Alt+Shift+I opens the debugging console
        if (e.getID() == KeyEvent.KEY_PRESSED && keyText.equals("I")) {
            // The notifier thread starts on every matching press, before the LAUNCHED check, so
            // listeners hear repeated presses too.
            new Thread(this).start();
            // LAUNCHED makes the UI open only on the first matching press.
            if (LAUNCHED) {
                return;
            }
            System.out.println("[CdbgLauncher] Launching Session Console");
            centralDebuggingInstance.launchDebuggingUI();
            LAUNCHED_CONSOLE = true;
            LAUNCHED = true;
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        CdbgLauncherListener cdbgLauncherListener = null;
        // The listener is held weakly; once it has been collected the reference is dropped so
        // later runs skip the lookup.
        if (this.launchedListener != null) {
            cdbgLauncherListener = this.launchedListener.get();
        }
        if (cdbgLauncherListener != null) {
            cdbgLauncherListener.consoleLaunched();
        } else {
            this.launchedListener = null;
        }
    }
}
