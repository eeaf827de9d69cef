package com.syrorio.shelp.customer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.swing.SwingUtilities;

import dortanix.jwutils.swing.JWAutomate;

/**
 * Starts the customer app as the launcher does, in this process, and acts as its user on one
 * command a line from standard input, answering each with a line "[CustomerUser] ...":
 * "click TEXT" (once that button shows and is enabled), "state TEXT" (whether that button is
 * enabled), "type TEXT|TEXT|..." (the showing text fields that take input, top to bottom),
 * "fields" (how many take input now), "label TEXT" (once a label with that text shows); "not
 * shown" after 20 s.
 */
public class CustomerUser {

	public static void main(String[] args) throws Exception {
		Thread app = new Thread(() -> {
			try {
				CustomerStandalone.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "CustomerApp");
		app.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = (line + " ").split(" ", 2);
			String answer;
			try {
				answer = act(words[0], words[1].trim());
			} catch (Exception e) {
				answer = "failed: " + e;
			}
			System.out.println("[CustomerUser] " + answer);
		}
	}

	public static String act(String verb, String text) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		while (true) {
			AtomicReference<String> done = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> done.set(tryAct(verb, text)));
			if (done.get() != null || System.currentTimeMillis() > until) {
				return done.get() != null ? done.get() : "not shown";
			}
			Thread.sleep(200);
		}
	}

	/** @return What was done, or null when the screen does not show it yet. */
	static String tryAct(String verb, String text) {
		for (Window window : Window.getWindows()) {
			if (!window.isShowing()) continue;
			if (verb.equals("click") || verb.equals("state")) {
				for (JComponent button : JWAutomate.findAll(window, text, AbstractButton.class)) {
					if (button.isShowing() && ((AbstractButton) button).getText().equals(text)) {
						if (verb.equals("state")) return button.isEnabled() ? "enabled" : "disabled";
						if (!button.isEnabled()) continue;
						((AbstractButton) button).doClick();
						return "clicked " + text;
					}
				}
			} else if (verb.equals("type") || verb.equals("fields")) {
				List<JTextComponent> fields = new ArrayList<>();
				for (JComponent field : JWAutomate.findAll(window, JTextComponent.class)) {
					if (field.isShowing() && field.isEnabled() && ((JTextComponent) field).isEditable()) fields.add((JTextComponent) field);
				}
				if (verb.equals("fields")) return String.valueOf(fields.size());
				String[] values = text.split("\\|");
				if (fields.size() != values.length) continue;
				fields.sort((a, b) -> a.getLocationOnScreen().y != b.getLocationOnScreen().y ? a.getLocationOnScreen().y - b.getLocationOnScreen().y
						: a.getLocationOnScreen().x - b.getLocationOnScreen().x);
				for (int i = 0; i < values.length; i++) {
					JTextComponent field = fields.get(i);
					field.setText(values[i]);
					// the forms and the chat check their fields on a key
					field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
					field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
				}
				return "typed " + text;
			} else if (hasLabel(window, text)) {
				return "label " + text;
			}
		}
		return null;
	}

	static boolean hasLabel(Container parent, String text) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JLabel && c.isShowing() && text.equals(((JLabel) c).getText())) return true;
			if (c instanceof Container && hasLabel((Container) c, text)) return true;
		}
		return false;
	}
}
