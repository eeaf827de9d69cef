package valriza.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Wire format of a Message (big-endian):
 * int type, int count, then per element a type code byte (as Message.getType) and its value.
 * Strings are an int byte length (-1 for null) and UTF-8 bytes; arrays an int count and the items;
 * Properties an int count and key/value string pairs; sub-messages nest in the same format.
 * Array references (ByteArrayRef etc.) are written as the arrays they point into, so they read
 * back as plain arrays.
 */
public class MessageUtils implements MessageConstants {

  public static byte[] messageToBytes(Message m) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bout), m);
    } catch (IOException x) {
      throw new IllegalStateException(x);//not thrown by a byte array stream
    }
    return bout.toByteArray();
  }

  /** @throws IllegalArgumentException if the bytes do not hold a whole message */
  public static Message bytesToMessage(byte[] dat) {
    try {
      return read(new DataInputStream(new ByteArrayInputStream(dat)));
    } catch (IOException x) {
      throw new IllegalArgumentException("Invalid message data: " + x, x);
    }
  }

  /** Writes the message in one block, so a message never interleaves with other writes */
  public static void writeMessage(OutputStream out, Message m) throws IOException {
    out.write(messageToBytes(m));
  }

  /** Reads one message; EOFException if the stream ends before it is complete */
  public static Message readMessage(InputStream in) throws IOException {
    return read(new DataInputStream(in));
  }

  private static void write(DataOutputStream out, Message m) throws IOException {
    int n = m.length();
    out.writeInt(m.getType());
    out.writeInt(n);
    for (int i = 0; i < n; i++) {
      int code = m.getType(i);
      Object o = m.get(i);
      out.writeByte(code);
      switch (code) {
        case TYPE_STRING: writeString(out, (String)o); break;
        case TYPE_INT: out.writeInt((Integer)o); break;
        case TYPE_LONG: out.writeLong((Long)o); break;
        case TYPE_DOUBLE: out.writeDouble((Double)o); break;
        case TYPE_MESSAGE: write(out, (Message)o); break;
        case TYPE_BOOLEAN: out.writeBoolean((Boolean)o); break;
        case TYPE_BYTE: out.writeByte((Byte)o); break;
        case TYPE_EQUIVALENCE: break;
        case TYPE_BYTES:
          if (o instanceof Message.ByteArrayRef) {
            Message.ByteArrayRef r = (Message.ByteArrayRef)o;
            out.writeInt(r.len);
            out.write(r.array, r.off, r.len);
          } else {
            byte[] b = (byte[])o;
            out.writeInt(b.length);
            out.write(b);
          }
          break;
        case TYPE_INT_ARRAY: {
          int[] a; int off = 0, len;
          if (o instanceof Message.IntegerArrayRef) { Message.IntegerArrayRef r = (Message.IntegerArrayRef)o; a = r.array; off = r.off; len = r.len; }
          else { a = (int[])o; len = a.length; }
          out.writeInt(len);
          for (int j = off; j < off + len; j++) out.writeInt(a[j]);
          break;
        }
        case TYPE_STRING_ARRAY: {
          String[] a; int off = 0, len;
          if (o instanceof Message.StringArrayRef) { Message.StringArrayRef r = (Message.StringArrayRef)o; a = r.array; off = r.off; len = r.len; }
          else { a = (String[])o; len = a.length; }
          out.writeInt(len);
          for (int j = off; j < off + len; j++) writeString(out, a[j]);
          break;
        }
        case TYPE_DOUBLE_ARRAY: {
          double[] a; int off = 0, len;
          if (o instanceof Message.DoubleArrayRef) { Message.DoubleArrayRef r = (Message.DoubleArrayRef)o; a = r.array; off = r.off; len = r.len; }
          else { a = (double[])o; len = a.length; }
          out.writeInt(len);
          for (int j = off; j < off + len; j++) out.writeDouble(a[j]);
          break;
        }
        case TYPE_LONG_ARRAY: {
          long[] a; int off = 0, len;
          if (o instanceof Message.LongArrayRef) { Message.LongArrayRef r = (Message.LongArrayRef)o; a = r.array; off = r.off; len = r.len; }
          else { a = (long[])o; len = a.length; }
          out.writeInt(len);
          for (int j = off; j < off + len; j++) out.writeLong(a[j]);
          break;
        }
        case TYPE_CHAR_ARRAY: {
          char[] a; int off = 0, len;
          if (o instanceof Message.CharArrayRef) { Message.CharArrayRef r = (Message.CharArrayRef)o; a = r.array; off = r.off; len = r.len; }
          else { a = (char[])o; len = a.length; }
          out.writeInt(len);
          for (int j = off; j < off + len; j++) out.writeChar(a[j]);
          break;
        }
        case TYPE_PROPERTIES: {
          Properties p = (Properties)o;
          Object[] entries = p.entrySet().toArray();
          out.writeInt(entries.length);
          for (Object e : entries) {
            Map.Entry<?,?> en = (Map.Entry<?,?>)e;
            writeString(out, String.valueOf(en.getKey()));
            writeString(out, String.valueOf(en.getValue()));
          }
          break;
        }
        default: throw new IOException("Unsupported message element " + o.getClass().getName());
      }
    }
    // writing walks the message with get(i), which moves the iteration index
    m.resetIndex();
  }

  private static Message read(DataInputStream in) throws IOException {
    Message m = new Message(in.readInt());
    int n = readCount(in);
    for (int i = 0; i < n; i++) {
      int code = in.readUnsignedByte();
      switch (code) {
        case TYPE_STRING: m.append(readString(in)); break;
        case TYPE_INT: m.append(in.readInt()); break;
        case TYPE_LONG: m.append(in.readLong()); break;
        case TYPE_DOUBLE: m.append(in.readDouble()); break;
        case TYPE_MESSAGE: m.append(read(in)); break;
        case TYPE_BOOLEAN: m.append(in.readBoolean()); break;
        case TYPE_BYTE: m.append(in.readByte()); break;
        case TYPE_EQUIVALENCE: m.append(EQUIVALENCE); break;
        case TYPE_BYTES: {
          byte[] b = new byte[readCount(in)];
          in.readFully(b);
          m.append(b);
          break;
        }
        case TYPE_INT_ARRAY: {
          int[] a = new int[readCount(in)];
          for (int j = 0; j < a.length; j++) a[j] = in.readInt();
          m.append(a);
          break;
        }
        case TYPE_STRING_ARRAY: {
          String[] a = new String[readCount(in)];
          for (int j = 0; j < a.length; j++) a[j] = readString(in);
          m.append(a);
          break;
        }
        case TYPE_DOUBLE_ARRAY: {
          double[] a = new double[readCount(in)];
          for (int j = 0; j < a.length; j++) a[j] = in.readDouble();
          m.append(a, 0, a.length);
          break;
        }
        case TYPE_LONG_ARRAY: {
          long[] a = new long[readCount(in)];
          for (int j = 0; j < a.length; j++) a[j] = in.readLong();
          m.append(a, 0, a.length);
          break;
        }
        case TYPE_CHAR_ARRAY: {
          char[] a = new char[readCount(in)];
          for (int j = 0; j < a.length; j++) a[j] = in.readChar();
          m.append(a, 0, a.length);
          break;
        }
        case TYPE_PROPERTIES: {
          Properties p = new Properties();
          int np = readCount(in);
          for (int j = 0; j < np; j++) {
            String key = readString(in);
            p.setProperty(key, readString(in));
          }
          m.append(p);
          break;
        }
        default: throw new IOException("Unknown message element type " + code);
      }
    }
    return m;
  }

  private static int readCount(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0) throw new IOException("Invalid message element length " + n);
    return n;
  }

  private static void writeString(DataOutputStream out, String s) throws IOException {
    if (s == null) {
      out.writeInt(-1);
    } else {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      out.writeInt(b.length);
      out.write(b);
    }
  }

  private static String readString(DataInputStream in) throws IOException {
    int len = in.readInt();
    if (len == -1) return null;
    if (len < 0) throw new IOException("Invalid string length " + len);
    byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }
}
