/*
 * Draws a drop shadow for components of any size by painting one shadow into a fixed-size image
 * and then copying pieces of that image. The constructor renders the shared ShadowBorder once into
 * the static cachedImage. paintBorder copies the image's corner regions unchanged and repeats
 * short strips from its edges to fill whatever length lies between the corners, so the painting
 * cost of the shadow does not grow with the component size. Insets and opacity come straight from
 * the wrapped ShadowBorder.
 */
package utils.swing.borders.aqua;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

import utils.swing.customlaf.SimpleHelpLookAndFeel;

public class SlicedShadowBorder implements Border {
    /**
     * Declared before INSTANCE, so it already exists when the constructor runs during class
     * initialization.
     */
    private final static ShadowBorder shadowBorder = getShadowBorderInstance();
    private final static Border INSTANCE = new SlicedShadowBorder();
    /**
     * Shared by all instances; each construction replaces it, and paintBorder reads whichever
     * image was made last.
     */
    private static BufferedImage cachedImage;
    private final static int BORDER = SimpleHelpLookAndFeel.scale(50);

    public SlicedShadowBorder() {
        Insets insets = shadowBorder.getBorderInsets(null);
        int minWidth = insets.left + insets.right + 2 * BORDER + SimpleHelpLookAndFeel.scale(100);
        int minHeight = insets.top + insets.bottom + 2 * BORDER + SimpleHelpLookAndFeel.scale(100);

        cachedImage = new BufferedImage(minWidth, minHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics g = cachedImage.createGraphics();
        try {
            shadowBorder.paintBorder(null, g, 0, 0, minWidth, minHeight);
        } finally {
            g.dispose();
        }
    }

    private static ShadowBorder getShadowBorderInstance() {
        ShadowBorder.Painter before = (g, x, y, w, h) -> {
            g.setColor(new Color(0, 0, 0, 196));
            g.fillRoundRect(x, y, w, h, SimpleHelpLookAndFeel.scale(16), SimpleHelpLookAndFeel.scale(16));
            // Overpaints the bottom strip so that only the top corners stay rounded.
            g.fillRect(x, y + h - SimpleHelpLookAndFeel.scale(16), w, SimpleHelpLookAndFeel.scale(16));
        };

        return new ShadowBorder(before, null, 0, SimpleHelpLookAndFeel.scale(7), 1.1f, 0.6f, 20);
    }

    public static Border getInstance() {
        return INSTANCE;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Insets insets = shadowBorder.getBorderInsets(null);

        // Each corner piece is the inset plus two inner-wide bands; the rest of each edge is
        // filled from inner-wide strips.
        int inner = SimpleHelpLookAndFeel.scale(20);
        int[] xGaps = { insets.left, inner, inner, insets.right };
        int[] yGaps = { insets.top, inner, inner, insets.bottom };
        int dx = x;
        int sx = 0;
        for (int xGapIndex = 0; xGapIndex < xGaps.length; xGapIndex++) {
            // From the third column on, both destination and source jump to the far side, so the
            // last two columns stay anchored to the right edge. Example at scale 1, with width 300
            // and left and right insets of 10: destination columns start at x, x+10, x+270 and
            // x+290.
            if (xGapIndex == 2) {
                dx = x + width - xGaps[2] - xGaps[3];
                sx = cachedImage.getWidth() - xGaps[2] - xGaps[3];
            }
            int dy = y;
            int sy = 0;
            for (int yGapIndex = 0; yGapIndex < yGaps.length; yGapIndex++) {
                if (yGapIndex == 2) {
                    dy = y + height - yGaps[2] - yGaps[3];
                    sy = cachedImage.getHeight() - yGaps[2] - yGaps[3];
                }
                g.drawImage(cachedImage, dx, dy, dx + xGaps[xGapIndex], dy + yGaps[yGapIndex], sx, sy, sx + xGaps[xGapIndex], sy + yGaps[yGapIndex], null);
                dy += yGaps[yGapIndex];
                sy += yGaps[yGapIndex];
            }
            dx += xGaps[xGapIndex];
            sx += xGaps[xGapIndex];
        }

        // Tile the stretchable middle parts of the left and right edges
        for (int yy = y + yGaps[0] + yGaps[1], maxYY = y + height - yGaps[2] - yGaps[3]; yy < maxYY; ) {
            // The band just below the top-left corner piece is copied repeatedly, and the final
            // step is shortened so tiling stops exactly at the bottom corner pieces; a 45-pixel
            // gap takes steps of 20, 20 and 5.
            int step = Math.min(inner, maxYY - yy);
            g.drawImage(cachedImage, x, yy, x + xGaps[0], yy + step, 0, yGaps[0] + yGaps[1], xGaps[0], yGaps[0] + yGaps[1] + step, null);
            g.drawImage(cachedImage, x + width - insets.right, yy, x + width, yy + step, cachedImage.getWidth() - insets.right, yGaps[0] + yGaps[1], cachedImage.getWidth(), yGaps[0] + yGaps[1] + step, null);
            yy += step;
        }

        // Tile the stretchable middle parts of the top and bottom edges
        for (int xx = x + xGaps[0] + xGaps[1], maxXX = x + width - xGaps[2] - xGaps[3]; xx < maxXX; ) {
            int step = Math.min(inner, maxXX - xx);
            g.drawImage(cachedImage, xx, y, xx + step, y + yGaps[0], xGaps[0] + xGaps[1], 0, xGaps[0] + xGaps[1] + step, yGaps[0], null);
            g.drawImage(cachedImage, xx, y + height - insets.bottom, xx + step, y + height, xGaps[0] + xGaps[1], cachedImage.getHeight() - insets.bottom, xGaps[0] + xGaps[1] + step, cachedImage.getHeight(), null);
            xx += step;
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return shadowBorder.getBorderInsets(c);
    }

    @Override
    public boolean isBorderOpaque() {
        return shadowBorder.isBorderOpaque();
    }
}
