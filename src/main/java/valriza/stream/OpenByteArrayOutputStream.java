/*
 * Exposes ByteArrayOutputStream's internal buffer and byte count, so callers can read written
 * bytes without copying and can reset the logical size.
 */
package valriza.stream;

import java.io.ByteArrayOutputStream;

public class OpenByteArrayOutputStream extends ByteArrayOutputStream
{
    public OpenByteArrayOutputStream()
    {
        super();
    }
    public OpenByteArrayOutputStream(int size)
    {
        super(size);
    }
    public byte[] getByteArray()
    {
        return buf;
    }
    public void setSize(int size)
    {
        this.count = size;
    }
}
