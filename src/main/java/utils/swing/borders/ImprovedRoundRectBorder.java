package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A rounded outline that paints only outside the content area: the corners outside the shape in
 * the outer colour, the ring between the line and the content in the inner colour, and an
 * optional shadow below.
 */
public class ImprovedRoundRectBorder extends AbstractBorder {

    private final Color lineColor;
    private final Color outerColor;
    private final Color innerColor;
    private float width = 1f;
    private int radius = 6;
    private Insets shadowInsets = new Insets(0, 0, 0, 0);
    private Color shadowColor;

    public ImprovedRoundRectBorder(Color lineColor, Color outerColor, Color innerColor) {
        this.lineColor = lineColor;
        this.outerColor = outerColor;
        this.innerColor = innerColor;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setShadow(Insets shadowInsets, Color shadowColor) {
        this.shadowInsets = shadowInsets;
        this.shadowColor = shadowColor;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Insets in = getBorderInsets(c);
            Rectangle content = new Rectangle(x + in.left, y + in.top, w - in.left - in.right, h - in.top - in.bottom);
            int sx = x + shadowInsets.left, sy = y + shadowInsets.top;
            int sw = w - shadowInsets.left - shadowInsets.right, sh = h - shadowInsets.top - shadowInsets.bottom;
            float half = width / 2f;
            RoundRectangle2D shape = new RoundRectangle2D.Float(sx + half, sy + half, sw - width, sh - width, radius * 2, radius * 2);

            Area outside = new Area(new Rectangle(x, y, w, h));
            outside.subtract(new Area(shape));
            outside.subtract(new Area(content));
            if (outerColor != null && outerColor.getAlpha() > 0) {
                g2d.setColor(outerColor);
                g2d.fill(outside);
            }
            if (shadowColor != null) {
                Area shadow = new Area(new RoundRectangle2D.Float(x + half, y + half, w - width, h - width, radius * 2, radius * 2));
                shadow.subtract(new Area(shape));
                g2d.setColor(shadowColor);
                g2d.fill(shadow);
            }
            Area ring = new Area(shape);
            ring.subtract(new Area(content));
            if (innerColor != null) {
                g2d.setColor(innerColor);
                g2d.fill(ring);
            }
            if (width > 0 && lineColor != null) {
                g2d.setColor(lineColor);
                g2d.setStroke(new BasicStroke(width));
                g2d.draw(shape);
            }
        } finally {
            g2d.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        int i = (int) Math.ceil(width) + radius / 3;
        insets.set(i + shadowInsets.top, i + shadowInsets.left, i + shadowInsets.bottom, i + shadowInsets.right);
        return insets;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }
}
