package utils.swing.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

import utils.swing.customlaf.SHLF;
import utils.swing.icons.colorproviders.ColorProvider;
import utils.swing.icons.colorproviders.HueColourProvider;

/**
 * A busy indicator: concentric arcs turning at different speeds until switched off.
 */
public class InfiniteCircularProgressIcon implements Icon {

    private final int width, height;
    private ColorProvider colorProvider = new HueColourProvider(new Color(80, 127, 186));
    private int arcRadius, arcThickness;
    private int ringCount = 1;
    private Color[] ringColors;
    private double angle;
    private JComponent updateComponent;
    private final Timer timer = new Timer(40, e -> tick());

    public InfiniteCircularProgressIcon(int width, int height) {
        this.width = SHLF.scale(width);
        this.height = SHLF.scale(height);
        this.arcRadius = Math.min(this.width, this.height) / 2 - 1;
        this.arcThickness = Math.max(1, SHLF.scale(2));
        reinitRingCount(1);
    }

    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
        reinitRingCount(ringCount);
    }

    public void setArcDimensions(int radius, int thickness) {
        this.arcRadius = radius;
        this.arcThickness = thickness;
    }

    public void reinitRingCount(int count) {
        ringCount = Math.max(1, count);
        ringColors = new Color[ringCount];
        for (int i = 0; i < ringCount; i++)
            ringColors[i] = colorProvider.nextColor((i + 0.5) / ringCount);
    }

    public void setUpdateComponent(JComponent updateComponent) {
        this.updateComponent = updateComponent;
    }

    public void switchOn() {
        timer.start();
    }

    public void switchOff() {
        timer.stop();
    }

    private void tick() {
        angle = (angle + 9) % 360;
        if (updateComponent != null)
            updateComponent.repaint();
        if (updateComponent != null && !updateComponent.isDisplayable() && angle == 0)
            timer.stop();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(arcThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = x + width / 2, cy = y + height / 2;
            for (int i = 0; i < ringCount; i++) {
                int r = arcRadius - i * (arcThickness + 1);
                if (r <= 0)
                    break;
                g2d.setColor(ringColors[i]);
                int start = (int) (angle * (i + 1) * (i % 2 == 0 ? 1 : -1));
                g2d.drawArc(cx - r, cy - r, r * 2, r * 2, start, 270);
            }
        } finally {
            g2d.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
