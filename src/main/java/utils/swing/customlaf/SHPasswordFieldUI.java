package utils.swing.customlaf;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field UI with the text field height and a bullet echo character.
 */
public class SHPasswordFieldUI extends BasicPasswordFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new SHPasswordFieldUI();
    }

    public static char getEchoChar() {
        return '\u2022';
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        ((JPasswordField) getComponent()).setEchoChar(getEchoChar());
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        d.height = Math.max(d.height, SHUI.TEXT_FIELD_HEIGHT);
        return d;
    }
}
