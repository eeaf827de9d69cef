package valriza.bcutil;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.junit.jupiter.api.Test;

import valriza.string.encoding.HexData;

class BCUtilJWTest {

  private static boolean verify(String pubHex, byte[] data, String sigHex) {
    PSSSigner verifier = BCUtilJW.initStreamSigner(BCUtilJW.getPublicKeyFromHex(pubHex));
    verifier.update(data, 0, data.length);
    return BCUtilJW.finishStreamSigner(verifier, BCUtilJW.getSignatureFromHex(sigHex));
  }

  @Test
  void signatureVerifiesAndFailsOnceAByteChanges() throws Exception {
    RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
    gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
    AsymmetricCipherKeyPair pair = gen.generateKeyPair();
    RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
    String pubHex = HexData.byteArrayToHexString(pub.getExponent().toByteArray()) + "/"
        + HexData.byteArrayToHexString(pub.getModulus().toByteArray());

    byte[] data = "archive contents to be signed".getBytes("UTF-8");
    PSSSigner signer = BCUtilJW.initStreamSigner((RSAKeyParameters) pair.getPrivate());
    signer.update(data, 0, 10);
    signer.update(data, 10, data.length - 10);
    String sigHex = HexData.byteArrayToHexString(signer.generateSignature()) + "\n";

    assertTrue(verify(pubHex, data, sigHex));

    byte[] changed = data.clone();
    changed[3] ^= 1;
    assertFalse(verify(pubHex, changed, sigHex));

    char[] sig = sigHex.toCharArray();
    sig[10] = sig[10] == '0' ? '1' : '0';
    assertFalse(verify(pubHex, data, new String(sig)));
  }
}
