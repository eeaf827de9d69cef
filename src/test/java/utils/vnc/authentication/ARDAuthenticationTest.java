package utils.vnc.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import utils.vnc.VNC;
import utils.vnc.utils.SimpleVNCSessionSettings;

class ARDAuthenticationTest {

	private static final int KEY_LENGTH = 64;

	private static byte[] fixed(BigInteger v) {
		byte[] b = v.toByteArray();
		byte[] r = new byte[KEY_LENGTH];
		int n = Math.min(b.length, KEY_LENGTH);
		System.arraycopy(b, b.length - n, r, KEY_LENGTH - n, n);
		return r;
	}

	private static String field(byte[] plain, int off) {
		int end = off;
		while (plain[end] != 0)
			end++;
		return new String(plain, off, end - off, StandardCharsets.UTF_8);
	}

	/** A server offering only security type 30 that accepts user "admin" with password "s3cret". */
	private static void serve(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.write("RFB 003.889\n".getBytes(StandardCharsets.US_ASCII));
			in.readFully(new byte[12]);
			out.write(new byte[] { 1, 30 });
			if (in.read() != 30)
				return;

			SecureRandom random = new SecureRandom();
			BigInteger prime = BigInteger.probablePrime(KEY_LENGTH * 8, random);
			BigInteger priv = new BigInteger(256, random);
			out.writeShort(2);
			out.writeShort(KEY_LENGTH);
			out.write(fixed(prime));
			out.write(fixed(BigInteger.TWO.modPow(priv, prime)));

			byte[] encrypted = new byte[128];
			byte[] clientKey = new byte[KEY_LENGTH];
			in.readFully(encrypted);
			in.readFully(clientKey);
			byte[] secret = fixed(new BigInteger(1, clientKey).modPow(priv, prime));
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret), "AES"));
			byte[] plain = cipher.doFinal(encrypted);

			if (field(plain, 0).equals("admin") && field(plain, 64).equals("s3cret")) {
				out.writeInt(0);
				out.writeShort(640); // ServerInit
				out.writeShort(480);
				out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
				out.writeInt(4);
				out.write("peer".getBytes(StandardCharsets.US_ASCII));
			} else {
				out.writeInt(1);
				out.writeInt(14);
				out.write("wrong password".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
			in.read(); // hold the connection until the client closes it
		}
	}

	private static VNC connect(ServerSocket server) throws Exception {
		Thread peer = new Thread(() -> {
			try {
				serve(server);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		peer.setDaemon(true);
		peer.start();
		VNC vnc = new VNC();
		vnc.connect(new SimpleVNCSessionSettings(server.getInetAddress().getHostAddress(), Integer.toString(server.getLocalPort())));
		assertEquals(30, vnc.getChosenSecurityType());
		return vnc;
	}

	@Test
	void rightPasswordLogsInAndWrongOneIsRefused() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);

			VNC vnc = connect(server);
			vnc.login(new String[] { "admin", "s3cret" });
			assertEquals(640, vnc.getCurrentPixelFormat().getScreenWidth());
			vnc.disconnect();

			VNC refused = connect(server);
			IOException e = assertThrows(IOException.class, () -> refused.login(new String[] { "admin", "guess" }));
			assertTrue(e.getMessage().contains("wrong password"), e.getMessage());
			refused.disconnect();
		}
	}
}
