package valriza.stream;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StreamUtilsTest {

  @Test
  void numbersAndStringsRoundTripThenEndOfStreamThrows() throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    StreamUtils.writeInt(bout, -123456789);
    StreamUtils.writeShort(bout, (short) 0xE001);
    StreamUtils.writeLong(bout, 0x0102030405060708L);
    StreamUtils.writeBoolean(bout, true);
    StreamUtils.writeBytes(bout, new byte[] { 9, 8, 7, 6 }, 1, 2);
    StreamUtils.writeStringUTF8(bout, "grüße ✓");
    StreamUtils.writeString(bout, "café", StandardCharsets.ISO_8859_1);

    byte[] dat = bout.toByteArray();
    // big-endian on the wire
    assertArrayEquals(new byte[] { (byte) 0xF8, (byte) 0xA4, 0x32, (byte) 0xEB }, java.util.Arrays.copyOf(dat, 4));

    InputStream in = new ByteArrayInputStream(dat);
    assertEquals(-123456789, StreamUtils.readInt(in));
    assertEquals((short) 0xE001, StreamUtils.readShort(in));
    assertEquals(0x0102030405060708L, StreamUtils.readLong(in));
    assertTrue(StreamUtils.readBoolean(in));
    assertArrayEquals(new byte[] { 8, 7 }, StreamUtils.readNBytes(in, 10));
    assertEquals("grüße ✓", StreamUtils.readNStringUTF8(in, 100));
    assertEquals("café", StreamUtils.readNString(in, 100, StandardCharsets.ISO_8859_1));

    assertThrows(EOFException.class, () -> StreamUtils.readInt(in));
    assertThrows(EOFException.class, () -> StreamUtils.readBoolean(in));
    assertThrows(EOFException.class, () -> StreamUtils.readLong(new ByteArrayInputStream(new byte[7])));
  }

  @Test
  void lengthAboveMaximumIsRefused() throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    StreamUtils.writeStringUTF8(bout, "0123456789");
    assertThrows(IOException.class, () -> StreamUtils.readNStringUTF8(new ByteArrayInputStream(bout.toByteArray()), 9));
  }

  @Test
  void linesAndReadAll() throws IOException {
    InputStream in = new ByteArrayInputStream("one\r\ntwo\nlast".getBytes(StandardCharsets.UTF_8));
    assertEquals("one", StreamUtils.readLineAsStringUTF8(in));
    assertEquals("two", StreamUtils.readLineAsStringUTF8(in));
    assertEquals("last", StreamUtils.readLineAsStringUTF8(in));
    assertThrows(EOFException.class, () -> StreamUtils.readLineAsStringUTF8(in));

    byte[] big = new byte[40000];
    for (int i = 0; i < big.length; i++) big[i] = (byte) i;
    assertArrayEquals(big, StreamUtils.readAll(new ByteArrayInputStream(big)));
  }
}
