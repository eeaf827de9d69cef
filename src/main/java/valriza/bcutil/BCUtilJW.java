package valriza.bcutil;

import java.math.BigInteger;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;

import valriza.string.encoding.HexData;

import bcutil.BCUtil;

/**
 * RSA-PSS signatures over streamed data (content digest SHA-256, mask digest SHA3-256).
 * Keys travel as hex "exponent/modulus" (two's complement bytes of each), signatures as hex.
 */
public class BCUtilJW {
	private static final int SALT_LENGTH = 32;

	public static long getNextAbsID() {
		return BCUtil.getNextAbsID();
	}

	public static RSAKeyParameters getPublicKeyFromHex(String hex) {
		String[] parts = hex.trim().split("/");
		if (parts.length != 2) throw new IllegalArgumentException("Key hex must be exponent/modulus");
		BigInteger exponent = new BigInteger(HexData.hexStringToByteArray(parts[0]));
		BigInteger modulus = new BigInteger(HexData.hexStringToByteArray(parts[1]));
		return new RSAKeyParameters(false, modulus, exponent);
	}

	public static byte[] getSignatureFromHex(String hex) {
		return HexData.hexStringToByteArray(hex.trim());
	}

	/**
	 * A public key gives a verifier (finish with finishStreamSigner), a private key a signer
	 * (finish with generateSignature). Feed the data with update().
	 */
	public static PSSSigner initStreamSigner(RSAKeyParameters key) {
		PSSSigner signer = new PSSSigner(new RSABlindedEngine(), new SHA256Digest(), new SHA3Digest(256), SALT_LENGTH);
		signer.init(key.isPrivate(), key);
		return signer;
	}

	/** true if the data fed to the verifier matches the signature */
	public static boolean finishStreamSigner(PSSSigner signer, byte[] signature) {
		return signer.verifySignature(signature);
	}
}
