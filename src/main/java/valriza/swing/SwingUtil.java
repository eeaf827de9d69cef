package valriza.swing;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Size helpers for components laid out by preferred size.
 */
public class SwingUtil {

    /**
     * Fixes a component's width at its preferred height.
     */
    public static void setWidth(JComponent c, int width) {
        setSize(c, width, c.getPreferredSize().height);
    }

    /**
     * Sets preferred, minimum and maximum size alike, so layouts keep the component at that size.
     */
    public static void setSize(JComponent c, int width, int height) {
        Dimension d = new Dimension(width, height);
        c.setPreferredSize(d);
        c.setMinimumSize(d);
        c.setMaximumSize(d);
    }
}
