package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A grey outline with a two pixel shadow fading out to the right and below.
 */
public class SimpleShadowBorder extends AbstractBorder {

    private static final int SHADOW = 2;
    private final boolean outline;

    /**
     * @param outline whether to draw the grey line around the content as well as the shadow
     */
    public SimpleShadowBorder(boolean outline) {
        this.outline = outline;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color old = g.getColor();
        for (int i = 0; i < SHADOW; i++) {
            g.setColor(new Color(0, 0, 0, 90 - i * 40));
            g.drawLine(x + w + i, y + SHADOW + i, x + w + i, y + h + i);
            g.drawLine(x + SHADOW + i, y + h + i, x + w + i, y + h + i);
        }
        g.setColor(outline ? Color.GRAY : new Color(0, 0, 0, 60));
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(old);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
    }
}
