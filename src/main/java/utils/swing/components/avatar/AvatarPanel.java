package utils.swing.components.avatar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;

/**
 * Shows an avatar image (or a default one) cut to a circle, with an optional ring around it.
 */
public class AvatarPanel extends JPanel {

    private final int width, height;
    private final Image avatar;
    private final Image defaultImage;
    private final Color ringColor;

    public AvatarPanel(int width, int height, Image avatar, Image defaultImage, Color ringColor) {
        this.width = width;
        this.height = height;
        this.avatar = avatar;
        this.defaultImage = defaultImage;
        this.ringColor = ringColor;
        Dimension d = new Dimension(width, height);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Image image = avatar != null ? avatar : defaultImage;
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            Ellipse2D circle = new Ellipse2D.Float(0, 0, width - 1, height - 1);
            if (image != null) {
                g2d.clip(circle);
                g2d.drawImage(image, 0, 0, width, height, this);
                g2d.setClip(null);
            }
            if (ringColor != null) {
                g2d.setColor(ringColor);
                g2d.setStroke(new BasicStroke(1f));
                g2d.draw(circle);
            }
        } finally {
            g2d.dispose();
        }
    }
}
