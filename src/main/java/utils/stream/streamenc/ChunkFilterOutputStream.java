/*
 * Buffers written bytes and hands them to a ChunkFilter in chunks; the filter decides how each
 * chunk reaches the wrapped stream.
 */
package utils.stream.streamenc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkFilterOutputStream extends OutputStream {

    ChunkFilter filter;
    OutputStream out;

    public ChunkFilterOutputStream(OutputStream out, ChunkFilter filter) {
        this.out = out;
        this.filter = filter;
    }

    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    @Override
    public final void flush() throws IOException {
        if (bout.size() > 0) {
            writeChunk();
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            // out is closed even if flushing the last chunk fails.
            flush();
        } finally {
            out.close();
        }
    }

    @Override
    public final void write(byte[] b) throws IOException {
        bout.write(b);
        // Hands off only once the buffer exceeds 1024 bytes: writes of 600 then 600 bytes give one
        // 1200-byte chunk, and a single large write goes out whole.
        if (bout.size() > 1024) {
            writeChunk();
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        bout.write(b, off, len);
        if (bout.size() > 1024) {
            writeChunk();
        }
    }

    @Override
    public final void write(int b) throws IOException {
        bout.write(b);
        if (bout.size() > 1024) {
            writeChunk();
        }
    }

    private void writeChunk() throws IOException {
        filter.writeChunk(bout.toByteArray(), out);
        // Reset only after the filter returns; if it throws, the bytes stay buffered.
        bout.reset();
    }

}
