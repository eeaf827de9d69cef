package com.syrorio.utils.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/** Reads and writes the local clipboard as an {@link SHClipboardState}: its text and its files. */
public class SHClipboardUtil {

	/** The clipboard's text (null for none) and file paths. */
	public static class SHClipboardState extends TypedSerialisableMessage {
		public String text;
		public String[] files = new String[0];

		@Override
		public Message toMessage() {
			Message m = super.toMessage();
			m.append(text != null);
			m.append(text == null ? "" : text);
			m.append(files);
			return m;
		}

		@Override
		public void loadFromMessage(Message m) {
			super.loadFromMessage(m);
			boolean hasText = m.getNextBoolean();
			text = m.getNextString();
			if (!hasText) text = null;
			files = m.getNextStringArray();
		}
	}

	/**
	 * Used on the event thread only, as Swing expects: the toolkit's clipboard set-up on another
	 * thread can deadlock with a window being built on the event thread.
	 */
	private static Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/** What the local clipboard holds now. */
	public static SHClipboardState getLocalState(SHClipboardState into) {
		return CompletableFuture.supplyAsync(() -> readLocalState(into), SwingUtilities::invokeLater).join();
	}

	@SuppressWarnings("unchecked")
	private static SHClipboardState readLocalState(SHClipboardState into) {
		into.text = null;
		into.files = new String[0];
		Clipboard cb = clipboard();
		try {
			if (cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
				List<File> list = (List<File>) cb.getData(DataFlavor.javaFileListFlavor);
				into.files = new String[list.size()];
				for (int i = 0; i < list.size(); i++) into.files[i] = list.get(i).getAbsolutePath();
			}
			if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				into.text = (String) cb.getData(DataFlavor.stringFlavor);
			}
		} catch (Exception x) {
			System.out.println("[SHClipboardUtil] Unable to read clipboard: " + x);
		}
		return into;
	}

	/** Puts the state's text on the local clipboard. */
	public static void setLocalState(SHClipboardState state) {
		if (state.text == null) return;
		StringSelection sel = new StringSelection(state.text);
		CompletableFuture.runAsync(() -> clipboard().setContents(sel, sel), SwingUtilities::invokeLater).join();
	}
}
