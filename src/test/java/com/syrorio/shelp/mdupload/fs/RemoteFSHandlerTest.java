package com.syrorio.shelp.mdupload.fs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valriza.message.Message;
import valriza.message.MessageUtils;

class RemoteFSHandlerTest {

	private static final int OK = 1589723177, FAILED = 1589723184;

	/** Sends a request through the wire format, as the other end would. */
	private static Message send(RemoteFSHandler h, int type, Object... args) {
		Message m = new Message(type);
		for (Object a : args) {
			if (a instanceof Message) m.append((Message) a);
			else if (a instanceof Long) m.append((Long) a);
			else if (a instanceof Integer) m.append((Integer) a);
			else if (a instanceof byte[]) m.append((byte[]) a);
			else m.append((String) a);
		}
		Message wire = MessageUtils.bytesToMessage(MessageUtils.messageToBytes(m));
		return MessageUtils.bytesToMessage(MessageUtils.messageToBytes(h.handle(wire, null)));
	}

	private static Message file(File f, boolean dir) {
		return new GFile(f.getAbsolutePath(), f.getName(), dir, 0, 0, false).toMessage(null);
	}

	@Test
	void listsWritesAndReadsFilesInAFolder(@TempDir Path tmp) throws Exception {
		LocalFS fs = new LocalFS();
		RemoteFSHandler h = new RemoteFSHandler(fs);
		Files.writeString(tmp.resolve("a.txt"), "alpha");
		File b = tmp.resolve("b.txt").toFile();

		byte[] data = "hello remote".getBytes(StandardCharsets.UTF_8);
		assertEquals(OK, send(h, 1589723158, file(b, false), 0L, data, 0L).getType());
		assertEquals(OK, send(h, 1589723158, file(b, false), 6L, "there!".getBytes(StandardCharsets.UTF_8), 0L).getType());
		assertEquals(OK, send(h, 1589723185, file(b, false)).getType());
		assertEquals("hello there!", Files.readString(b.toPath()));

		Message list = send(h, 1589723161, file(tmp.toFile(), true));
		assertEquals(OK, list.getType());
		assertEquals(2, list.length());
		GFile first = GFile.fromMessage(list.getAsMessage(0));
		GFile second = GFile.fromMessage(list.getAsMessage(1));
		assertEquals("a.txt", first.name);
		assertEquals(5, first.length);
		assertEquals("b.txt", second.name);
		assertEquals(12, second.length);

		Message read = send(h, 1589723157, file(b, false), 6L, 100);
		assertEquals("there!", new String(read.getNextByteArray(), StandardCharsets.UTF_8));

		Message missing = send(h, 1589723157, file(tmp.resolve("none").toFile(), false), 0L, 10);
		assertEquals(FAILED, missing.getType());
	}
}
