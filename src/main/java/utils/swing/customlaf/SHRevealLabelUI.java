/*
 * Label UI that masks text: unless the label's "SH_REVEAL" client property is the string "SHOW",
 * both enabled and disabled text are painted as a fixed row of twelve password echo characters. A
 * fixed-length mask means the painted width does not follow the real text length. One shared
 * instance serves every label.
 */
package utils.swing.customlaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;

public class SHRevealLabelUI extends SHLabelUI {

    protected static final SHRevealLabelUI labelUI = new SHRevealLabelUI();

    private static final String hiddenString;

    static {
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < 12; i++) {
            sb.append(SHPasswordFieldUI.getEchoChar());
        }
        hiddenString = sb.toString();
    }

    public static ComponentUI createUI(JComponent c) {
        return labelUI;
    }

    @Override
    protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {

        Object clientProperty = l.getClientProperty("SH_REVEAL");

        // Reference comparison: it matches when the property was set with the literal "SHOW",
        // because literals are interned. Any other value, including null, paints the mask.
        if (clientProperty == "SHOW") {
            super.paintEnabledText(l, g, s, textX, textY);
        } else {
            super.paintEnabledText(l, g, hiddenString, textX, textY);
        }

    }

    @Override
    protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {

        Object clientProperty = l.getClientProperty("SH_REVEAL");

        if (clientProperty == "SHOW") {
            super.paintDisabledText(l, g, s, textX, textY);
        } else {
            super.paintDisabledText(l, g, hiddenString, textX, textY);
        }

    }

}
