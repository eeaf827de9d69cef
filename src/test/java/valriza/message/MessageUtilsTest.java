package valriza.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MessageUtilsTest {

  private static Message everyType() {
    Message inner = new Message(77);
    inner.append("inner");
    inner.append(new int[] { 1, -2, 3 });
    Message deeper = new Message(78);
    deeper.append(-5L);
    inner.append(deeper);

    Properties p = new Properties();
    p.setProperty("key", "välue");

    Message m = new Message(123456);
    m.append("héllo ✓");
    m.append((String) null);
    m.append(-42);
    m.append(Long.MIN_VALUE);
    m.append(3.25);
    m.append(true);
    m.append((byte) -7);
    m.append(new byte[] { 0, 1, (byte) 255 });
    m.append(new String[] { "a", null, "ç" });
    m.append(new double[] { 1.5, Double.NaN }, 0, 2);
    m.append(new long[] { 9L, -9L }, 0, 2);
    m.append(new char[] { 'x', '€' }, 0, 2);
    m.append(p);
    m.append(MessageConstants.EQUIVALENCE);
    m.append(inner);
    return m;
  }

  @Test
  void everyValueTypeAndNestedMessageSurviveTheStream() throws Exception {
    Message sent = everyType();
    Message second = new Message(9);
    second.append("next");
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    MessageUtils.writeMessage(bout, sent);
    MessageUtils.writeMessage(bout, second);

    InputStream in = new ByteArrayInputStream(bout.toByteArray());
    Message got = MessageUtils.readMessage(in);
    assertEquals(sent, got);
    assertEquals(second, MessageUtils.readMessage(in));

    assertEquals(123456, got.getType());
    assertEquals("héllo ✓", got.getNextString());
    assertNull(got.getNextString());
    assertEquals(-42, got.getNextInt());
    assertEquals(Long.MIN_VALUE, got.getNextLong());
    assertEquals(3.25, got.getNextDouble());
    assertTrue(got.getNextBoolean());
    assertEquals((byte) -7, got.getNextByte());
    assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, got.getNextByteArray());
    assertArrayEquals(new String[] { "a", null, "ç" }, got.getNextStringArray());
    assertArrayEquals(new double[] { 1.5, Double.NaN }, (double[]) got.getNext());
    assertArrayEquals(new long[] { 9L, -9L }, (long[]) got.getNext());
    assertArrayEquals(new char[] { 'x', '€' }, (char[]) got.getNext());
    assertEquals("välue", ((Properties) got.getNext()).getProperty("key"));
    assertSame(MessageConstants.EQUIVALENCE, got.getNext());
    Message inner = got.getNextMessage();
    assertEquals(77, inner.getType());
    assertEquals("inner", inner.getNextString());
    assertArrayEquals(new int[] { 1, -2, 3 }, inner.getNextIntArray());
    assertEquals(-5L, inner.getNextMessage().getNextLong());
    assertFalse(got.hasNext());

    // the same bytes again once read back, so nothing was lost or reordered
    assertArrayEquals(MessageUtils.messageToBytes(sent), MessageUtils.messageToBytes(got));
  }

  @Test
  void byteArrayRefTravelsAsItsSliceAndTruncationIsAnError() throws Exception {
    Message m = new Message(5);
    m.appendRef_WARNING_NO_GETS(new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
    Message got = MessageUtils.bytesToMessage(MessageUtils.messageToBytes(m));
    assertArrayEquals(new byte[] { 2, 3, 4 }, got.getNextByteArray());

    byte[] whole = MessageUtils.messageToBytes(everyType());
    byte[] cut = Arrays.copyOf(whole, whole.length - 3);
    assertThrows(EOFException.class, () -> MessageUtils.readMessage(new ByteArrayInputStream(cut)));
    assertThrows(IllegalArgumentException.class, () -> MessageUtils.bytesToMessage(cut));
  }
}
