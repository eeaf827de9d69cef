package valriza.stream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian number and length-prefixed byte/string stream helpers. Every read throws
 * EOFException when the stream ends before the value is complete.
 */
public class StreamUtils {

    public static void writeInt(OutputStream out, int n) throws IOException {
        out.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] b = readBytes(in, 4);
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    public static void writeShort(OutputStream out, int n) throws IOException {
        out.write(new byte[] { (byte) (n >>> 8), (byte) n });
    }

    public static short readShort(InputStream in) throws IOException {
        byte[] b = readBytes(in, 2);
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    public static void writeLong(OutputStream out, long n) throws IOException {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) n;
            n >>>= 8;
        }
        out.write(b);
    }

    public static long readLong(InputStream in) throws IOException {
        byte[] b = readBytes(in, 8);
        long n = 0;
        for (int i = 0; i < 8; i++) n = (n << 8) | (b[i] & 0xff);
        return n;
    }

    public static void writeBoolean(OutputStream out, boolean b) throws IOException {
        out.write(b ? 1 : 0);
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) throw new EOFException();
        return b != 0;
    }

    /** Writes an int length then the bytes; read back with readNBytes */
    public static void writeBytes(OutputStream out, byte[] b) throws IOException {
        writeBytes(out, b, 0, b.length);
    }

    public static void writeBytes(OutputStream out, byte[] b, int off, int len) throws IOException {
        writeInt(out, len);
        out.write(b, off, len);
    }

    /** Reads exactly n bytes, no length prefix */
    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r == -1) throw new EOFException();
            off += r;
        }
        return b;
    }

    /** Reads an int length then that many bytes; IOException if the length is negative or above max */
    public static byte[] readNBytes(InputStream in, int max) throws IOException {
        int n = readInt(in);
        if (n < 0 || n > max) throw new IOException("Invalid length " + n + " (max " + max + ")");
        return readBytes(in, n);
    }

    public static void writeString(OutputStream out, String s, Charset charset) throws IOException {
        writeBytes(out, s.getBytes(charset));
    }

    public static void writeStringUTF8(OutputStream out, String s) throws IOException {
        writeString(out, s, StandardCharsets.UTF_8);
    }

    /** @param maxLengthBytes largest encoded length accepted */
    public static String readNString(InputStream in, int maxLengthBytes, Charset charset) throws IOException {
        return new String(readNBytes(in, maxLengthBytes), charset);
    }

    public static String readNStringUTF8(InputStream in, int maxLengthBytes) throws IOException {
        return readNString(in, maxLengthBytes, StandardCharsets.UTF_8);
    }

    /** Reads until the end of the stream; the stream is not closed */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) bout.write(buf, 0, n);
        return bout.toByteArray();
    }

    public static String readAllAsStringUTF8(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    public static String readAllAsStringISO88591(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.ISO_8859_1);
    }

    public static String readAllAsStringASCII(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.US_ASCII);
    }

    /**
     * Reads one line without its "\n" (or "\r\n"); the last line may end at the end of the stream.
     * EOFException if the stream has already ended.
     */
    public static ByteArrayOutputStream readLineToBout(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int b = in.read();
        if (b == -1) throw new EOFException();
        while (b != -1 && b != '\n') {
            bout.write(b);
            b = in.read();
        }
        if (bout.size() > 0 && bout.toByteArray()[bout.size() - 1] == '\r') {
            byte[] line = bout.toByteArray();
            bout.reset();
            bout.write(line, 0, line.length - 1);
        }
        return bout;
    }

    public static String readLineAsStringUTF8(InputStream in) throws IOException {
        return readLineToBout(in).toString(StandardCharsets.UTF_8);
    }
}
