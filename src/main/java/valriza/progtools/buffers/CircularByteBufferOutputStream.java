package valriza.progtools.buffers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Each write goes straight into the shared buffer; with blocking writes it waits while the buffer
 * is full.
 */
public class CircularByteBufferOutputStream extends OutputStream {
    private final CircularByteBuffer buffer;

    public CircularByteBufferOutputStream(CircularByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        // Keeps only the low 8 bits of b, as OutputStream.write(int) specifies.
        buffer.push((byte) b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        buffer.push(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        buffer.push(b, off, len);
    }

    /**
     * Closes the buffer, so a reader gets end of stream once it has read what was written.
     */
    @Override
    public void close() {
        buffer.close();
    }
}
