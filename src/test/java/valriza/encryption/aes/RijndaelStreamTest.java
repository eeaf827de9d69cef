package valriza.encryption.aes;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.jupiter.api.Test;

import valriza.stream.StreamUtils;

class RijndaelStreamTest {

  @Test
  void encryptionStreamReadsBackThroughDecryptionStream() throws IOException {
    byte[] key = new byte[16];
    new Random(1).nextBytes(key);
    byte[] plain = new byte[10000];
    new Random(2).nextBytes(plain);

    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    RijndaelEncryptionStream enc = new RijndaelEncryptionStream(wire, key);
    enc.write(plain, 0, 3000);
    enc.flush();
    enc.write(plain, 3000, plain.length - 3000);
    enc.write(42);
    enc.close();

    byte[] sent = wire.toByteArray();
    assertFalse(new String(sent, "ISO-8859-1").contains(new String(plain, 0, 64, "ISO-8859-1")), "plaintext on the wire");

    RijndaelDecryptionStream dec = new RijndaelDecryptionStream(new ByteArrayInputStream(sent), key);
    assertArrayEquals(plain, StreamUtils.readBytes(dec, plain.length));
    assertEquals(42, dec.read());
    assertEquals(-1, dec.read());

    // another key does not recover the data
    byte[] other = key.clone();
    other[0] ^= 1;
    RijndaelDecryptionStream wrong = new RijndaelDecryptionStream(new ByteArrayInputStream(sent), other);
    assertFalse(java.util.Arrays.equals(plain, StreamUtils.readBytes(wrong, plain.length)));
  }

  @Test
  void passphraseKeyedBlocksRoundTrip() {
    Rijndael a = new Rijndael();
    a.init("a passphrase");
    Rijndael b = new Rijndael();
    b.init("a passphrase");
    byte[] dat = "sixteen byte key".getBytes();
    byte[] enc = a.encryptCTR(dat, 0, dat.length);
    assertFalse(java.util.Arrays.equals(enc, a.encryptCTR(dat, 0, dat.length)), "each block needs a fresh IV");
    assertArrayEquals(dat, b.decryptCTR(enc, 0));
  }
}
