/*
 * Copies bytes from an input stream to an output stream that may be null. A chain of overloads
 * fills in defaults (50 KiB buffer, no byte limit, no listener) and ends at the buffer-based
 * method. When the output is null, bytes are read and counted but discarded. The loop runs until
 * end of stream or until the byte limit is used up. Read timeouts reported as
 * InterruptedIOException count as partial reads, and the copy continues after them.
 */
package valriza.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import valriza.progtools.functional.SupplierWithEx;

public class StreamPiper {
    public interface StreamStatusListener {
        public void sourceStreamIsClosed();
    }

    public static long pipe(SupplierWithEx<InputStream> in, SupplierWithEx<OutputStream> out) throws IOException {
        // Both streams are closed even if piping throws, the output first and then the input.
        try (InputStream i = in.get()) {
            try (OutputStream o = out.get()) {
                return StreamPiper.pipe(i, o);
            }
        }
    }

    public static long pipe(InputStream in, OutputStream out) throws IOException {
        // By default the copy flushes at the end and after read timeouts, but not after each
        // block.
        return pipe(in, out, true, false, true);
    }
    public static long pipe(InputStream in, OutputStream out, boolean flushAfterWriteFinished,
            boolean flushWritePerBlock, boolean flushReadTimeout) throws IOException {
        return pipe(in,out,50*1024,null,flushAfterWriteFinished,flushWritePerBlock,flushReadTimeout,-1);
    }
    public static long pipe(InputStream in, OutputStream out, int bufSize,
            boolean flushAfterWriteFinished, boolean flushWritePerBlock,
            boolean flushReadTimeout) throws IOException {
        return pipe(in,out,bufSize,null,flushAfterWriteFinished,flushWritePerBlock,flushReadTimeout,-1);
    }
    public static long pipe(InputStream in, OutputStream out, int bufSize,
            StreamStatusListener callbackForEndOfDataReached,
            boolean flushAfterWriteFinished, boolean flushWritePerBlock,
            boolean flushReadTimeout, long maxLen) throws IOException {
        byte[] buf = new byte[bufSize];
        return pipe(in,out,buf,callbackForEndOfDataReached,flushAfterWriteFinished,flushWritePerBlock,flushReadTimeout,maxLen);
    }

    public static long pipe(InputStream in, OutputStream out, byte[] buf,
            StreamStatusListener callbackForEndOfDataReached,
            boolean flushAfterWriteFinished, boolean flushWritePerBlock,
            boolean flushReadTimeout, long maxLen) throws IOException {
        int n = 0;
        long total = 0;
        // A maxLen of -1 means unlimited. A positive maxLen counts down as bytes arrive, and 0
        // stops the loop without reading.
        while ((n != -1) && (maxLen != 0)) {
            try {
                // Requests no more than the remaining limit. For example, with maxLen 1000 and a
                // 51200 buffer, the read asks for 1000 bytes.
                n = in.read(buf,0,maxLen == -1 ? buf.length : (maxLen < buf.length ? (int) maxLen : buf.length));
                if (n > 0) {
                    if (out != null) {
                        out.write(buf, 0, n);
                    }
                    total += n;
                    if (maxLen > 0) {
                        maxLen -= n;
                    }
                    if ((out != null) && flushWritePerBlock) {
                        out.flush();
                    }
                }
            }
            catch (InterruptedIOException x) {
                // A timed-out read may have filled part of buf. Those bytes are written and
                // counted, and then the loop reads again because n keeps its earlier value, which
                // is not -1.
                if (x.bytesTransferred > 0) {
                    if (out != null) {
                        out.write(buf, 0, x.bytesTransferred);
                    }
                    total += x.bytesTransferred;
                    if (maxLen > 0) {
                        maxLen -= x.bytesTransferred;
                    }
                }
                if (flushReadTimeout) {
                    if (out != null) {
                        out.flush();
                    }
                }
            }
        }
        if (flushAfterWriteFinished) {
            if (out != null) {
                out.flush();
            }
        }
        // Runs only after the loop ends; an exception from read or write skips it.
        if (callbackForEndOfDataReached != null) {
            callbackForEndOfDataReached.sourceStreamIsClosed();
        }
        return total;
    }
}
