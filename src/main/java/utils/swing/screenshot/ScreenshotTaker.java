/*
 * Lets the user pick Swing components with the mouse and save the picked area of a root pane as a
 * PNG. A global AWT listener tracks SHIFT from key events. Mouse moves outline the component under
 * the cursor, and SHIFT-presses add its bounds, in root-pane coordinates, to a per-pane list. Each
 * root pane gets a RootPaneAdditions entry on first use, which installs a transparent
 * BorderedPanel to draw the outline and the selection. When SHIFT goes up with any selection
 * present, each pane with selections is printed at double scale to a file in the Desktop folder.
 * die removes the listener and all overlays.
 */
package utils.swing.screenshot;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;

/**
 * This class takes screen shots of parts of a rootpane.
 * Moving the mouse outlines the component under the cursor.
 * To select components, hold down SHIFT and click on them.
 * To capture the screen shot, release SHIFT.  The screen shot
 * will be saved on the desktop with the name 'screenshot.png'.
 */
public class ScreenshotTaker
        implements AWTEventListener
    {
    /**
     * Per-root-pane state: the overlay panel, the selected rectangles and the hover rectangle, all
     * in the root pane's coordinates. It listens for resizes of the pane so the overlay keeps
     * covering it.
     */
    class RootPaneAdditions
            extends ComponentAdapter
        {
        final JRootPane pane;
        final BorderedPanel borderedPanel;
        final ArrayList<Rectangle> captureRects = new ArrayList<Rectangle>();
        Rectangle sampleRect = null;

        public RootPaneAdditions(final JRootPane pane)
            {
            this.pane = pane;
            borderedPanel = new BorderedPanel( this );

            // The panel must be added before its bounds are set, because its size is copied from
            // its parent, the layered pane. The popup layer paints it above ordinary content.
            pane.getLayeredPane().add( borderedPanel, JLayeredPane.POPUP_LAYER );
            pane.addComponentListener( this );

            borderedPanel.setBounds( borderedPanel.getParent().getBounds() );
            }

        @Override
        public void componentResized(final ComponentEvent e)
            {
            borderedPanel.setBounds( borderedPanel.getParent().getBounds() );
            }
        }

    private final WeakHashMap<JRootPane, RootPaneAdditions> paneToBorderedPanelMap = new WeakHashMap<JRootPane, RootPaneAdditions>();
    /**
     * Recomputed from the modifiers of every key event, so it is true while key events report
     * SHIFT held.
     */
    private boolean isShiftDown = false;

    public ScreenshotTaker()
        {
        Toolkit.getDefaultToolkit().addAWTEventListener( this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
        Toolkit.getDefaultToolkit().addAWTEventListener( this, AWTEvent.KEY_EVENT_MASK );
        }

    public void die()
        {
        Toolkit.getDefaultToolkit().removeAWTEventListener( this );
        Toolkit.getDefaultToolkit().removeAWTEventListener( this );
        // Copy the panes, the map is cleared before they are repainted
        final Set<JRootPane> jRootPanes = new HashSet<JRootPane>( paneToBorderedPanelMap.keySet() );

        // Detaches each overlay panel and resize listener from its pane, leaving the root panes
        // without additions.
        for(final RootPaneAdditions additions : paneToBorderedPanelMap.values())
            {
            additions.pane.getLayeredPane().remove( additions.borderedPanel );
            additions.pane.removeComponentListener( additions );
            }

        paneToBorderedPanelMap.clear();

        // Repainting after the removal erases any outlines still on screen.
        for(final JRootPane pane : jRootPanes)
            {
            pane.repaint();
            }
        }

    /**
     * Returns the pane's entry and creates one on first use; because creation adds the overlay
     * panel, each pane gets at most one.
     */
    private RootPaneAdditions initRootPane(final JRootPane pane)
        {
        RootPaneAdditions additions = paneToBorderedPanelMap.get( pane );

        if( additions == null )
            {
            additions = new RootPaneAdditions( pane );
            paneToBorderedPanelMap.put( pane, additions );
            }

        return additions;
        }

    /**
     * Drops the hover and selected rectangles of every known pane, then repaints so the overlays
     * go blank.
     */
    private void clearSelection()
        {
        for(final RootPaneAdditions additions : paneToBorderedPanelMap.values())
            {
            additions.sampleRect = null;
            additions.captureRects.clear();
            }

        repaint();
        }

    /**
     * True when at least one pane holds a selected rectangle; a hover rectangle alone does not
     * count.
     */
    private boolean canCapture()
        {
        for(final RootPaneAdditions additions : paneToBorderedPanelMap.values())
            {
            if( additions.captureRects.size() > 0 )
                return true;
            }
        return false;
        }

    /**
     * Method invoked when an AWTEvent has been generated.
     *
     * @param event the event
     */
    @Override
    public void eventDispatched(final AWTEvent event)
        {
        if( event instanceof KeyEvent )
            {
            final KeyEvent ke = (KeyEvent) event;

            // A SHIFT release is detected as a change from the previous state, so a screenshot
            // fires once, on the first key event that no longer reports SHIFT. For example, press
            // SHIFT (true), click twice, then release SHIFT (false, with wasShiftDown true): the
            // shot is taken if a click selected something.
            final boolean wasShiftDown = isShiftDown;
            final int onmask = InputEvent.SHIFT_DOWN_MASK;

            isShiftDown = (ke.getModifiersEx() & onmask) == onmask;

            System.out.println( "[ScreenShot] New shift state: " + isShiftDown );

            if( !isShiftDown && wasShiftDown && canCapture() )
                {
                screenshot();
                }
            }
        else if( event instanceof MouseEvent )
            {
            final MouseEvent me = (MouseEvent) event;

            if( event.getID() == MouseEvent.MOUSE_RELEASED )
                {
                // A release while SHIFT is held is consumed like the press, so both halves of a
                // selection click are marked consumed.
                if( isShiftDown )
                    me.consume();
                }
            else if( event.getID() == MouseEvent.MOUSE_PRESSED )
                {
                // Only a press made while SHIFT is held adds a component to the selection.
                if( isShiftDown )
                    {
                    Point point = me.getPoint();
                    includeComponent( (Component) event.getSource(), point, false );
                    me.consume();
                    }
                }
            else if( event.getID() == MouseEvent.MOUSE_MOVED )
                {
                Point point = me.getPoint();
                includeComponent( (Component) event.getSource(), point, true );
                }
            }
        }

    /**
     * Finds the deepest component under the point and records its bounds, in root pane
     * coordinates. The bounds become the hover rectangle when temporary is true, or a new
     * selection otherwise. Events whose source has no root pane are ignored.
     */
    private void includeComponent(Component source, Point point, final boolean temporary)
        {
        final JRootPane rootPane = SwingUtil.getRootPane( source );
        if( rootPane == null )
            return;

        point = SwingUtilities.convertPoint( source, point.x, point.y, rootPane.getContentPane() );
        Component captureSource = null;

        if( source instanceof JFrame )
            {
            final JFrame frame = (JFrame) source;
            captureSource = SwingUtilities.getDeepestComponentAt( frame.getContentPane(), point.x, point.y );

            if( captureSource == null )
                captureSource = frame;
            }
        else if( source instanceof JInternalFrame )
            {
            final JInternalFrame iFrame = (JInternalFrame) source;
            captureSource = SwingUtilities.getDeepestComponentAt( iFrame.getContentPane(), point.x, point.y );

            if( captureSource == null )
                captureSource = iFrame;
            }
        else if( source != null )
            {
            captureSource = source;
            // For other sources the search starts at the source itself, so the point is converted
            // back to the source's coordinates.
            final Point sourcePoint = SwingUtilities.convertPoint( rootPane.getContentPane(), point, source );
            captureSource = SwingUtilities.getDeepestComponentAt( captureSource, sourcePoint.x, sourcePoint.y );

            if( captureSource == null )
                captureSource = source;
            }
        else
            System.out.println( "[ScreenShot] Warning - unknown container type " + source );

        // The entry is created even when no component is found, so every root pane that sees a
        // handled mouse event gets an overlay.
        final RootPaneAdditions additions = initRootPane( rootPane );

        if( captureSource != null )
            {
            final Rectangle captureRectRootPane = captureSource.getBounds();
            // getBounds is relative to the component's parent, so the location is converted from
            // the parent's coordinates into the root pane's while the size is kept.
            final Point newPoint = SwingUtilities.convertPoint( captureSource.getParent(), captureRectRootPane.x, captureRectRootPane.y, rootPane );
            captureRectRootPane.setLocation( newPoint );

            if( temporary )
                {
                additions.sampleRect = captureRectRootPane;
                }
            else
                {
                // Rectangle equality compares location and size, so clicking the same component
                // twice adds it only once.
                if( !additions.captureRects.contains( captureRectRootPane ) )
                    {
                    additions.captureRects.add( captureRectRootPane );
                    }
                }
            }
        else
            {
            // When no component is found, only the hover outline is cleared; existing selections
            // stay.
            if( temporary )
                {
                additions.sampleRect = null;
                }
            }

        repaint();
        }

    private void repaint()
        {
        for(final JRootPane pane : paneToBorderedPanelMap.keySet())
            {
            pane.repaint();
            }
        }

    private void screenshot()
        {
        for(final RootPaneAdditions additions : paneToBorderedPanelMap.values())
            {
            screenshot( additions );
            }
        }

    private void screenshot(final RootPaneAdditions additions)
        {
        if( additions.captureRects.size() == 0 )
            return;

        // With factor 2, each root-pane pixel becomes a 2x2 block in the image.
        final int factor = 2;
        // The capture area is the union of all selected rectangles. For example, (10,10,50,20) and
        // (40,25,30,30) unite to (10,10,60,45), which gives a 119 by 89 image after the size
        // calculation below.
        Rectangle captureRectangle = additions.captureRects.get( 0 );

        for(int i = 1; i < additions.captureRects.size(); i++)
            {
            captureRectangle = captureRectangle.union( additions.captureRects.get( i ) );
            }

        System.out.println( "[ScreenShot] Taking a screenshot (" + captureRectangle + ") (" + additions.captureRects + ")..." );

        // The selection is cleared and the panes repainted before printing, so the overlay draws
        // nothing and no highlight appears in the image.
        additions.sampleRect = null;
        additions.captureRects.clear();

        repaint();

        final BufferedImage image = new BufferedImage( captureRectangle.width * factor - 1, captureRectangle.height * factor - 1, BufferedImage.TYPE_INT_ARGB );

        final Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
        graphics.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        graphics.setRenderingHint( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE );
        graphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        graphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );

        if( factor != 1 )
            graphics.scale( factor, factor );

        // Scaling first and then translating by the capture origin in unscaled units puts
        // root-pane point (10,10) from the example at image pixel (0,0), so print places only the
        // chosen area in view.
        graphics.translate( -captureRectangle.x, -captureRectangle.y );
        additions.pane.print( graphics );
        graphics.dispose();

        try
            {
            final File desktop = new File( System.getProperty( "user.home" ), "Desktop" );
            // The name is fixed, so each capture replaces any earlier screenshot.png in the
            // Desktop folder under the user's home directory.
            javax.imageio.ImageIO.write( image, "png", new File( desktop, "screenshot.png" ) );
            }
        catch( final IOException e )
            {
            // A write failure is only printed; the selection has already been cleared either way.
            e.printStackTrace();
            }

        repaint();
        }

    /**
     * Transparent overlay for one pane that draws the hover outline and the selected area, reading
     * both straight from its RootPaneAdditions.
     */
    class BorderedPanel
            extends JPanel
        {
        private final RootPaneAdditions additions;

        public BorderedPanel(final RootPaneAdditions additions)
            {
            this.additions = additions;
            setOpaque( false );
            }

        @Override
        public void paintComponent(final Graphics g)
            {
            super.paintComponent( g );

            if( additions.sampleRect != null )
                {
                final Rectangle frameRectangle = new Rectangle( additions.sampleRect );

                g.setColor( Color.magenta );
                // Subtracting 1 keeps the outline inside the component's bounds, since drawRect
                // covers width+1 by height+1 pixels.
                g.drawRect( frameRectangle.x, frameRectangle.y, frameRectangle.width - 1, frameRectangle.height - 1 );
                }

            if( additions.captureRects.size() > 0 )
                {
                Rectangle captureRectangle = additions.captureRects.get( 0 );

                for(int i = 1; i < additions.captureRects.size(); i++)
                    {
                    captureRectangle = captureRectangle.union( additions.captureRects.get( i ) );
                    }

                final Rectangle frameRectangle = new Rectangle( captureRectangle );
                // The selection is shown as one half-transparent pink box over the union of all
                // selected rectangles, the same area that screenshot captures.
                final Color fill = new Color( 255, 175, 175, 128 );

                g.setColor( fill );
                g.fillRect( frameRectangle.x, frameRectangle.y, frameRectangle.width - 1, frameRectangle.height - 1 );
                }
            }
        }
    }
