/*
 * Arrow button for scroll bars that paints itself entirely. It draws a panel-coloured background,
 * then two border lines on the edges that continue the track's edge lines, then an upward chevron
 * built once in the constructor and rotated about the button's centre to face its direction.
 * Colours come from the theme current at creation. The preferred size is a square of the width
 * passed in.
 */
package utils.swing.customlaf;

import static utils.swing.customlaf.SHStyle.PANEL_BACKGROUND_MEDIUM;
import static utils.swing.customlaf.SHUI.SCROLL_BUTTON_ARROW;
import static utils.swing.customlaf.SHUI.TRACK_LINE;
import static utils.swing.customlaf.SimpleHelpLookAndFeel.scale;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.plaf.basic.BasicArrowButton;

public class SHScrollButton extends BasicArrowButton {

    private final int buttonWidth;

    private final GeneralPath arrowPath;

    private SHStyle.ColorType colorType = SHStyle.ColorType.getCurrent();

    public SHScrollButton(int orientation, int width) {
        super(orientation);

        buttonWidth = width;

        // No border and non-opaque, because paint covers the whole bounds itself.
        setBorder(null);
        setOpaque(false);

        setRolloverEnabled(true);
        setMargin(new ScaledInsets(0, 0, 0, 0));

        // With arrowWidth 6 the chevron has the points (-3, 1.5), (0, -1.5) and (3, 1.5): an open
        // V, 6 wide and 3 tall, pointing up and centred on the origin.
        float arrowWidth = scale(6);

        arrowPath = new GeneralPath();
        arrowPath.moveTo(-arrowWidth / 2f, arrowWidth / 4f);
        arrowPath.lineTo(0f, -arrowWidth / 4f);
        arrowPath.lineTo(arrowWidth / 2f, arrowWidth / 4f);
    }

    @Override
    public void paint(Graphics g) {

        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        SHButtonUI.getBorderStrokeWidth();

        g2d.setStroke(SHButtonUI.getBorderStroke());

        g2d.setColor(PANEL_BACKGROUND_MEDIUM.get(colorType));
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setColor(TRACK_LINE.get(colorType));

        // EAST and WEST buttons belong to a horizontal bar, so they get top and bottom lines;
        // NORTH and SOUTH buttons get left and right lines.
        if (getDirection() != NORTH && getDirection() != SOUTH) {

            g2d.draw(new Line2D.Float(0f, getHeight(), getWidth(), getHeight()));
            g2d.draw(new Line2D.Float(0f, 0f, getWidth(), 0f));
        } else {
            g2d.draw(new Line2D.Float(getWidth(), 0f, getWidth(), getHeight()));
            g2d.draw(new Line2D.Float(0f, 0f, 0f, getHeight()));
        }

        g2d.setColor(SCROLL_BUTTON_ARROW.get(colorType));
        g2d.setStroke(new BasicStroke(scale(1f)));

        // the arrow path points up; rotate it to face the button's direction
        final double theta;

        if (getDirection() == SOUTH) {
            theta = Math.PI;

        } else if (getDirection() == WEST) {
            // 3π/2 turns the upward chevron 270 degrees clockwise on screen, so it faces left.
            theta = Math.PI * 3d / 2d;

        } else if (getDirection() == EAST) {
            // EAST uses π/2: Java2D's y-down coordinates turn positive angles clockwise, so the
            // upward chevron faces right.
            theta = Math.PI / 2d;
        } else {
            theta = 0;
        }

        AffineTransform oldTransform = g2d.getTransform();

        try {
            // Translating to the centre first makes the rotation, and the chevron's centring,
            // relative to the button's middle.
            g2d.translate((double) getWidth() / 2d, (double) getHeight() / 2d);
            g2d.rotate(theta, 0d, 0d);
            g2d.draw(arrowPath);
        } finally {
            g2d.setTransform(oldTransform);
        }

    }

    @Override
    public Dimension getPreferredSize() {

        // Square whatever the direction; SHScrollBarUI passes the scroll bar width, so the buttons
        // match the bar's thickness.
        return new Dimension(buttonWidth, buttonWidth);
    }
}
