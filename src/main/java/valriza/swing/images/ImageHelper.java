package valriza.swing.images;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scaling and conversion of images.
 */
public class ImageHelper {

    /**
     * Scales the image down, keeping its aspect ratio, to fit inside width x height; an image that
     * fits already is returned as it is.
     */
    public static BufferedImage scaleDownToFitInside(BufferedImage image, int width, int height, boolean highQuality) {
        int iw = image.getWidth(), ih = image.getHeight();
        if (iw <= width && ih <= height)
            return image;
        double ratio = Math.min(width / (double) iw, height / (double) ih);
        int w = Math.max(1, (int) Math.round(iw * ratio)), h = Math.max(1, (int) Math.round(ih * ratio));
        if (highQuality) {
            // Halving steps keep detail that one bilinear step from a much larger size would lose.
            BufferedImage current = toBufferedImageARGB(image);
            int cw = iw, ch = ih;
            while (cw / 2 >= w && ch / 2 >= h) {
                cw /= 2;
                ch /= 2;
                current = draw(current, cw, ch, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            return draw(current, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        return draw(image, w, h, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    private static BufferedImage draw(Image image, int w, int h, Object interpolation) {
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * The image as a TYPE_INT_ARGB BufferedImage; one of that type already is returned as it is.
     */
    public static BufferedImage toBufferedImageARGB(Image image) {
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_ARGB)
            return (BufferedImage) image;
        int w = image.getWidth(null), h = image.getHeight(null);
        return draw(image, Math.max(1, w), Math.max(1, h), RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }
}
