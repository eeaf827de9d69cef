/*
 * Keeps an opt-in registry of sockets with their age and notes. When enabled, track records a
 * socket with its remote address, creation time and stack trace, and replace moves that record
 * onto a wrapping socket. associate adds key-value notes and tracks the socket first if needed.
 * All map changes happen under LOCK, and TrackedSocket renders a record with its age in minutes
 * and its notes in sorted order.
 */
package utils.stream;

import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import valriza.progtools.StackTracer;

import utils.string.Padder;

public class SocketLeaks {

    /**
     * Checked before any work in track, replace and associate; switching it off stops new records
     * but keeps the existing ones.
     */
    static boolean ON = false;
    static final Object LOCK = new Object();

    static HashMap<Socket, TrackedSocket> map = new HashMap();
    /**
     * SimpleDateFormat is not thread-safe, so it is only used while LOCK is held.
     */
    final static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm:ss");
    static File dumpto;
    static SocketLeaksListener listener;

    public static void setSocketLeaksListener(SocketLeaksListener listener) {
        SocketLeaks.listener = listener;
    }

    public static void trackSocketLeaks(boolean b) {
        ON = b;
    }

    public static void dumpToFile(File file) {
        dumpto = file;
    }

    public static void track(Socket sock) {
        if (sock == null) {
            return;
        }
        if (!ON) {
            return;
        }
        synchronized (LOCK) {
            TrackedSocket tsock = new TrackedSocket(sock);
            map.put(sock, tsock);
            if (listener != null) {
                // Called before the Addr, Created and Trace notes are added, so the listener sees
                // an empty infos map.
                listener.socketCreated(tsock);
            }
            // An unconnected socket has a null remote address, which is stored as the text "null".
            associate(sock, "Addr", sock.getRemoteSocketAddress() + "");
            associate(sock, "Created", sdf.format(new Date()));
            associate(sock, "Trace", StackTracer.getStacktrace());
        }
    }

    public static void replace(Socket sock, Socket wrapper) {
        if (sock == null) {
            return;
        }
        if (wrapper == null) {
            return;
        }
        if (!ON) {
            return;
        }
        synchronized (LOCK) {
            // The same record moves to the wrapper key and keeps its creation time and notes; if
            // sock is untracked, the wrapper stays untracked too.
            TrackedSocket tsock = map.remove(sock);
            if (tsock != null) {
                tsock.socket = wrapper;
                map.put(wrapper, tsock);
            }
        }
    }

    public static void associate(Socket sock, String key, String value) {
        if (sock == null) {
            return;
        }
        if (!ON) {
            return;
        }
        synchronized (LOCK) {
            TrackedSocket tsock = map.get(sock);
            if (tsock == null) {
                // Re-entering LOCK from track is allowed because Java monitors are reentrant.
                track(sock);
                tsock = map.get(sock);
            }
            tsock.infos.put(key, value);
        }
    }

    public static class TrackedSocket {

        final long created = System.currentTimeMillis();
        Socket socket;
        final HashMap<String, String> infos = new HashMap();

        public TrackedSocket(Socket sock) {
            socket = sock;
        }

        public String toString() {
            return toString(false);
        }

        public String toString(boolean withTrace) {
            long T = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("[TrackedSocket] ");
            // Whole minutes, rounded down: 150000 ms gives 2.
            long minsold = (T - created) / 60000;
            sb.append(Padder.padStart(minsold + "", 3)).append(
                    " mins, ");
            String[] keys = infos.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            for (String info : keys) {
                if (info.equalsIgnoreCase("Trace")) {
                    if (!withTrace) {
                        continue;
                    }
                }
                String value = infos.get(info);
                sb.append(info).append(":").append(value).append(", ");
            }
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }

    }

}
