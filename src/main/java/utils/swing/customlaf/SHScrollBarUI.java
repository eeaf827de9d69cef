/*
 * Scroll bar UI that paints a filled track with two edge lines and a rounded thumb, and uses
 * SHScrollButton for the arrow buttons. Painting goes through a per-UI BarUIPaintHelper: on each
 * paint, updateState receives the thumb bounds, component size, orientation, enabled and dragging
 * state, and rebuilds only those cached lines, thumb shape, fill paint or border colour whose
 * inputs changed. paintTrack must run before paintThumb because it is the call that refreshes the
 * helper. A custom track listener repaints on press and release and tracks whether the pointer is
 * over the thumb.
 */
package utils.swing.customlaf;

import static utils.swing.customlaf.SHUI.TRACK_FILL;
import static utils.swing.customlaf.SHUI.TRACK_LINE;
import static utils.swing.customlaf.SimpleHelpLookAndFeel.scale;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import utils.progtools.tuples.Bag4;
import utils.swing.customlaf.SHStyle.ColorType;
import utils.swing.customlaf.SHUI.ButtonColor;

public class SHScrollBarUI extends BasicScrollBarUI {

    /**
     * Read once at class load from UIManager; it is also the width and height of both arrow
     * buttons.
     */
    public static final int WIDTH = UIManager.getInt("ScrollBar.width");

    private final BarUIPaintHelper paintHelper = new BarUIPaintHelper();

    /**
     * -1 means the orientation has not been read yet; paint caches it on the first call, while the
     * helper is always given the live orientation.
     */
    private int orientation = -1;

    /**
     * Set by MyTrackListener; wasRollover holds the state at the last rollover repaint, so pointer
     * moves repaint only when the state flips.
     */
    private boolean isRollover = false;
    private boolean wasRollover = false;

    /**
     * Captured when the UI is created, so this instance keeps that theme's track colours for its
     * whole life.
     */
    private SHStyle.ColorType colorType = SHStyle.ColorType.getCurrent();

    public static ComponentUI createUI(JComponent c) {

        return new SHScrollBarUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        scrollbar.setBorder(null);
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return new SHScrollButton(orientation, WIDTH);
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return new SHScrollButton(orientation, WIDTH);
    }

    @Override
    public void paint(Graphics g, JComponent c) {

        if (orientation == -1) {
            orientation = scrollbar.getOrientation();
        }

        if (!c.isVisible()) {
            return;
        }

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // This one stroke serves both track lines drawn in paintTrack and the thumb outline drawn
        // in paintThumb.
        g2d.setStroke(BarUIPaintHelper.borderstroke);

        paintTrack(g2d, c);
        paintThumb(g2d);
    }

    private void paintTrack(Graphics2D g2d, JComponent c) {

        g2d.setColor(TRACK_FILL.get(colorType));
        g2d.fill(getTrackBounds());

        g2d.setColor(TRACK_LINE.get(colorType));

        // Must come before the getters below and before paintThumb. isDragging is set by
        // BasicScrollBarUI while the thumb is being dragged, and the light-theme paint depends on
        // it.
        paintHelper.updateState(getThumbBounds(), scrollbar.getOrientation(), c, isDragging);

        // For a vertical bar of 15 by 200, the first line runs from (15,0) to (15,200) and the
        // second from (0,0) to (0,200). A horizontal bar gets its bottom and top lines instead.
        g2d.draw(paintHelper.getFirstFloat());
        g2d.draw(paintHelper.getSecondFloat());
    }

    private void paintThumb(Graphics2D g2d) {

        Shape shape = paintHelper.getShape();

        g2d.setPaint(paintHelper.getThePaintObject());
        g2d.fill(shape);
        g2d.setColor(paintHelper.getTheColorObject());
        g2d.draw(shape);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected TrackListener createTrackListener() {
        return new MyTrackListener();
    }

    static class BarUIPaintHelper {

        @FunctionalInterface
        interface PaintGetter {

            public Paint getPaint(boolean isEnabled, int height, boolean isDragging);
        }

        /**
         * Used as both the arc width and the arc height of the thumb's rounded corners.
         */
        public static final int thumbArc = scale(2);
        public static final float strokeWidth = SHButtonUI.getBorderStrokeWidth();
        /**
         * The stroke is centred on the outline, so these insets keep the thumb's border inside the
         * thumb bounds.
         */
        public static final float strokeWidthDiv2 = strokeWidth / 2f;
        public static final float strokeWidthAdd = 1f + strokeWidth;

        public static final Stroke borderstroke = SHButtonUI.getBorderStroke();

        /**
         * The dark theme fills the thumb with a solid, darker shade of the blue border colour and
         * ignores all three arguments. The light theme uses SHButtonUI's fill for the thumb height
         * and dragging state.
         */
        private static final PaintGetter darkThemePaint = (e, h, d) -> SHUI.BUTTON_BLUE.border.darker();

        private static final PaintGetter lightThemePaint = (e, h, d) -> SHButtonUI.getFill(SHUI.BUTTON_NORMAL, e, h, d, false);

        private static final ButtonColor darkThemeColor = SHUI.BUTTON_BLUE;
        private static final ButtonColor lightThemeColor = SHUI.BUTTON_NORMAL;

        /**
         * These -1 sentinels make the first updateState see a size and orientation change, so the
         * lines are built on the first paint.
         */
        private float pastwidth = -1f;
        private float pastheight = -1f;
        private int pastorientation = -1;

        private Line2D.Float firstFloat;
        private Line2D.Float secondFloat;

        private Rectangle pastThumbBounds = null;

        private Shape shape;

        private PaintGetter currentPaintGetter;
        private ButtonColor currentColor;
        /**
         * Both start false, so a component that is disabled on the first paint triggers no
         * enableChange; its border colour is built because theColorObject is still null.
         */
        private boolean pastDragging, pastEnabled;

        private Color theColorObject;
        private Paint thePaintObject;

        private ColorType helperColorType;

        public BarUIPaintHelper() {

            // Starts in the theme that is current when the helper is created.
            switchTheme(ColorType.getCurrent());
        }

        private void switchTheme(ColorType theme) {

            helperColorType = theme;

            if (theme == ColorType.DARK) {
                currentPaintGetter = darkThemePaint;
                currentColor = darkThemeColor;
            } else {//light
                currentPaintGetter = lightThemePaint;
                currentColor = lightThemeColor;
            }
        }

        /**
         * Returns the start of the first line as (first, second) and the end of the second line as
         * (third, fourth). genFloats pairs them with the fixed corners (width, height) and (0, 0).
         */
        private Bag4<Float, Float, Float, Float> genFloatWH(int orientation, Float width, Float height) {

            Float w1, h1, w2, h2;

            if (orientation == JScrollBar.VERTICAL) {

                w1 = width;
                h1 = 0f;

                w2 = 0f;
                h2 = height;

            } else { //horiz
                w1 = 0f;
                h1 = height;

                w2 = width;
                h2 = 0f;

            }

            return new Bag4<>(w1, h1, w2, h2);
        }

        private void genFloats(int orientation, float width, float height) {

            Bag4<Float, Float, Float, Float> allFloats = genFloatWH(orientation, width, height);

            pastwidth = width;
            pastheight = height;
            pastorientation = orientation;

            firstFloat = new Line2D.Float(allFloats.first, allFloats.second, width, height);

            secondFloat = new Line2D.Float(0f, 0f, allFloats.third, allFloats.fourth);

        }

        /**
         * Vertical example with a stroke width of 1: bounds (0, 40, 15, 60) become x 0, y 40.5, w
         * 14.5, h 58. The shape shrinks by half a stroke across the bar and by a full stroke plus
         * one pixel along it.
         */
        private void genShape(Rectangle thumbBounds, int orientation) {

            double x = thumbBounds.x;
            double y = thumbBounds.y;
            double w = thumbBounds.width;
            double h = thumbBounds.height;

            if (orientation == JScrollBar.VERTICAL) {
                y += strokeWidthDiv2;

                w -= strokeWidthDiv2;
                h -= strokeWidthAdd;

            } else {
                x += strokeWidthDiv2;

                w -= strokeWidthAdd;
                h -= strokeWidthDiv2;

            }

            // Records the orientation here as well as in genFloats, so either rebuild marks the
            // new orientation as seen.
            pastorientation = orientation;
            pastThumbBounds = new Rectangle(thumbBounds);

            shape = new RoundRectangle2D.Double(x, y, w, h, thumbArc, thumbArc);
        }

        /**
         * enableChange is computed at the start of updateState, before genPaint and genColor both
         * store the new enabled state, so the two rebuilds see the same change.
         */
        private void genPaint(boolean isEnabled, int height, boolean isDragging) {

            thePaintObject = currentPaintGetter.getPaint(isEnabled, height, isDragging);

            pastEnabled = isEnabled;
            pastDragging = isDragging;
        }

        private void genColor(boolean isEnabled) {

            theColorObject = SHButtonUI.getBorderColor(currentColor, isEnabled);
            pastEnabled = isEnabled;
        }

        public void updateState(Rectangle currBound, int currOrientation,
                JComponent c, boolean isDragging) {

            float width = c.getWidth();
            float height = c.getHeight();
            boolean isEnabled = c.isEnabled();

            boolean enableChange = isEnabled != pastEnabled;
            boolean dragChange = isDragging != pastDragging;
            boolean changeOri = pastorientation != currOrientation;

            boolean changetheme
                    = (helperColorType == ColorType.DARK && currentPaintGetter == lightThemePaint)
                    || (helperColorType == ColorType.LIGHT && currentPaintGetter == darkThemePaint);

            // pastThumbBounds is null before the first genShape, so the first update always builds
            // the shape and the paint.
            boolean changebounds
                    = (pastThumbBounds == null || !currBound.equals(pastThumbBounds));

            if (changeOri
                    || width != pastwidth
                    || height != pastheight) {

                genFloats(currOrientation, width, height);
            }

            if (changeOri || changebounds) {
                genShape(currBound, currOrientation);
            }

            if (changetheme) {
                switchTheme(ColorType.DARK);
            }

            // The paint takes the thumb height, so any change of bounds rebuilds it, even one that
            // only moves the thumb.
            if (changetheme || enableChange || dragChange || changebounds) {
                genPaint(isEnabled, currBound.height, isDragging);
            }

            // The border colour ignores bounds and dragging, so it is rebuilt only for the theme,
            // the enabled state or a missing colour.
            if (changetheme || enableChange || theColorObject == null) {
                genColor(isEnabled);
            }

        }

        public Line2D.Float getFirstFloat() {
            return firstFloat;
        }

        public Line2D.Float getSecondFloat() {
            return secondFloat;
        }

        public Shape getShape() {
            return shape;
        }

        public Color getTheColorObject() {
            return theColorObject;
        }

        public Paint getThePaintObject() {
            return thePaintObject;
        }

    }

    /**
     * Press and release repaint the bar so the thumb paint, which depends on the dragging state,
     * is refreshed.
     */
    protected class MyTrackListener extends TrackListener {

        protected MyTrackListener() {
            super();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);

            scrollbar.repaint();
        }

        @Override
        public void mousePressed(MouseEvent e) {

            super.mousePressed(e);
            scrollbar.repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {

            // Entering resets both flags and sets isRollover if the pointer lands on the thumb,
            // without repainting. Because wasRollover stays false, the next move over the thumb
            // repaints.
            isRollover = false;
            wasRollover = false;

            if (getThumbBounds().contains(e.getX(), e.getY())) {
                isRollover = true;

            }
        }

        @Override
        public void mouseExited(MouseEvent e) {

            // Leaving the bar clears rollover and repaints only if the last repainted state was
            // rollover.
            isRollover = false;

            if (isRollover != wasRollover) {

                scrollbar.repaint();
                wasRollover = isRollover;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {

            // Dragging can set rollover but never clears it or repaints. The next move off the
            // thumb, or an exit, clears it.
            if (getThumbBounds().contains(e.getX(), e.getY())) {
                isRollover = true;
            }

            super.mouseDragged(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {

            // Repaints happen only on transitions. Moves that stay entirely inside or outside the
            // thumb leave wasRollover equal to isRollover, so they cause no repaint.
            if (getThumbBounds().contains(e.getX(), e.getY())) {
                isRollover = true;

                if (!wasRollover) {

                    scrollbar.repaint();
                    wasRollover = isRollover;
                }

            } else {
                isRollover = false;

                if (wasRollover) {

                    scrollbar.repaint();
                    wasRollover = isRollover;
                }
            }
        }
    }

}
