package utils.swing.customlaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that paints its text anti-aliased. One shared instance serves every label.
 */
public class SHLabelUI extends BasicLabelUI {

    protected static final SHLabelUI shLabelUI = new SHLabelUI();

    public static ComponentUI createUI(JComponent c) {
        return shLabelUI;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paint(g, c);
    }
}
