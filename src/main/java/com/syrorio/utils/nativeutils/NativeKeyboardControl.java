package com.syrorio.utils.nativeutils;

import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.nativeutils.linux.KeySymToUnicodeMapper;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.function.Supplier;

/**
 * Types on this machine's desktop through java.awt.Robot: key codes as they come, and characters
 * through their key code with Shift where a US layout needs it, or on Linux through a dead key and
 * a base key found with {@link KeySymToUnicodeMapper}.
 */
public class NativeKeyboardControl implements JavaOnlyPlugin {

	public static NativeKeyboardControl getInstance(NativePluginLoader.InitialisationContext context) {
		return NativePluginLoader.getInstance(NativeKeyboardControl.class, context, new Supplier[]{NativeKeyboardControl::new});
	}

	public static boolean isAvailable() {
		return getInstance(NativePluginLoader.InitialisationContext.DEFAULT) != null;
	}

	private final Robot robot;
	private final LinkedHashSet<Integer> down = new LinkedHashSet<Integer>();

	public NativeKeyboardControl() {
		try {
			robot = new Robot();
		} catch (Exception x) {
			throw new UnsupportedOperationException("No keyboard control: " + x);
		}
	}

	public boolean getNumLockState() {
		return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK);
	}

	public void setNumLock(boolean on) {
		setLock(KeyEvent.VK_NUM_LOCK, on);
	}

	public void setCapsLock(boolean on) {
		setLock(KeyEvent.VK_CAPS_LOCK, on);
	}

	public void setScrollLock(boolean on) {
		setLock(KeyEvent.VK_SCROLL_LOCK, on);
	}

	private void setLock(int key, boolean on) {
		if (Toolkit.getDefaultToolkit().getLockingKeyState(key) != on) {
			tap(key);
		}
	}

	public synchronized void handleKeyRequest(KeyRequest req) {
		if (req.charIsValid() && (req.preferMappedMode || !req.javaKeycodeIsValid())) {
			if (req.keyPressed) typeChar(req.characterTyped);
			return;
		}
		if (!req.javaKeycodeIsValid()) {
			System.out.println("[NativeKeyboardControl] Nothing to type for " + req);
			return;
		}
		if (req.keyPressed) {
			press(req.javaKeycode);
			if (req.andRelease) release(req.javaKeycode);
		} else {
			release(req.javaKeycode);
		}
	}

	/** Characters typed with Shift on a US layout, and the characters of the same keys without it. */
	private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?", UNSHIFTED = "`1234567890-=[]\\;',./";

	private void typeChar(int c) {
		int shifted = SHIFTED.indexOf(c);
		int code = KeyEvent.getExtendedKeyCodeForChar(shifted >= 0 ? UNSHIFTED.charAt(shifted) : c);
		if (code != KeyEvent.VK_UNDEFINED) {
			boolean shift = Character.isUpperCase(c) || shifted >= 0;
			if (shift) press(KeyEvent.VK_SHIFT);
			tap(code);
			if (shift) release(KeyEvent.VK_SHIFT);
			return;
		}
		// an accented letter: its dead key, then the base letter
		String names = KeySymToUnicodeMapper.INSTANCE.getKeySymNamesFor(c);
		String[] parts = names == null ? null : KeySymToUnicodeMapper.INSTANCE.splitToUseADeadKey(names.split(",")[0]);
		if (parts != null) {
			int dead = deadKeyCode(parts[0]);
			if (dead != KeyEvent.VK_UNDEFINED) {
				tap(dead);
				if (parts[1].length() == 1) {
					typeChar(parts[1].charAt(0));
				} else if (parts[1].equals(parts[0])) {
					tap(dead);
				}
				return;
			}
		}
		System.out.println("[NativeKeyboardControl] No key for character " + c);
	}

	private static int deadKeyCode(String keysym) {
		try {
			return KeyEvent.class.getField("VK_" + keysym.toUpperCase()).getInt(null);
		} catch (Exception x) {
			return KeyEvent.VK_UNDEFINED;
		}
	}

	private void tap(int code) {
		press(code);
		release(code);
	}

	private void press(int code) {
		try {
			robot.keyPress(code);
			down.add(code);
		} catch (IllegalArgumentException x) {
			System.out.println("[NativeKeyboardControl] Key " + code + " cannot be pressed: " + x.getMessage());
		}
	}

	private void release(int code) {
		try {
			robot.keyRelease(code);
		} catch (IllegalArgumentException x) {
			System.out.println("[NativeKeyboardControl] Key " + code + " cannot be released: " + x.getMessage());
		}
		down.remove(code);
	}

	/** Releases every key still held down. */
	public synchronized void cleanup() {
		for (Integer code : down.toArray(new Integer[0])) release(code);
	}
}
