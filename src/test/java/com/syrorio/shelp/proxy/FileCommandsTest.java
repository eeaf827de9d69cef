package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.sdesktop.util.FTPUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The console's file commands, answered by the live agent's FTPServer on this machine's disk. */
class FileCommandsTest {

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void filesThroughTheAgent(@TempDir Path tmp) throws Exception {
		File dir = new File(tmp.toFile(), "remote");
		dir.mkdirs();
		byte[] content = new byte[100000];
		new Random().nextBytes(content);
		File a = new File(dir, "a.bin");
		Files.write(a.toPath(), content);
		File local = new File(tmp.toFile(), "up.txt");
		Files.write(local.toPath(), "uploaded through the console\n".getBytes(StandardCharsets.UTF_8));
		try (LiveSession live = new LiveSession(tmp, false, false)) {
			assertTrue(live.server.command("files roots").contains("  /"));
			assertTrue(live.server.command("files ls " + dir).contains("- " + content.length + " a.bin"));

			File back = new File(tmp.toFile(), "back.bin");
			assertTrue(live.server.command("files get " + a + " " + back).startsWith("Finished"));
			assertArrayEquals(content, Files.readAllBytes(back.toPath()));

			File put = new File(dir, "put.txt");
			assertTrue(live.server.command("files put " + local + " " + put).startsWith("Finished"));
			assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(put.toPath()));

			live.server.command("files mkdir " + new File(dir, "sub"));
			assertTrue(new File(dir, "sub").isDirectory());
			live.server.command("files rename " + put + " moved.txt");
			assertTrue(new File(dir, "moved.txt").isFile() && !put.exists());
			live.server.command("files rm " + new File(dir, "moved.txt"));
			assertFalse(new File(dir, "moved.txt").exists());

			StringBuilder crc = new StringBuilder();
			for (byte x : FTPUtil.getCRC64(a, a.length())) crc.append(String.format("%02x", x));
			assertTrue(live.server.command("files crc " + a).startsWith("CRC-64 " + crc + " "));
		}
	}
}
