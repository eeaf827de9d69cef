package valriza.progtools.buffers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Blocks as the buffer is configured. A closed buffer, once drained, throws EOFException; only a
 * single-byte read of an empty buffer that does not block returns -1.
 */
public class CircularByteBufferInputStream extends InputStream {
    private final CircularByteBuffer buffer;

    public CircularByteBufferInputStream(CircularByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() throws IOException {
        return buffer.pop();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return buffer.pop(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns 0 when the buffer does not block and is empty, which callers may not expect from
        // InputStream.
        return buffer.pop(b, off, len);
    }
}
