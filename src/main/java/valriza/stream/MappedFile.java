package valriza.stream;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * One-way byte channel between two processes through a memory mapped file: a ring buffer of
 * the given size behind a small header. The server side creates the file and writes blocks; the
 * client side waits for the server to set it up and reads them. Each side polls the other's
 * position, so neither needs a lock on the file.
 */
public class MappedFile
{
    private static final int MAGIC = 0x4D464331;
    private static final int OFF_MAGIC = 0;
    private static final int OFF_WRITER_CLOSED = 4;
    private static final int OFF_READER_CLOSED = 8;
    private static final int OFF_WRITE_POS = 16;
    private static final int OFF_READ_POS = 24;
    private static final int HEADER = 64;

    private static final VarHandle INTS = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle LONGS = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);

    private final RandomAccessFile raf;
    private final MappedByteBuffer buf;
    private final int capacity;
    private final boolean isServer;
    private volatile boolean closed = false;

    public MappedFile(File file, int size, boolean isServer, long connectTimeout) throws IOException, InterruptedException
    {
        this.capacity = size;
        this.isServer = isServer;
        long total = HEADER + (long) size;
        long until = System.currentTimeMillis() + connectTimeout;
        if (!isServer) {
            // the server sizes the file; mapping it first would grow it under the server's feet
            while (!file.exists() || file.length() < total) {
                if (System.currentTimeMillis() > until) throw new IOException("Timed out waiting for " + file);
                Thread.sleep(10);
            }
        }
        raf = new RandomAccessFile(file, "rw");
        if (isServer) raf.setLength(total);
        buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, total);
        if (isServer) {
            INTS.setVolatile(buf, OFF_MAGIC, 0);
            INTS.setVolatile(buf, OFF_WRITER_CLOSED, 0);
            INTS.setVolatile(buf, OFF_READER_CLOSED, 0);
            LONGS.setVolatile(buf, OFF_WRITE_POS, 0L);
            LONGS.setVolatile(buf, OFF_READ_POS, 0L);
            INTS.setVolatile(buf, OFF_MAGIC, MAGIC);
        } else {
            while ((int) INTS.getVolatile(buf, OFF_MAGIC) != MAGIC) {
                if (System.currentTimeMillis() > until) {
                    raf.close();
                    throw new IOException("Timed out waiting for the other side of " + file);
                }
                Thread.sleep(10);
            }
        }
    }

    private void idle(int loops) throws IOException
    {
        if (closed) throw new IOException("MappedFile closed");
        try {
            Thread.sleep(loops < 100 ? 1 : 10);
        } catch (InterruptedException x) {
            throw new IOException("Interrupted");
        }
    }

    public synchronized void writeBlock(byte[] dat, int off, int len) throws IOException
    {
        byte[] size = { (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len };
        write(size, 0, 4);
        write(dat, off, len);
    }

    private void write(byte[] dat, int off, int len) throws IOException
    {
        int loops = 0;
        while (len > 0) {
            if ((int) INTS.getVolatile(buf, OFF_READER_CLOSED) != 0) throw new IOException("MappedFile reader has closed");
            long w = (long) LONGS.getVolatile(buf, OFF_WRITE_POS);
            long r = (long) LONGS.getVolatile(buf, OFF_READ_POS);
            int free = capacity - (int) (w - r);
            if (free == 0) {
                idle(loops++);
                continue;
            }
            loops = 0;
            int pos = (int) (w % capacity);
            int n = Math.min(Math.min(free, len), capacity - pos);
            buf.put(HEADER + pos, dat, off, n);
            LONGS.setVolatile(buf, OFF_WRITE_POS, w + n);
            off += n;
            len -= n;
        }
    }

    public synchronized byte[] readBlock() throws IOException
    {
        byte[] size = new byte[4];
        read(size);
        int len = ((size[0] & 0xff) << 24) | ((size[1] & 0xff) << 16) | ((size[2] & 0xff) << 8) | (size[3] & 0xff);
        if (len < 0) throw new IOException("Invalid block length " + len);
        byte[] dat = new byte[len];
        read(dat);
        return dat;
    }

    private void read(byte[] dat) throws IOException
    {
        int off = 0;
        int loops = 0;
        while (off < dat.length) {
            long w = (long) LONGS.getVolatile(buf, OFF_WRITE_POS);
            long r = (long) LONGS.getVolatile(buf, OFF_READ_POS);
            int avail = (int) (w - r);
            if (avail == 0) {
                if ((int) INTS.getVolatile(buf, OFF_WRITER_CLOSED) != 0) throw new EOFException("MappedFile writer has closed");
                idle(loops++);
                continue;
            }
            loops = 0;
            int pos = (int) (r % capacity);
            int n = Math.min(Math.min(avail, dat.length - off), capacity - pos);
            buf.get(HEADER + pos, dat, off, n);
            LONGS.setVolatile(buf, OFF_READ_POS, r + n);
            off += n;
        }
    }

    public void close()
    {
        if (closed) return;
        closed = true;
        INTS.setVolatile(buf, isServer ? OFF_WRITER_CLOSED : OFF_READER_CLOSED, 1);
        try {
            raf.close();
        } catch (IOException x) {
            System.out.println("[MappedFile] close failed: " + x);
        }
    }
}
