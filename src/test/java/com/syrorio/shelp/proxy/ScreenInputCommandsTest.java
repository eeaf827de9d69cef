package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The console's screen and mouse commands, answered by the live agent on this machine's display. */
class ScreenInputCommandsTest {

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void screenShotAndPointer(@TempDir Path tmp) throws Exception {
		DisplayMode display = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		try (LiveSession live = new LiveSession(tmp, false, false)) {
			File png = new File(tmp.toFile(), "screen.png");
			String answer = live.server.command("screen " + png);
			assertTrue(answer.contains(display.getWidth() + "x" + display.getHeight()), answer);
			BufferedImage image = ImageIO.read(png);
			assertEquals(display.getWidth(), image.getWidth());
			assertEquals(display.getHeight(), image.getHeight());

			Point target = new Point(50 + new Random().nextInt(display.getWidth() - 100), 50 + new Random().nextInt(display.getHeight() - 100));
			assertEquals("InputServer answered: done", live.server.command("mouse move " + target.x + " " + target.y));
			long until = System.currentTimeMillis() + 5000;
			while (!MouseInfo.getPointerInfo().getLocation().equals(target) && System.currentTimeMillis() < until) Thread.sleep(50);
			assertEquals(target, MouseInfo.getPointerInfo().getLocation());
		}
	}
}
