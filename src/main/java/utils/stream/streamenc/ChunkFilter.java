package utils.stream.streamenc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives each buffered chunk and decides how it reaches the stream.
 */
public interface ChunkFilter {

    /**
     *
     * @param data Raw chunk data to push to output stream.
     * @param out OutputStream to write to
     */
    void writeChunk(byte[] data, OutputStream out) throws IOException;

}
