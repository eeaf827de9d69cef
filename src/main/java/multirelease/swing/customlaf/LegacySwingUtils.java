package multirelease.swing.customlaf;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Swing text helpers that older releases reached through internal classes; here the public API.
 */
public class LegacySwingUtils
{
    public static FontMetrics getFontMetrics(JComponent c, Graphics g)
    {
        return c.getFontMetrics(g.getFont());
    }

    /**
     * Draws text at x, y (baseline) with the character at underlinedIndex underlined; -1 for none.
     */
    public static void drawStringUnderlineCharAt(JComponent c, Graphics g, String text, int underlinedIndex, int x, int y)
    {
        BasicGraphicsUtils.drawStringUnderlineCharAt(c, (Graphics2D)g, text, underlinedIndex, x, y);
    }

    /**
     * True when the screen draws two or more device pixels per user-space unit.
     */
    public static boolean isRetina(GraphicsDevice device)
    {
        return device.getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2.0;
    }
}
