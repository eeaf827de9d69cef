package com.syrorio.utils.nativeutils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.nativeutils.linux.KeySymToUnicodeMapper;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Needs a display (Xvfb, whose layout is US): skipped when headless. */
class NativeKeyboardControlTest {

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void typedCharactersArriveUnchanged() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		String text = "!@#$%^&*()_+{}|:\"<>?~ Hello, World! a:b (x) `-=[]\\;',./ AZaz 0123456789";
		JFrame frame = new JFrame();
		JTextField field = new JTextField();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(field);
			frame.setSize(600, 60);
			frame.setVisible(true);
			field.requestFocus();
		});
		try {
			for (int i = 0; i < 100 && !field.isFocusOwner(); i++) Thread.sleep(50);
			// typed as InputServer hands the console's "key" command on
			for (char c : text.toCharArray()) {
				KeyRequest key = new KeyRequest(KeyEvent.VK_UNDEFINED, 0);
				key.characterTyped = c;
				key.preferMappedMode = true;
				NativeKeyboardControl.getInstance(NativePluginLoader.InitialisationContext.REMOTE).handleKeyRequest(key);
			}
			for (int i = 0; i < 100 && !text.equals(field.getText()); i++) Thread.sleep(50);
			assertEquals(text, field.getText());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** The dead key and base letter typeChar presses for a double-acute letter and for the accent alone. */
	@Test
	void doubleAcuteSplitsToItsOwnDeadKey() {
		KeySymToUnicodeMapper mapper = KeySymToUnicodeMapper.INSTANCE;
		assertArrayEquals(new String[] { "dead_doubleacute", "O" }, mapper.splitToUseADeadKey(mapper.getKeySymNamesFor('\u0150').split(",")[0]));
		assertArrayEquals(new String[] { "dead_doubleacute", "dead_doubleacute" }, mapper.splitToUseADeadKey(mapper.getKeySymNamesFor('\u02DD').split(",")[0]));
	}
}
