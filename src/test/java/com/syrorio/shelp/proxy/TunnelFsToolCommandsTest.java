package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The console's tunnel, remote file system and tool commands, answered by the live agent. */
class TunnelFsToolCommandsTest {

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void tunnelRemoteFilesAndToolThroughTheAgent(@TempDir Path tmp) throws Exception {
		File dir = new File(tmp.toFile(), "remote");
		dir.mkdirs();
		String token = Long.toHexString(new Random().nextLong());
		File a = new File(dir, "a.txt");
		Files.writeString(a.toPath(), "remote file " + token + "\n");
		byte[] bytes = new byte[20000];
		new Random().nextBytes(bytes);
		try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); LiveSession live = new LiveSession(tmp, false, false)) {
			StandInSupportServer.daemon("Echo", () -> {
				try (Socket s = echo.accept()) {
					InputStream in = s.getInputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1;) s.getOutputStream().write(buf, 0, n);
				} catch (Exception x) {
				}
			});
			String tunnel = live.server.command("tunnel 0 127.0.0.1 " + echo.getLocalPort());
			Matcher port = Pattern.compile("port (\\d+) ").matcher(tunnel);
			assertTrue(port.find(), tunnel);
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1)))) {
				s.setSoTimeout(30000);
				s.getOutputStream().write(bytes);
				byte[] back = new byte[bytes.length];
				new DataInputStream(s.getInputStream()).readFully(back);
				assertArrayEquals(bytes, back);
			}
			// the tunnel listens on this machine only
			InetAddress lan = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).filter(x -> x instanceof Inet4Address && !x.isLoopbackAddress()).findFirst().orElse(null);
			if (lan != null) assertThrows(ConnectException.class, () -> new Socket(lan, Integer.parseInt(port.group(1))).close());

			String ls = live.server.command("rfs ls " + dir);
			assertTrue(ls.contains("a.txt  " + a.length()), ls);
			assertEquals(Files.readString(a.toPath()), live.server.command("rfs read " + a));

			File written = new File(tmp.toFile(), "tool.txt");
			String out = live.server.command("tool printf %s " + token + " > " + written + "; echo out-" + token);
			assertEquals(token, Files.readString(written.toPath()), out);
			assertTrue(out.contains("out-" + token), out);

			String api = live.server.command("tool echo name=ServerUtilsGetMachineName(); ServerUtilsLog(\"log-" + token + "\")");
			assertTrue(api.contains("exit 0\nname=" + live.session.customer.name), api);
			assertTrue(api.lines().anyMatch(l -> l.startsWith("tool API call") && l.contains("log-" + token)), api);
		}
	}
}
