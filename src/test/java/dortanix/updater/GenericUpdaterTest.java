package dortanix.updater;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import com.sun.net.httpserver.HttpServer;

import valriza.bcutil.BCUtilJW;
import valriza.stream.CFriendlyStreamUtils;
import valriza.string.encoding.HexData;

class GenericUpdaterTest {

  @TempDir
  Path tmp;

  private static final CFriendlyStreamUtils C = CFriendlyStreamUtils.INSTANCE;

  private static void writeLong(OutputStream out, long n) throws Exception {
    for (int i = 0; i < 8; i++) out.write((int) (n >>> (8 * i)));
  }

  /** An LZMA archive in the Unarchiver's format holding the files, signed with the key */
  private static byte[] archive(Map<String, String> files, RSAKeyParameters priv, boolean tamper) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    PSSSigner signer = BCUtilJW.initStreamSigner(priv);
    for (Map.Entry<String, String> e : files.entrySet()) {
      ByteArrayOutputStream item = new ByteArrayOutputStream();
      byte[] content = e.getValue().getBytes(StandardCharsets.UTF_8);
      C.writeInt(item, 0);
      C.writeString(item, e.getKey());
      writeLong(item, content.length);
      item.write(content);
      byte[] b = item.toByteArray();
      signer.update(b, 0, b.length);
      if (tamper) b[b.length - 1] ^= 1;
      body.write(b);
    }
    String sig = HexData.byteArrayToHexString(signer.generateSignature());
    C.writeInt(body, 0);
    C.writeString(body, "jwArcSpBlock_DigitalSignature1");
    writeLong(body, 0);
    C.writeInt(body, sig.length() / 2);
    C.writeString(body, sig);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (LZMAOutputStream lz = new LZMAOutputStream(out, new LZMA2Options(), -1)) {
      lz.write(body.toByteArray());
    }
    return out.toByteArray();
  }

  @Test
  void signedArchiveIsInstalledAndTamperedOneRejected() throws Exception {
    RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
    gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
    AsymmetricCipherKeyPair pair = gen.generateKeyPair();
    RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
    String pubHex = HexData.byteArrayToHexString(pub.getExponent().toByteArray()) + "/" + HexData.byteArrayToHexString(pub.getModulus().toByteArray());

    Map<String, String> files = new HashMap<String, String>();
    files.put("Foo.launch", "main_class=foo.Main\nclasspath=lib/foo.jar\n");
    files.put("lib/foo.jar", "jar");
    Map<String, byte[]> served = new HashMap<String, byte[]>();
    served.put("/updates/Foo.version", "00000000002".getBytes(StandardCharsets.US_ASCII));
    served.put("/updates/Foo-00000000002", archive(files, (RSAKeyParameters) pair.getPrivate(), false));

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] b = served.get(ex.getRequestURI().getPath());
      ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
      if (b != null) ex.getResponseBody().write(b);
      ex.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/updates";
      File master = tmp.toFile();

      File launch = GenericUpdater.update(master, "Foo", url, pubHex, true);
      assertEquals(new File(new File(master, "Foo-00000000002"), "Foo.launch"), launch);
      assertEquals("jar", new String(Files.readAllBytes(new File(launch.getParentFile(), "lib/foo.jar").toPath()), StandardCharsets.UTF_8));
      LaunchFile lf = new LaunchFile(launch);
      assertTrue(lf.getCommand(new File("java"), new String[] { "x" }).containsAll(java.util.List.of("foo.Main", "x", new File(launch.getParentFile(), "lib/foo.jar").getAbsolutePath())));

      // A newer version whose archive fails its signature is removed; the installed one stays in use
      served.put("/updates/Foo.version", "00000000003".getBytes(StandardCharsets.US_ASCII));
      served.put("/updates/Foo-00000000003", archive(files, (RSAKeyParameters) pair.getPrivate(), true));
      assertEquals(launch, GenericUpdater.update(master, "Foo", url, pubHex, false));
      assertFalse(new File(master, "Foo-00000000003").exists());
      assertEquals(launch, LaunchFile.getLatestVersionOf("Foo", master));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void aFailedFirstUpdateIsLogged() {
    File master = new File(tmp.toFile(), "DortaNix-Foo");
    assertNull(GenericUpdater.update(master, "Foo", "nowhere", null, false));
    assertTrue(new File(master, "logs/GenericUpdaterErrors.log").isFile());
  }

  @Test
  void anArchiveEndingInsideAFileIsAnError() throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    C.writeInt(body, 0);
    C.writeString(body, "lib/foo.jar");
    writeLong(body, 1000);
    body.write(new byte[400]);
    File dir = tmp.toFile();
    assertThrows(IOException.class, () -> new Unarchiver(null, null).unpackArchive(new ByteArrayInputStream(body.toByteArray()), dir, null, null));
  }
}
