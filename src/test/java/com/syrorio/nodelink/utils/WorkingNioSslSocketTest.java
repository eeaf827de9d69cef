package com.syrorio.nodelink.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WorkingNioSslSocketTest {

	/** Plaintext the write path unwraps while it drives a renegotiation must still reach the reader. */
	@SuppressWarnings("deprecation")
	@Test
	void dataUnwrappedByWriterDuringRenegotiationReachesReader() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal dn = new X500Principal("CN=localhost");
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(dn);
		gen.setSubjectDN(dn);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3_600_000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSA");
		X509Certificate cert = gen.generate(kp.getPrivate());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		serverCtx.init(kmf.getKeyManagers(), null, null);
		SSLContext clientCtx = SSLContext.getInstance("TLS");
		clientCtx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);

		try (ServerSocketChannel ssc = ServerSocketChannel.open()) {
			ssc.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			SSLSocket client = (SSLSocket) clientCtx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), ssc.socket().getLocalPort());
			client.setEnabledProtocols(new String[] { "TLSv1.2" });
			Socket plain = ssc.accept().socket();
			CompletableFuture<String> clientSide = CompletableFuture.supplyAsync(() -> {
				try (client) {
					OutputStream cout = client.getOutputStream();
					cout.write("a".getBytes(StandardCharsets.US_ASCII));
					cout.flush();
					// bbbb is sent before the ClientHello, so the server unwraps it while it waits for that hello
					cout.write("bbbb".getBytes(StandardCharsets.US_ASCII));
					cout.flush();
					client.startHandshake();
					int c = client.getInputStream().read();
					cout.write("eeee".getBytes(StandardCharsets.US_ASCII));
					cout.flush();
					return String.valueOf((char) c);
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			});

			SSLContext oldCtx = SslToTcp.ssc;
			boolean oldLoaded = SslToTcp.SSL_LOADED;
			WorkingNioSslSocket sock;
			try {
				SslToTcp.ssc = serverCtx;
				SslToTcp.SSL_LOADED = true;
				sock = (WorkingNioSslSocket) WorkingNioSslSocket.fixNIO(plain, new byte[0]);
			} finally {
				SslToTcp.ssc = oldCtx;
				SslToTcp.SSL_LOADED = oldLoaded;
			}
			try {
				InputStream in = sock.getInputStream();
				assertEquals('a', in.read());
				// The server asks for a new handshake, so its next write finds the engine waiting to unwrap
				sock.engine.beginHandshake();
				sock.getOutputStream().write('c');
				sock.getOutputStream().flush();
				assertEquals("c", clientSide.get(30, TimeUnit.SECONDS));
				byte[] got = new byte[8];
				new DataInputStream(in).readFully(got);
				assertEquals("bbbbeeee", new String(got, StandardCharsets.US_ASCII));
			} finally {
				sock.close();
			}
		}
	}
}
