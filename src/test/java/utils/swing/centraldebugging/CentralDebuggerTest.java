package utils.swing.centraldebugging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.syrorio.CentralDebugging;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb): skipped when headless. */
class CentralDebuggerTest {

	@Test
	void appliedSwitchReachesAnIntField() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		CentralDebugger[] debugger = new CentralDebugger[1];
		SwingUtilities.invokeAndWait(() -> debugger[0] = new CentralDebugger(CentralDebugging.getInstance(), ".", "test"));
		try {
			SwingUtilities.invokeAndWait(() -> {
				JLabel label = (JLabel) find(debugger[0], c -> c instanceof JLabel && "SCR_RLE_MAX".equals(((JLabel) c).getText()));
				((JTextField) find(label.getParent(), c -> c instanceof JTextField)).setText("7");
				((JButton) find(debugger[0], c -> c instanceof JButton && "Apply".equals(((JButton) c).getText()))).doClick();
			});
			assertEquals(7, CentralDebugging.SCR_RLE_MAX);
		} finally {
			CentralDebugging.SCR_RLE_MAX = -1;
			SwingUtilities.invokeAndWait(debugger[0]::dispose);
		}
	}

	private static Component find(Container in, Predicate<Component> match) {
		for (Component c : in.getComponents()) {
			if (match.test(c)) return c;
			Component inner = c instanceof Container ? find((Container) c, match) : null;
			if (inner != null) return inner;
		}
		return null;
	}
}
