/*
 * Separator UI that draws a horizontal separator as one line across the full width, at the
 * vertical middle, in the foreground colour. Vertical separators are painted by BasicSeparatorUI.
 * Preferred and minimum sizes are both a scaled 6 units across the separator and 0 along it.
 */
package utils.swing.customlaf;

import static utils.swing.customlaf.SimpleHelpLookAndFeel.scale;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class SHSeparatorUI extends BasicSeparatorUI {

    public static ComponentUI createUI(JComponent c) {

        return new SHSeparatorUI();
    }

    @Override
    public void installUI(JComponent c) {
        // ComponentUI.update fills an opaque component's background before paint, so the line sits
        // on the separator's own background.
        c.setOpaque(true);
        super.installUI(c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {

        JSeparator separator = (JSeparator) c;

        if (separator.getOrientation() == SwingConstants.HORIZONTAL) {

            g.setColor(c.getForeground());

            // At the 6-unit preferred height and scale factor 1, y is 3, which centres the line.
            int y = c.getHeight() / 2;

            g.drawLine(0, y, c.getWidth(), y);
        } else {
            super.paint(g, c);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        if (((JSeparator) c).getOrientation() == SwingConstants.VERTICAL) {
            return new Dimension(scale(6), 0);
        } else {
            return new Dimension(0, scale(6));
        }
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        if (((JSeparator) c).getOrientation() == SwingConstants.VERTICAL) {
            return new Dimension(scale(6), 0);
        } else {
            return new Dimension(0, scale(6));
        }
    }
}
