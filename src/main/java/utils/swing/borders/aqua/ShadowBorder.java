package utils.swing.borders.aqua;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.border.Border;

/**
 * A soft drop shadow: the shape a painter draws is blurred, faded and drawn offset around the
 * content; a second painter may draw over the content area afterwards.
 */
public class ShadowBorder implements Border {

    public interface Painter {
        void paint(Graphics g, int x, int y, int w, int h);
    }

    private final Painter before, after;
    private final int xOffset, yOffset;
    private final float spread, opacity;
    private final int blur;

    public ShadowBorder(Painter before, Painter after, int xOffset, int yOffset, float spread, float opacity, int blur) {
        this.before = before;
        this.after = after;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.spread = spread;
        this.opacity = opacity;
        this.blur = Math.max(1, blur);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Insets in = getBorderInsets(c);
        int cw = width - in.left - in.right, ch = height - in.top - in.bottom;
        if (cw <= 0 || ch <= 0)
            return;
        if (before != null) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = img.createGraphics();
            before.paint(ig, in.left + xOffset, in.top + yOffset, cw, ch);
            ig.dispose();
            img = blur(img);
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, opacity * spread)));
            g2d.drawImage(img, x, y, null);
            g2d.dispose();
        }
        if (after != null)
            after.paint(g, x + in.left, y + in.top, cw, ch);
    }

    private BufferedImage blur(BufferedImage img) {
        int size = blur * 2 + 1;
        float[] data = new float[size];
        java.util.Arrays.fill(data, 1f / size);
        BufferedImage h = new ConvolveOp(new Kernel(size, 1, data), ConvolveOp.EDGE_NO_OP, null).filter(img, null);
        return new ConvolveOp(new Kernel(1, size, data), ConvolveOp.EDGE_NO_OP, null).filter(h, null);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(blur + Math.max(0, -yOffset), blur + Math.max(0, -xOffset), blur + Math.max(0, yOffset), blur + Math.max(0, xOffset));
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
