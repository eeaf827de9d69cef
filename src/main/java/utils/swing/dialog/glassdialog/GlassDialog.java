/*
 * Shows a dialog as a JInternalFrame inside a see-through JDesktopPane, which is laid over a root
 * pane's layered pane on the modal layer. The constructor builds the desktop pane and the frame
 * and can call init, which sets up and sizes the frame. setVisible then adds or removes the
 * desktop pane on the event dispatch thread through setupOnEDT. A static map keeps one showing
 * dialog per layered pane, so showing a second dialog hides the first. Modal dialogs install a key
 * dispatcher through a reference-counted block, and setVisible can hold its caller until the
 * dialog is hidden, either by pumping events on the EDT or by waiting on a shared monitor.
 */
package utils.swing.dialog.glassdialog;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.progtools.collections.WeakReferenceMap;
import utils.swing.customlaf.SHInternalFrameUI;

/**
 *	Dialog shown as an internal frame on the modal layer of a root pane's layered pane.
 */
public class GlassDialog
{
    /**
     * Maps each layered pane to the dialog now showing on it. setupOnEDT adds an entry when
     * showing and removes it when hiding, and clearAllGlassDialogs walks it.
     */
    public static final WeakReferenceMap<JLayeredPane, GlassDialog> currentlyShowingGlassDialogMap = new WeakReferenceMap<>();

    /**
     * The resize listener attaches to this root pane's content pane, or to the layered pane when
     * this is null.
     */
    protected JRootPane rootPane=null;
    protected final JLayeredPane layeredPane;
    private boolean modal = false;
    /**
     * The resize listener recentres the frame only when both this and keepCentered are true. In
     * init, only this flag decides whether the frame is centred.
     */
    private boolean centerOnScreen = true;
    private boolean keepCentered = true;
    private String dialogTitle = "";

    /**
     * Stored even when the frame's UI cannot take it; see setShowDecoration.
     */
    protected boolean showDecoration = true;

    /**
     * Overlay that holds the internal frame. It is the component added to and removed from the
     * modal layer, and its visibility is what isVisible reports.
     */
    protected JDesktopPane desktopPane;
    protected JInternalFrame internalFrame;
    public JInternalFrame getInternalFrame()
    {
        return internalFrame;
    }

    /**
     * Component that setFocus gives focus to whenever the dialog is shown.
     */
    protected JComponent focusComponent = null;

    public GlassDialog(RootPaneContainer rootPane, int w,int h,boolean modal, boolean makeVisible, boolean tint)
    {
        this(rootPane.getRootPane(), w, h, modal, makeVisible, tint);
    }

    public GlassDialog(JRootPane rootPane, int w,int h,boolean modal, boolean makeVisible, boolean tint)
    {
        this.rootPane = rootPane;
        this.layeredPane = rootPane.getLayeredPane();
        if (rootPane == null)
            new Exception("GlassDialog Null Rootpane").printStackTrace();
        startup(w,h,modal,makeVisible,tint);
    }

    /**
     * Kept in a field so setVisible can remove it before adding it again, rather than stacking
     * registrations.
     */
    ResizeListener resizeListener = new ResizeListener();

    private void startup(int w,int h,boolean modal, boolean makeVisible, boolean tint)
    {
        this.modal = modal;

        // Registered at construction, so the frame is recentred on resize even before the first
        // setVisible.
        if ( rootPane != null )
            rootPane.getContentPane().addComponentListener(resizeListener);
        else
            layeredPane.addComponentListener(resizeListener);

        desktopPane = new JDesktopPane()
        {
            // Reports non-opaque whatever setOpaque below is given, so Swing also paints the
            // components beneath the overlay.
            @Override
            public boolean isOpaque()
            {
                return false;
            }
            @Override
            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);
            }
        };
        // Both branches use the same grey and differ only in alpha: 30 of 255 when tinting, 0
        // otherwise.
        if ( tint )
        {
            desktopPane.setOpaque(true);
            desktopPane.setBackground(new Color(100, 100, 100, 30));
        }
        else
        {
            desktopPane.setOpaque(true);
            desktopPane.setBackground(new Color(100, 100, 100, 0));
        }

        // Any mouse listener makes the overlay the target of mouse events over its area, so clicks
        // stop there instead of reaching components beneath.
        if ( modal )
            desktopPane.addMouseListener(blockMouse);


        internalFrame = new JInternalFrame();
        // Applies the current flag to the new frame's UI before any caller changes it.
        setShowDecoration(showDecoration);
        internalFrame.setBounds(0,0,w,h);

        // Without makeVisible, callers must call init themselves, because until then the frame is
        // not in the desktop pane.
        if ( makeVisible )
            init(false);
    }

    public void setFocusComponent( JComponent focusComponent )
    {
        this.focusComponent = focusComponent;
        // Deferred to a later turn of the event dispatch thread, so it runs after events already
        // queued.
        SwingUtilities.invokeLater(() -> {
            if ( focusComponent != null )
                focusComponent.requestFocusInWindow();
        });
    }

    protected boolean showDecoration()
    {
        return showDecoration;
    }
    /**
     * If the frame's UI is not an SHInternalFrameUI, the cast fails and is ignored. The flag is
     * still stored, and the frame keeps whatever look its UI draws.
     */
    public void setShowDecoration( boolean showDecoration )
    {
        this.showDecoration = showDecoration;
        try
        {
            ((SHInternalFrameUI) internalFrame.getUI()).setDecorated(showDecoration());
        }
        catch ( ClassCastException ignored ){}
    }

    public String getTitle()
    {
        return dialogTitle;
    }
    public void setHeight(int height)
    {
        internalFrame.setSize(internalFrame.getWidth(), height);
    }
    public void setSize(int width, int height)
    {
        internalFrame.setSize(width,height);
    }

    /**
     * Sets up the frame and places it in the desktop pane. The frame is made visible here, but
     * nothing appears until setVisible adds the desktop pane to the layered pane.
     */
    public void init(boolean pack)
    {
        internalFrame.setClosable(false);
        internalFrame.setIconifiable(false);
        internalFrame.setFrameIcon(null);

        internalFrame.setVisible(true);
        internalFrame.setOpaque(false);

        // Make the internal frame look nice :)
        try {internalFrame.setTitle(getTitle());}catch(Exception ignored){}
        desktopPane.add(internalFrame);
        // highlight the title-bar
        try {internalFrame.setSelected(true);}catch(Exception ignored){}
        // With pack, the frame takes its preferred size, then a minimum of 300 by 130, then 25
        // more pixels on each side. For example, a packed 200 by 100 frame at x 10 becomes width
        // 300 and height 130, then x -15, clamped to 0, and width 350.
        if ( pack )
        {
            try
            {
                internalFrame.pack();
                Rectangle r = internalFrame.getBounds();
                if ( r.width < 300 )
                    r.width = 300;
                if ( r.height < 130 )
                    r.height = 130;
                r.x -= 25;
                r.width += 50;
                if ( r.x < 0 )
                    r.x = 0;
                if ( r.y < 0 )
                    r.y = 0;
                internalFrame.setBounds(r);
            }
            catch(Exception ignored){}
        }
        // Centring is queued for later on the EDT, so it uses the bounds set above.
        if ( centerOnScreen )
            try{ updateBoundsForCenteredOnScreen(); }catch(Exception ignored){}

        // A one-cell grid lets the single content component fill the frame.
        internalFrame.getContentPane().setLayout(new GridLayout(1,1));
    }

    /**
     * Queued on the EDT and computed when it runs, so it uses the frame and layered pane sizes at
     * that moment. For an 800 by 600 layered pane and a 350 by 130 frame, the frame goes to x
     * 400-175 = 225 and y 300-65 = 235. The desktop pane is also stretched to cover the whole
     * layered pane.
     */
    protected void updateBoundsForCenteredOnScreen()
    {
        SwingUtilities.invokeLater(() -> {
            if ( internalFrame == null )
                return;

            Rectangle r = internalFrame.getBounds();
            Rectangle s = layeredPane.getBounds();
            int wo2 = r.width/2;
            int ho2 = r.height/2;
            internalFrame.setBounds(new Rectangle(s.width/2-wo2,s.height/2-ho2,r.width,r.height));
            desktopPane.setBounds(layeredPane.getBounds());
            layeredPane.repaint();
        });

    }

    public Container getContentPane()
    {
        return internalFrame.getContentPane();
    }

    public boolean isVisible()
    {
        return desktopPane.isVisible();
    }

    /**
     * Modality can change only while the dialog is hidden or detached, because the blocking and
     * the key dispatcher set up on show depend on it.
     */
    public void setModal(boolean modal) {if ( !isVisible() || desktopPane.getParent() == null ) this.modal = modal; }

    public void setTitle(String title)
    {
        dialogTitle = title;
        if ( internalFrame != null )
            internalFrame.setTitle(title);
    }

    /**
     * True while setupOnEDT is removing the overlay. A nested setupOnEDT during that time only
     * sets the overlay's visibility and skips the map, layer and blocking changes.
     */
    boolean ignoreVis = false;

    /**
     * Monitor that threads off the EDT wait on while a modal dialog is showing; hiding calls
     * notifyAll on it.
     */
    final Object notifier = new Object();

    private final boolean DEBUG=false;

    /**
     * Shows or hides the dialog, and for a modal dialog keeps the caller waiting until it is
     * hidden.
     */
    public void setVisible(boolean vis)
    {
        setVisible(vis,true);
    }

    /**
     * Hides every dialog found in the showing map; any throwable ends the loop without a report.
     */
    public static void clearAllGlassDialogs()
    {
        try
        {
            for ( JLayeredPane pane : currentlyShowingGlassDialogMap.keySet() )
            {
                GlassDialog glassDialog = currentlyShowingGlassDialogMap.get(pane);
                if ( glassDialog != null )
                {
                    System.out.println("[GlassDialog] Removing old glass dialog");
                    glassDialog.setVisible(false);
                }
            }
        }
        catch( Throwable ignored ){}
    }

    /**
     * Off the EDT, a call is also queued to run on the EDT, and the focus request below still runs
     * in the calling thread.
     */
    public void setFocus()
    {
        if ( !SwingUtilities.isEventDispatchThread() )
        {
            SwingUtilities.invokeLater(this::setFocus);
        }

        try
        {
            // requestFocusInWindow asks for focus within the window, and grabFocus follows as a
            // direct request.
            if ( focusComponent != null )
                focusComponent.requestFocusInWindow();
            if ( focusComponent != null )
                focusComponent.grabFocus();
        }
        catch( Exception e ){}
    }

    /**
     * The visible state is changed synchronously on the EDT before any listener or blocking work,
     * so isVisible already reflects the request in the loops below.
     */
    public void setVisible(boolean isVisible, boolean block)
    {
        if ( !SwingUtilities.isEventDispatchThread() )
        {
            try
            {
                SwingUtilities.invokeAndWait(() -> setupOnEDT(isVisible));
            }
            catch ( InterruptedException | InvocationTargetException e )
            {
                e.printStackTrace();
            }
        }
        else
        {
           setupOnEDT(isVisible);
        }

        // Removing first means a repeated show leaves a single registration and a hide leaves
        // none.
        if ( rootPane != null )
            rootPane.getContentPane().removeComponentListener(resizeListener);
        else
            layeredPane.removeComponentListener(resizeListener);
        if ( isVisible )
        {
            if ( rootPane != null )
                rootPane.getContentPane().addComponentListener(resizeListener);
            else
                layeredPane.addComponentListener(resizeListener);
        }

            // Wakes threads waiting in the off-EDT loop below or in EventThread, so they see that
            // the dialog is hidden.
            if ( modal && !isVisible )
            {
                synchronized ( notifier )
                {
                    notifier.notifyAll();
                }
            }

            if ( modal && isVisible )
            {
                if ( block )
                {
                    // On the EDT the caller cannot simply wait, because that would stop all
                    // painting and input. Instead, events are taken from the system queue and
                    // dispatched here until the dialog is hidden.
                    if ( SwingUtilities.isEventDispatchThread() )
                    {
                        EventQueue theQueue = desktopPane.getToolkit().getSystemEventQueue();
                        int consecutiveInterrupts=0;
                        while ( isVisible() )
                        {
                            try
                            {
                                // getNextEvent blocks until an event arrives. Active events run
                                // themselves, and other events go to their source component or
                                // menu component.
                                AWTEvent event = theQueue.getNextEvent();
                                Object src = event.getSource();
                                if (event instanceof ActiveEvent)
                                {
                                    ((ActiveEvent)event).dispatch();
                                }
                                else if (src instanceof Component)
                                {
                                    ((Component)src).dispatchEvent(event);
                                }
                                else if (src instanceof MenuComponent)
                                {
                                    ((MenuComponent)src).dispatchEvent(event);
                                }
                                else
                                {
                                    System.err.println("unable to dispatch event: " + event);
                                }
                            }
                            catch( InterruptedException e )
                            {
                                e.printStackTrace();
                                // Each interrupt costs a 50 ms pause. On the tenth, the loop gives
                                // up and returns even though the dialog is still visible.
                                consecutiveInterrupts++;
                                try{Thread.sleep(50);}catch(Exception ex){}
                                if ( consecutiveInterrupts == 10 )
                                {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        int consecutiveErrors=0;
                        while ( isVisible() )
                        {
                            // Visibility is checked again inside the lock, so a hide that happened
                            // before this thread took the monitor is seen and no wait starts.
                            synchronized ( notifier )
                            {
                                if ( !isVisible() )
                                    break;
                                // An interrupt ends the wait at once. Other exceptions are retried
                                // with 50 ms pauses, and the tenth one ends the loop.
                                try
                                {
                                    notifier.wait();
                                }
                                catch ( InterruptedException e )
                                {
                                    break;
                                }
                                catch( Exception e )
                                {
                                    e.printStackTrace();
                                    consecutiveErrors++;
                                    try{Thread.sleep(50);}catch(Exception ex){}
                                    if ( consecutiveErrors == 10 )
                                    {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without block, the caller returns at once, and a separate thread waits for
                    // the hide instead.
                    EventThread th = new EventThread();
                    th.start();
                }
            }
    }

    /**
     * Must run on the EDT; setVisible routes every call through here.
     */
    private void setupOnEDT(boolean isVisible)
    {
        if ( isVisible )
        {
            // Centring is queued, so it runs after this method has added the overlay to the
            // layered pane.
            updateBoundsForCenteredOnScreen();
        }
        desktopPane.setVisible(isVisible);

        if ( ignoreVis )
            return;

        if ( isVisible )
        {
            // If there's already a glass dialog showing, hide it.
            GlassDialog currentlyShowingGlassDialog = currentlyShowingGlassDialogMap.get(layeredPane);
            // Only one dialog shows per layered pane, so any other one already there is first
            // hidden and dropped from the map.
            if ( currentlyShowingGlassDialog != null && currentlyShowingGlassDialog != this )
            {
                try
                {
                    currentlyShowingGlassDialog.setVisible(false);
                }
                catch ( Throwable ignored ){}
                currentlyShowingGlassDialogMap.remove(layeredPane);
            }

            // Blocking is skipped when this dialog is already the current one, so showing it twice
            // does not raise the block count twice. The matching block(false) below runs only when
            // it was current.
            if ( modal && currentlyShowingGlassDialog != this )
                block(true);
            // The modal layer keeps the overlay above the default and palette layers of the same
            // layered pane.
            layeredPane.add(desktopPane, JLayeredPane.MODAL_LAYER);
            currentlyShowingGlassDialogMap.put(layeredPane, this);
            setFocus();
        }
        else
        {
            ignoreVis = true;

            // If we're currently showing, remove it from the showing map.
            GlassDialog currentlyShowingGlassDialog = currentlyShowingGlassDialogMap.get(layeredPane);
            if ( currentlyShowingGlassDialog == this )
                currentlyShowingGlassDialogMap.remove(layeredPane);

            layeredPane.remove(desktopPane);
            layeredPane.repaint();
            ignoreVis = false;

            if ( modal && currentlyShowingGlassDialog == this )
                block(false);
        }

        // Selecting again keeps the frame's title bar highlighted; a vetoed selection is ignored.
        try {internalFrame.setSelected(true);}catch(Exception ignored){}

        if ( isVisible )
            setFocus();

        // Queued, so this repaint follows the changes above.
        SwingUtilities.invokeLater(() -> desktopPane.repaint());
    }

    /**
     * Thread started by a non-blocking modal show. As a new thread, its run waits on notifier and
     * loops until the dialog is hidden, and gives up after the tenth exception, pausing 50 ms
     * after each.
     */
    class EventThread extends Thread
    {
        public void run()
        {
            if ( SwingUtilities.isEventDispatchThread() )
            {
                EventQueue theQueue = desktopPane.getToolkit().getSystemEventQueue();
                int consecutiveInterrupts=0;
                while ( isVisible() )
                {
                    try
                    {
                        AWTEvent event = theQueue.getNextEvent();
                        Object src = event.getSource();
                        if (event instanceof ActiveEvent)
                        {
                            ((ActiveEvent)event).dispatch();
                        }
                        else if (src instanceof Component)
                        {
                            ((Component)src).dispatchEvent(event);
                        }
                        else if (src instanceof MenuComponent)
                        {
                            ((MenuComponent)src).dispatchEvent(event);
                        }
                        else
                        {
                            System.err.println("unable to dispatch event: " + event);
                        }
                    }
                    catch( InterruptedException e )
                    {
                        e.printStackTrace();
                        consecutiveInterrupts++;
                        try{Thread.sleep(50);}catch(Exception ex){}
                        if ( consecutiveInterrupts == 10 )
                        {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
            else
            {
                int consecutiveInterrupts=0;
                while ( isVisible() )
                {
                    synchronized ( notifier )
                    {
                        try
                        {
                            notifier.wait();
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                            consecutiveInterrupts++;
                            try{Thread.sleep(50);}catch(Exception ex){}
                            if ( consecutiveInterrupts == 10 )
                            {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reference-counted per dialog. The key dispatcher is installed when the count goes from 0 to
     * 1 and removed when it returns to 0, so repeated calls install it only once.
     */
    public void block(boolean block)
    {
        if ( block )
        {
            if ( blockCount == 0 )
            {
                FocusManager.getCurrentManager().addKeyEventDispatcher(blockKeys);
            }
            blockCount++;
        }
        else
        {
            blockCount--;
            if ( blockCount == 0 )
            {
                FocusManager.getCurrentManager().removeKeyEventDispatcher(blockKeys);
            }
        }
    }

    private int blockCount = 0;
    private final BlockMouse blockMouse = new BlockMouse();
    private final BlockKeys blockKeys = new BlockKeys();

    /**
     * When set, key events from any component inside it pass through even while blocking.
     */
    private static Component allowedInputParent;
    /**
     * Key dispatcher that is active while a modal dialog shows; returning true stops any further
     * dispatch of the event.
     */
    private class BlockKeys implements KeyEventDispatcher
    {
        @Override
        public boolean dispatchKeyEvent(KeyEvent ev)
        {
            Component source = ev.getComponent();
            if ( allowedInputParent != null )
            {
                Component sourceParent = source.getParent();
                while ( sourceParent != null )
                {
                    if ( sourceParent == allowedInputParent )
                        return false;
                    sourceParent=sourceParent.getParent();
                }
            }

            // An event is consumed only when its source is in the same top-level root as the
            // overlay but outside the overlay, so typing into the dialog and into other windows
            // still works.
            Component parentSource = SwingUtilities.getRoot(source);
            Component parentDesktop = SwingUtilities.getRoot(desktopPane);
            if ( source != null &&
                 !SwingUtilities.isDescendingFrom(source, desktopPane) &&
                 parentSource == parentDesktop )
            {
                System.out.println("[GlassDialog] Consume event from " + source);
                ev.consume();
                return true;
            }

            return false;
        }
    }

    /**
     * Its handler only logs; what matters is that a listener is registered on the overlay.
     */
    private static class BlockMouse extends MouseAdapter
    {
        public void mouseClicked(MouseEvent ev)
        {
            System.out.println("[GlassDialog] Modal dialog consumed mouse event.");
        }
    }

    /**
     * Recentres the frame whenever the watched pane is resized, if both centring flags are set;
     * exceptions are dropped.
     */
    class ResizeListener extends ComponentAdapter
    {
        public void componentResized(ComponentEvent e)
        {
            if ( centerOnScreen && keepCentered )
            {
                try
                {
                    updateBoundsForCenteredOnScreen();
                    layeredPane.repaint();
                }
                catch ( Exception x )
                {
                }
            }
        }
    }
}
