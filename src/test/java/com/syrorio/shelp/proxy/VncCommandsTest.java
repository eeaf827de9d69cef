package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The console's vnc commands: the agent captures and controls an x11vnc server's green screen instead of its own. */
class VncCommandsTest {

	@Test
	@Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void vncScreenInputAndBack(@TempDir Path tmp) throws Exception {
		Assumptions.assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> new File(d, "x11vnc").canExecute()), "x11vnc is not installed");
		DisplayMode local = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "640x480x24").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Process x11vnc = null;
		try (LiveSession live = new LiveSession(tmp, false, false)) {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			int port = StandInSupportServer.freePort();
			File log = new File(tmp.toFile(), "x11vnc.log");
			x11vnc = new ProcessBuilder("x11vnc", "-display", ":" + display, "-rfbport", "" + port, "-localhost", "-passwd", "pw18", "-forever", "-solid", "#00c000",
					"-debug_pointer", "-debug_keyboard", "-o", log.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String vnc = "vnc 127.0.0.1 " + port;
			for (long until = System.currentTimeMillis() + 20000; !live.server.command(vnc).contains("connected, security type 2"); Thread.sleep(500)) {
				assertTrue(System.currentTimeMillis() < until, "x11vnc did not come up");
			}
			String wrong = live.server.command("vnc login tech wrong");
			assertTrue(wrong.startsWith("VNC login: the agent answered with an error"), wrong);

			assertTrue(live.server.command(vnc).contains("connected, security type 2"));
			String login = live.server.command("vnc login tech pw18");
			assertTrue(login.startsWith("VNC login: taken"), login);
			File png = new File(tmp.toFile(), "vnc.png");
			live.server.command("screen " + png);
			BufferedImage image = ImageIO.read(png);
			assertEquals(640, image.getWidth());
			assertEquals(480, image.getHeight());
			int rgb = image.getRGB(10, 10);
			assertTrue((rgb >> 16 & 0xff) < 8 && Math.abs((rgb >> 8 & 0xff) - 0xc0) < 8 && (rgb & 0xff) < 8, Integer.toHexString(rgb));

			assertEquals("InputServer answered: done done", live.server.command("mouse click 100 120 3"));
			assertEquals("InputServer answered: done done", live.server.command("key a"));
			String text;
			long until = System.currentTimeMillis() + 5000;
			while (!((text = Files.readString(log.toPath())).contains("sending button 3 down") && text.contains("keyboard(down, 0x61")) && System.currentTimeMillis() < until) Thread.sleep(200);
			assertTrue(text.contains("sending button 3 down") && text.contains("keyboard(down, 0x61"), "x11vnc got no click or key");

			assertTrue(live.server.command("vnc off").startsWith("VNC off: taken"));
			String back = live.server.command("screen " + png);
			assertTrue(back.contains(local.getWidth() + "x" + local.getHeight()), back);
		} finally {
			if (x11vnc != null) x11vnc.destroyForcibly();
			xvfb.destroyForcibly();
		}
	}
}
