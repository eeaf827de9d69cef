package utils.swing.images;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import utils.swing.customlaf.SHLF;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Loads the images that TransformedImages name from the class path, renders SVGs at the
 * spec's scaled size and caches the results.
 */
public class ImageLoader {

    private static final ConcurrentHashMap<String, BufferedImage> cache = new ConcurrentHashMap<>();

    public static ImageIcon getImageIcon(TransformedImage image) {
        BufferedImage img = getAsImage(image);
        return img == null ? null : new ImageIcon(img);
    }

    public static BufferedImage getAsImage(TransformedImage image) {
        if (image == null)
            return null;
        return cache.computeIfAbsent(image.getCacheKey(), k -> load(image));
    }

    private static BufferedImage load(TransformedImage image) {
        String path = image.getPath();
        URL url = ImageLoader.class.getResource(path.startsWith("/") ? path : "/" + path);
        int size = image.getSize() > 0 ? SHLF.scale(image.getSize()) : 0;
        try {
            if (url == null) {
                System.out.println("[ImageLoader] Missing image " + path);
            } else if (ImageSpec.isSVG(path)) {
                SVGDocument doc = new SVGLoader().load(url);
                if (doc != null)
                    return renderSVG(doc, size, image.isHeightScale());
                System.out.println("[ImageLoader] Unable to parse " + path);
            } else {
                BufferedImage img = ImageIO.read(url);
                if (img != null)
                    return size > 0 ? resize(img, size, image.isHeightScale()) : img;
            }
        } catch (Throwable ex) {
            System.out.println("[ImageLoader] Unable to load " + path + ": " + ex);
        }
        int blank = size > 0 ? size : SHLF.scale(ImageSpec.DEFAULT_SIZE);
        return new BufferedImage(blank, blank, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Width and height for an image of w x h: fitted in a size x size box, or at height size.
     */
    private static int[] target(double w, double h, int size, boolean heightScale) {
        if (size <= 0 || w <= 0 || h <= 0)
            return new int[] {Math.max(1, (int) Math.ceil(w)), Math.max(1, (int) Math.ceil(h))};
        double ratio = heightScale ? size / h : Math.min(size / w, size / h);
        return new int[] {Math.max(1, (int) Math.round(w * ratio)), Math.max(1, (int) Math.round(h * ratio))};
    }

    private static BufferedImage renderSVG(SVGDocument doc, int size, boolean heightScale) {
        FloatSize s = doc.size();
        int[] wh = target(s.width, s.height, size, heightScale);
        BufferedImage img = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            doc.render(null, g, new ViewBox(0, 0, wh[0], wh[1]));
        } finally {
            g.dispose();
        }
        return img;
    }

    private static BufferedImage resize(BufferedImage src, int size, boolean heightScale) {
        int[] wh = target(src.getWidth(), src.getHeight(), size, heightScale);
        BufferedImage img = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(src, 0, 0, wh[0], wh[1], null);
        } finally {
            g.dispose();
        }
        return img;
    }
}
