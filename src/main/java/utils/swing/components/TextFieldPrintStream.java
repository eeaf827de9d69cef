package utils.swing.components;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A PrintStream whose output is appended to a text area on the event thread. Updating can be
 * paused (text is kept and shown on resume), and the area keeps at most max characters.
 */
public class TextFieldPrintStream extends PrintStream {

    private final JTextArea area;
    private final String header;
    private final StringBuilder pending = new StringBuilder();
    private volatile boolean update = true;
    private volatile int max = 100000;
    private boolean flushQueued = false;

    public TextFieldPrintStream(JTextArea area, String header) {
        super(new AreaOutputStream(), true, StandardCharsets.UTF_8);
        ((AreaOutputStream) out).owner = this;
        this.area = area;
        this.header = header == null ? "" : header;
    }

    private static class AreaOutputStream extends OutputStream {
        TextFieldPrintStream owner;
        private final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            buffer.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public synchronized void flush() {
            if (buffer.size() == 0)
                return;
            String s = buffer.toString(StandardCharsets.UTF_8);
            buffer.reset();
            owner.append(s);
        }
    }

    private void append(String s) {
        synchronized (pending) {
            pending.append(s);
            if (pending.length() > max)
                pending.delete(0, pending.length() - max);
        }
        scheduleFlush();
    }

    private void scheduleFlush() {
        synchronized (pending) {
            if (!update || flushQueued)
                return;
            flushQueued = true;
        }
        SwingUtilities.invokeLater(this::flushToArea);
    }

    private void flushToArea() {
        String s;
        synchronized (pending) {
            flushQueued = false;
            if (!update)
                return;
            s = pending.toString();
            pending.setLength(0);
        }
        if (!s.isEmpty())
            area.append(s);
        trim();
    }

    private void trim() {
        int length = area.getDocument().getLength();
        if (length > max) {
            try {
                area.getDocument().remove(0, length - max);
            } catch (Exception ex) {
                System.out.println("[TextFieldPrintStream] Unable to trim: " + ex);
            }
        }
    }

    /**
     * Pauses or resumes showing new output; output while paused is shown on resume.
     */
    public void setUpdate(boolean update) {
        this.update = update;
        if (update)
            scheduleFlush();
    }

    /**
     * Empties the area down to the header.
     */
    public void clear() {
        synchronized (pending) {
            pending.setLength(0);
        }
        SwingUtilities.invokeLater(() -> area.setText(header));
    }

    public void setMax(int max) {
        this.max = max;
        SwingUtilities.invokeLater(this::trim);
    }
}
