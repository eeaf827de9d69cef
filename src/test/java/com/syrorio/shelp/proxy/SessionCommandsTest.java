package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The session commands of the stand-in's console against the agent of a live session. */
class SessionCommandsTest {

	@TempDir
	Path tmp;

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void processesConsoleOsAndSound() throws Exception {
		try (LiveSession live = new LiveSession(tmp, false, false)) {
			Process victim = new ProcessBuilder("sleep", "60").start();
			try {
				String pid = Long.toString(victim.pid());
				String stats = live.server.command("stats");
				assertTrue(stats.contains("(pid:" + pid + " "), "the sleep process is not in the process list:\n" + stats);
				String kill = live.server.command("kill " + pid);
				assertTrue(kill.contains("terminated"), kill);
				assertTrue(victim.waitFor(10, TimeUnit.SECONDS), "the sleep process still runs");
			} finally {
				victim.destroyForcibly();
			}

			assertEquals("session-42", live.server.command("run echo session-$((6*7))").trim());

			String family = System.getProperty("os.name").split(" ")[0];
			assertTrue(live.server.command("os").contains(family), "not " + family);

			String sound = live.server.command("sound start");
			assertTrue(sound.startsWith("Sound capture on: taken"), sound);
			// On Linux the agent captures no system sound: nothing comes on the sound channel.
			if (family.equals("Linux")) assertTrue(sound.endsWith("sound channel: no answer"), sound);
			assertTrue(live.server.command("sound stop").startsWith("Sound capture off: taken"));
		}
	}

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void consoleAndOsOnJsonSession() throws Exception {
		try (LiveSession live = new LiveSession(tmp, true, false)) {
			assertTrue(live.session.isJSON());
			assertEquals("json-42", live.server.command("run echo json-$((6*7))").trim());
			String family = System.getProperty("os.name").split(" ")[0];
			assertTrue(live.server.command("os").contains(family), "not " + family);
		}
	}
}
