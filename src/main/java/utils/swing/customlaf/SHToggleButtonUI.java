/*
 * A toggle-button UI that reuses the button UI under the "ToggleButton." property prefix and, on
 * creation, turns on rollover and makes the button non-opaque.
 */
package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.ComponentUI;

public class SHToggleButtonUI extends SHButtonUI {

    @Override
    protected String getPropertyPrefix() {
        return "ToggleButton.";
    }

    public static ComponentUI createUI(JComponent c) {
        JToggleButton b = (JToggleButton) c;
        b.setRolloverEnabled(true);
        c.setOpaque(false);
        // Removing first leaves only one registration even if createUI runs again for the same
        // component.
        c.removePropertyChangeListener("opaque", opaqueListener);
        c.addPropertyChangeListener("opaque", opaqueListener);
        return new SHToggleButtonUI();
    }
}
