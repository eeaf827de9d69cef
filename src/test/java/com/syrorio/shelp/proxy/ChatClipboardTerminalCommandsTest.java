package com.syrorio.shelp.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Chat, clipboard and terminal commands of the console against a live customer app on this display. */
class ChatClipboardTerminalCommandsTest {

	@TempDir
	Path tmp;

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void chatClipboardAndTerminal() throws Exception {
		try (LiveSession live = new LiveSession(tmp, false, false)) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			String put = "put-" + System.nanoTime();
			live.server.command("clip put " + put);
			assertEquals(put, clipboard.getData(DataFlavor.stringFlavor));

			String set = "set-" + System.nanoTime();
			clipboard.setContents(new StringSelection(set), null);
			// the customer's toolkit learns of the new owner from the X server a little later
			String got = live.server.command("clip get");
			for (int i = 0; i < 20 && !got.contains(set); i++) {
				Thread.sleep(250);
				got = live.server.command("clip get");
			}
			assertTrue(got.contains(set), got);

			String chat = "hello-" + System.nanoTime();
			String answer = live.server.command("chat " + chat);
			assertTrue(answer.contains(chat), answer);

			live.server.command("term open");
			String output = live.server.command("term send echo $((6*7))");
			assertTrue(output.contains("42"), output);
			live.server.command("term close");
		}
	}
}
