package utils.swing.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Paints an image as large as fits inside the panel, keeping its aspect ratio, centred.
 */
public class FitImagePanel extends JPanel {

    private Image image;

    public FitImagePanel() {
        setOpaque(false);
    }

    public FitImagePanel(Image image) {
        this();
        setImage(image);
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public Image getImage() {
        return image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null)
            return;
        int iw = image.getWidth(this), ih = image.getHeight(this);
        if (iw <= 0 || ih <= 0)
            return;
        Insets in = getInsets();
        int aw = getWidth() - in.left - in.right, ah = getHeight() - in.top - in.bottom;
        if (aw <= 0 || ah <= 0)
            return;
        double ratio = Math.min(aw / (double) iw, ah / (double) ih);
        int w = (int) (iw * ratio), h = (int) (ih * ratio);
        int x = in.left + (aw - w) / 2, y = in.top + (ah - h) / 2;
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawImage(image, x, y, w, h, this);
            postImagePaint(g2d, x, y, w, h);
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Called after the image is drawn, with the rectangle it was drawn in.
     */
    protected void postImagePaint(Graphics2D g2d, int x, int y, int w, int h) {
    }
}
