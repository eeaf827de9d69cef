package bcutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.jupiter.api.Test;

class BCUtilStreamTest {

	static AsymmetricCipherKeyPair keys() {
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
		return gen.generateKeyPair();
	}

	/** Runs both handshakes over pipes; returns the exception either side threw, or null. */
	static Object handshake(BCUtil client, BCUtil server, PipedInputStream c2s, PipedOutputStream c2sOut, PipedInputStream s2c, PipedOutputStream s2cOut) throws Exception {
		CompletableFuture<Object> srv = CompletableFuture.supplyAsync(() -> {
			try { server.handshake(c2s, s2cOut, false, null); return null; } catch (Exception x) { return x; }
		});
		try {
			client.handshake(s2c, c2sOut, true, null);
		} catch (Exception x) {
			return x;
		}
		return srv.get(30, TimeUnit.SECONDS);
	}

	@Test
	void handshakeThenDataBothWays() throws Exception {
		AsymmetricCipherKeyPair kp = keys();
		PipedInputStream c2s = new PipedInputStream(1 << 20), s2c = new PipedInputStream(1 << 20);
		PipedOutputStream c2sOut = new PipedOutputStream(c2s), s2cOut = new PipedOutputStream(s2c);

		BCUtil server = new BCUtil();
		server.setServerRsaKeys(kp, null);
		BCUtil client = new BCUtil();
		client.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(BCUtil.getHashOfRsaPublicKey((RSAKeyParameters) kp.getPublic())));
		assertNull(handshake(client, server, c2s, c2sOut, s2c, s2cOut));

		byte[] big = new byte[200000];
		new SecureRandom().nextBytes(big);
		BCUtilOutputStream out = new BCUtilOutputStream(c2sOut, client);
		out.write(8);
		out.write(big);
		out.flush();
		BCUtilInputStream in = new BCUtilInputStream(c2s, server);
		assertEquals(8, in.read());
		byte[] got = new byte[big.length];
		new DataInputStream(in).readFully(got);
		assertArrayEquals(big, got);

		BCUtilOutputStream back = new BCUtilOutputStream(s2cOut, server);
		back.write("reply".getBytes());
		back.flush();
		byte[] r = new byte[5];
		new DataInputStream(new BCUtilInputStream(s2c, client)).readFully(r);
		assertEquals("reply", new String(r));
	}

	@Test
	void clientRefusesServerWithOtherKey() throws Exception {
		PipedInputStream c2s = new PipedInputStream(1 << 20), s2c = new PipedInputStream(1 << 20);
		PipedOutputStream c2sOut = new PipedOutputStream(c2s), s2cOut = new PipedOutputStream(s2c);
		BCUtil server = new BCUtil();
		server.setServerRsaKeys(keys(), null);
		BCUtil client = new BCUtil();
		client.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(BCUtil.getHashOfRsaPublicKey((RSAKeyParameters) keys().getPublic())));
		CompletableFuture.runAsync(() -> {
			try { server.handshake(c2s, s2cOut, false, null); } catch (Exception x) { }
		});
		assertThrows(BCUtil.ServerAuthenticityException.class, () -> client.handshake(s2c, c2sOut, true, null));
		c2sOut.close();
	}
}
