package valriza.progtools.buffers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Fixed-size ring of bytes shared between threads; every read and write of the indices happens
 * under LOCK, and each change wakes all waiters.
 */
public class CircularByteBuffer {

    private final byte[] elements; // the buffer

    private final int capacity;

    private volatile int size = 0; // number of elements in buffer

    private int first = 0; // index of first element of buffer

    /**
     * With first, last and size, a full buffer and an empty one both have first == last, so size
     * is what tells them apart.
     */
    private int last = 0; // index at which the next element would be added

    private final Object LOCK = new Object();

    private final boolean blockRead;
    private final boolean blockWrite;

    /**
     * Set by close; a reader then drains what is left and gets EOFException, and a writer fails.
     */
    private boolean isClosed;

    /**
     * Capacity must be at least 1; with 0 every index update does modulo zero and throws
     * ArithmeticException.
     */
    public CircularByteBuffer(int capacity, boolean blockRead, boolean blockWrite) {
        this.capacity = capacity;
        elements = new byte[capacity];
        this.blockRead = blockRead;
        this.blockWrite = blockWrite;
    }

    public CircularByteBuffer(int capacity) {
        this(capacity, true, true);
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /*
     * How much space is free in the buffer
     */
    public int freeSpace() {
        return elements.length - size;
    }

    public int size() {
        return size;
    }


    /**
     * Pushes the byte into the buffer. At the end of the writing, if the write wasn't cancelled, it would have been stored
     * @param b
     * @throws IOException
     */
    public void push(byte b) throws IOException {
        synchronized (LOCK) {
            checkClosed();
            if (blockWrite) {
                // Waits until a slot frees up. An interrupt restores the interrupt status and
                // cancels the write.
                while (freeSpace() == 0) {
                    checkClosed();
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }

            // When writes do not block and the buffer is full, this overwrites the oldest unread
            // byte, and first is moved on past it.
            elements[last] = b;
            last = (last + 1) % capacity;
            // The min keeps size at capacity once the buffer is full, so overwrites never push it
            // past capacity.
            size = Math.min(size + 1, capacity);
            if (size == capacity) {
                first = last;
            }

            LOCK.notifyAll();
        }
    }

    public void push(byte[] data) throws IOException{
        push(data,0,data.length);
    }

    /**
     * Pushes bytes from the byte array into the buffer. At the end of the writing, if the write wasn't cancelled, it would have been stored
     * @param data
     * @param srcPos
     * @param len
     * @throws IOException
     */
    public void push(byte data[], int srcPos, int len) throws IOException {
        synchronized (LOCK) {
            checkClosed();
            if (blockWrite) {
                // Writes in chunks no larger than the free space, so a push longer than the
                // capacity finishes once a reader has drained enough room.
                while (len > 0) {
                    // check to make sure there is at least some free space
                    int freeSpace = freeSpace();
                    while (freeSpace == 0) {
                        checkClosed();
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                        freeSpace = freeSpace();
                    }

                    int chunkSize = Math.min(freeSpace, len);
                    pushImpl(data, srcPos, chunkSize);

                    srcPos += chunkSize;
                    len -= chunkSize;
                }

            } else {
                // Only the last capacity bytes are kept. For example, with capacity 4 and len 6,
                // diff is 2 and data[srcPos+2..srcPos+5] is written.
                if (len > elements.length) {
                    // if push more data than is available, just write the last section that will actually fit
                    int diff = len - elements.length;
                    pushImpl(data, srcPos + diff, elements.length);
                } else {
                    pushImpl(data, srcPos, len);
                }
            }
        }
    }

    /**
     * Pushes bytes from the byte array into the buffer. At the end of the writing, if the write wasn't cancelled, it would have been stored
     * @param data
     * @param srcPos
     * @param len
     */
    private void pushImpl(byte data[], int srcPos, int len) {
        // Copies in at most two spans: up to the end of the array, then the rest from index 0.
        // This assumes len never exceeds the capacity.
        int freeSpaceBeforeEndOfBuffer = elements.length - last;
        int firstPart = Math.min(len, freeSpaceBeforeEndOfBuffer);

        int remainderPart = len - firstPart;

        System.arraycopy(data, srcPos, elements, last, firstPart);
        last = (last + firstPart) % elements.length;

        size = Math.min(size + firstPart, capacity);

        if (remainderPart > 0) {
            System.arraycopy(data, srcPos + firstPart, elements, last, remainderPart);
            last = (last + remainderPart) % elements.length;

            size = Math.min(size + remainderPart, capacity);
        }
        if (size == capacity) {
            first = last;
        }
        LOCK.notifyAll();
    }

    /**
     * Returns the byte as 0..255, as InputStream.read does, or -1 when reads do not block and the
     * buffer is empty.
     */
    public int pop() throws IOException {
        synchronized (LOCK) {
            // if there are no items in the buffer and reads block, wait for one
            if (blockRead) {
                while (isEmpty()) {
                    checkClosed();
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }

            if (isEmpty()) {
                return -1;
            }
            byte res = elements[first];
            size = Math.max(size - 1, 0);
            first = (first + 1) % elements.length;

            LOCK.notifyAll();
            return 0xFF & res;
        }
    }

    /**
     * Marks the buffer closed and wakes every waiting reader and writer.
     */
    public void close() {
        synchronized (LOCK) {
            isClosed = true;
            LOCK.notifyAll();
        }
    }

    private void checkClosed() throws IOException {
        if (isClosed) {
            throw new EOFException("Buffer closed");
        }
    }

    public int pop(byte[] buf) throws IOException {
        return pop(buf, 0, buf.length);
    }

    public int popFillBuffer(byte dst[], int dstOffset, int desiredRead) throws IOException {
        return pop(dst, dstOffset, desiredRead, true);
    }

    public int pop(byte dst[], int dstOffset, int maxToRead) throws IOException {
        return pop(dst, dstOffset, maxToRead, false);
    }

    /**
     * Returns the number of bytes copied, from 0 up to desiredRead. It is 0 only when reads do not
     * block and the buffer is empty.
     */
    private int pop(byte dst[], int dstOffset, int desiredRead, boolean fillBuffer) throws IOException {
        synchronized (LOCK) {
            // if reads block, wait for enough data (all of it when filling the buffer, otherwise at least one byte)
            if (blockRead) {
                if (fillBuffer) {
                    // With fillBuffer set, a desiredRead larger than the capacity waits only
                    // until the buffer is full.
                    while (size < Math.min(desiredRead, capacity)) {
                        checkClosed();
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                } else {
                    while (isEmpty()) {
                        checkClosed();
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                }
            }

            int actualUsableBytes = Math.min(size, desiredRead);
            if (actualUsableBytes > 0) {
                // Example: capacity 8, first 6, 5 bytes to read gives 2 bytes from indices 6..7,
                // then 3 bytes from index 0.
                int bytesTillEndOfBuffer = Math.min(elements.length - first, actualUsableBytes);
                int remainingBytesToUse = Math.max(0, actualUsableBytes - bytesTillEndOfBuffer);

                System.arraycopy(elements, first, dst, dstOffset, bytesTillEndOfBuffer);
                size = Math.max(size - bytesTillEndOfBuffer, 0);
                first = (first + bytesTillEndOfBuffer) % elements.length;

                // This copies nothing when the data did not wrap, because remainingBytesToUse is
                // 0.
                System.arraycopy(elements, first, dst, dstOffset + bytesTillEndOfBuffer, remainingBytesToUse);
                size = Math.max(size - remainingBytesToUse, 0);
                first = (first + remainingBytesToUse) % elements.length;

                LOCK.notifyAll();
            }
            return actualUsableBytes;
        }
    }
}
