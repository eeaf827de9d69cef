package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A rounded outline with the inside of the shape filled in a background colour, so a
 * non-opaque component gets a rounded background; padding is added inside the line.
 */
public class RoundRectBorder extends AbstractBorder {

    private final Color color;
    private final int radius;
    private final int padding;
    private final Color background;
    private float width = 1f;

    public RoundRectBorder(Color color, int radius, int padding, Color background) {
        this.color = color;
        this.radius = radius;
        this.padding = padding;
        this.background = background;
    }

    public RoundRectBorder setWidth(float width) {
        this.width = width;
        return this;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            float half = width / 2f;
            RoundRectangle2D shape = new RoundRectangle2D.Float(x + half, y + half, w - width, h - width, radius * 2, radius * 2);
            if (background != null) {
                g2d.setColor(background);
                g2d.fill(shape);
            }
            if (width > 0 && color != null) {
                g2d.setColor(color);
                g2d.setStroke(new BasicStroke(width));
                g2d.draw(shape);
            }
        } finally {
            g2d.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        int i = (int) Math.ceil(width) + padding + radius / 3;
        insets.set(i, i, i, i);
        return insets;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }
}
