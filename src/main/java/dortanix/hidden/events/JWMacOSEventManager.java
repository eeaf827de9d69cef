/*
 * Holds URLs arriving from macOS until a listener is set, then forwards them. openURL either
 * queues the URL in a list built with size 10 or hands it straight to the listener.
 * setOSXEventListener installs the listener and drains the queue, and getRequestedURL lets callers
 * poll one queued URL instead. Reads and writes of the queue and listener share the queue's lock,
 * so URLs are handed over in arrival order across threads.
 */
package dortanix.hidden.events;

import valriza.progtools.collections.FixedSizeLinkedList;

import dortanix.jwutils.JWOSXEventListener;

/**
 * Class to manage communications as they come in from the underlying operating system.<p>
 * 
 * This handles OS X URL passing <b>ONLY</b>.
 * 
 *
 */
public class JWMacOSEventManager implements JWOSXEventListener {
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    public static final JWMacOSEventManager INSTANCE = new JWMacOSEventManager();

    private final FixedSizeLinkedList<String> urlRequestList = new FixedSizeLinkedList<String>(10);

    private JWOSXEventListener urlHandler = null;

    private JWMacOSEventManager() { /* no op */
    }

    @Override
    public void openURL(String url) {
        if (url == null) {
            return;
        }

        System.out.println("[DortaNix] Received URL request: " + url + " to " + this);

        // Checking the listener under the same lock as setOSXEventListener means a URL is never
        // queued after the queue was drained.
        synchronized (urlRequestList) {
            if (urlHandler == null) {
                System.out.println("[DortaNix] No handler specified. Adding to list ["
                        + urlRequestList.size() + "]");
                urlRequestList.put(url);
            }
            else {
                System.out.println("[DortaNix] Notifying handler " + urlHandler);
                // The listener runs while the lock is held, so other URLs wait until it returns.
                urlHandler.openURL(url);
            }
        }
    }

    //Delivers any queued URLs to the new listener
    public void setOSXEventListener(JWOSXEventListener listener) {
        System.out.println("[DortaNix] Setting OSX Event Listener: " + listener);
        synchronized (urlRequestList) {
            urlHandler = listener;
            // Draining inside the lock keeps a URL arriving meanwhile from overtaking queued ones.
            while (!urlRequestList.isEmpty()) {
                urlHandler.openURL(urlRequestList.pop());
            }
        }
    }

    /**
     * Pops the oldest queued URL, or returns null when the queue is empty.
     */
    public String getRequestedURL() {
        synchronized (urlRequestList) {
            if (urlRequestList.size() > 0) {
                return urlRequestList.pop();
            }
            else {
                return null;
            }
        }
    }
}
