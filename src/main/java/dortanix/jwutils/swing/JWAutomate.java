/*
 * Drives and inspects Swing user interfaces from code: it searches live component trees for
 * controls, then selects, scrolls or clicks them, and it renders components to images for an HTML
 * report. Most public helpers call findFirst or findAll, which lead into a private recursive
 * search that matches by class, visible text or tooltip and reaches children by probing a pixel
 * grid. findEverything instead walks the whole container hierarchy, hidden components included.
 * Button and menu clicks are queued on the Swing event thread, so they happen after the calling
 * method has returned. Screenshot capture may make a hidden component visible and resize it before
 * painting it into an ARGB image.
 */
package dortanix.jwutils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.progtools.Cache;
import utils.swing.borders.SimpleShadowBorder;

/**
 *  Helper class.  Brute-force approach to automating GUI's by recursively searching
 *  screen component tree for desired elements.
 */
public class JWAutomate {

    /**
     * Reports whether every value equals the first one, so {5,5,5} gives true and {5,5,6} gives
     * false; an empty array counts as blank. capture uses it to drop images painted in a single
     * uniform colour.
     */
    private static boolean isBlank(int[] data) {
        if (data.length == 0) {
            return true;
        }
        int initial = data[0];
        for (int datum : data) {
            if (datum != initial) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the SHA-256 digest of the bytes as lowercase hex, 64 characters for the 32 digest
     * bytes, or null if the digest cannot be computed; dumpScreenshots uses the result as a key to
     * spot identical PNG output.
     */
    private static String hash(byte[] dat) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(dat);
            dat = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : dat) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // each byte comes out zero-padded: 0x0a gives 266, written "10a", kept as "0a";
                // byte -1 masks to 255, giving "1ff" then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception x) {
        }
        return null;
    }

    private static CellRendererPane getCellRendererPane(Container parent) {
        CellRendererPane shell = new CellRendererPane();
        parent.add(shell);
        return shell;
    }

    /**
     *  Call this to get (very long) dump of screenshot PNGs of all components,
     *  including ones not showing on screen.<p>
     *
     *  @param  visibleOnly  set false to grab images of *ALL* components, even ones *NOT* visible
     *  @param  ignoreList   don't bother with Components having these exact Classes
     */
    public static void dumpScreenshots(Component[] parent, File html, boolean visibleOnly, Class[] ignoreList) throws FileNotFoundException, IOException {
        // Keys are PNG hashes; a hash already present means an identical image was written earlier
        // in this call, so that image is left out of the report.
        Cache<String, String> done = new Cache<String, String>("JWAutomate", 30000);

        ArrayList<JComponent> all = new ArrayList<JComponent>();
        // visibleOnly picks the grid-probing search, which reaches only visible, on-screen
        // JComponents and never JLabels; otherwise findEverything lists every JComponent in the
        // hierarchy regardless of visibility.
        if (visibleOnly) {
            for (Component component : parent) {
                all.addAll(findAll(component, JComponent.class));
            }
        } else {
            for (Component component : parent) {
                all.addAll(findEverything(component));
            }
        }

        // Images go in a sibling folder named after the HTML file, so report.html gets
        // report.html_images, and the img tags refer to that folder by relative name.
        File imgs = new File(html.getParentFile(), html.getName() + "_images");
        PrintStream pout = new PrintStream(new FileOutputStream(html));
        pout.println("<html>");
        pout.println("<body style='font-family:sans-serif'>");
        pout.println("<h2>JWAutomate Component Screenshots " + new Date() + "</h2>");

        System.out.println("Capturing PNGs for " + all.size() + " components");

        pout.println("<table border='0' cellpadding='6' cellspacing='7' width='100%'>");
        for (int i = 0; i < all.size(); i++) {
            JComponent component = all.get(i);
            boolean ignore = false;
            // Matching is by exact class identity, so a subclass of an ignored class is still
            // captured.
            if (ignoreList != null) {
                for (Class c : ignoreList) {
                    if (c == component.getClass()) {
                        ignore = true;
                        break;
                    }
                }
                if (ignore) {
                    continue;
                }
            }
            // Captured without a shadow; a null result, from a zero-sized, uniform or failed
            // capture, adds no row.
            BufferedImage bimg = capture(all.get(i), false);
            if (bimg != null) {
                int W = bimg.getWidth();
                // Only the displayed width is capped: a 1400-pixel-wide capture is saved at full
                // size but shown with width='1000'.
                if (W > 1000) {
                    W = 1000;
                }
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try {
                    ImageIO.write(bimg, "PNG", bout);
                } catch (Exception x) {
                    x.printStackTrace();
                }
                byte[] png = bout.toByteArray();
                bout = null;

                // if we've already seen this image, then skip it
                String hash = hash(png);
                if (!done.containsKey(hash)) {
                    done.add(hash, hash);

                    // File names use the index in the full component list, so ignored, failed or
                    // duplicate components leave gaps in the numbering, such as image0 followed by
                    // image3.
                    File image = new File(imgs, "image" + i + ".png");
                    FileUtil.writeFile(image, png);
                    pout.println("<tr><td align='center' style='background:#E0E0EE'>");
                    pout.println("<img width='" + W + "' border='0' src='" + imgs.getName() + File.separator + image.getName() + "'>");
                    pout.println("</td></tr>");
                }
            }
        }
        pout.println("</table>");

        pout.println("</body>");
        pout.println("</html>");

        pout.close();
    }

    /**
     * Force a component and all of its components to be laid out.  Useful in preparation for
     * grabbing a screenshot...
     */
    public static void layoutComponent(Component c) {
        // Holding the AWT tree lock keeps the hierarchy from changing during the walk, and nested
        // calls take the same monitor again, which Java allows. Each container is laid out before
        // its children, so the children already have the sizes their parent gave them when their
        // own layout runs.
        synchronized (c.getTreeLock()) {
            c.doLayout();
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    layoutComponent(child);
                }
            }
        }
    }

    /**
     * Paints the component into a new ARGB image of the component's size, or 4 pixels larger on
     * each axis when shadow is set. Returns null when nothing usable is painted or when painting
     * throws.
     */
    public static BufferedImage capture(Component comp, boolean shadow) {
        try {
            // A visible zero-sized component has nothing to paint and would make an empty image,
            // so null is returned instead. Running out of memory on a very large component also
            // gives null.
            if (comp.isVisible() && (comp.getWidth() == 0 || comp.getHeight() == 0)) {
                return null;
            }
            System.out.println("Capturing " + comp + " " + comp.getWidth() + " x " + comp.getHeight());
            // With shadow set, the component is painted at offset (1,1) and a border is drawn
            // around it, so a 100x50 component yields a 104x54 image.
            int extra = 4;
            if (!shadow) {
                extra = 0;
            }
            try {
                // make SURE it's visible and laid out
                if (!comp.isVisible()) {
                    comp.setVisible(true);
                    comp.setSize(comp.getPreferredSize());
                    layoutComponent(comp);
                    // If the preferred size is still zero on either axis, there is nothing to
                    // paint.
                    if (comp.getWidth() == 0 || comp.getHeight() == 0) {
                        return null;
                    }
                }
                BufferedImage bimg = new BufferedImage(comp.getWidth() + extra, comp.getHeight() + extra, BufferedImage.TYPE_INT_ARGB);
                Graphics g = bimg.getGraphics();
                if (shadow) {
                    // The child graphics is translated and clipped to the component's area at
                    // (1,1), leaving a one-pixel margin at the top and left for the border.
                    Graphics create = g.create(1, 1, comp.getWidth(), comp.getHeight());
                    comp.paintAll(create);
                    create.dispose();
                    // Reads back only the component's own area, with a scan width equal to its
                    // width, to test for a uniform fill before the border is drawn.
                    int[] data = bimg.getRGB(1, 1, comp.getWidth(), comp.getHeight(), null, 0, comp.getWidth());
                    if (isBlank(data)) {
                        g.dispose();
                        return null;
                    }
                    SimpleShadowBorder ssb = new SimpleShadowBorder(false);
                    // The border is painted from the image origin with no component and a size one
                    // pixel larger than the component on each axis, covering the painted area plus
                    // the top-left margin.
                    ssb.paintBorder(null, g, 0, 0, comp.getWidth() + 1, comp.getHeight() + 1);
                } else {
                    comp.paint(g);
                    int[] data = bimg.getRGB(0, 0, comp.getWidth(), comp.getHeight(), null, 0, comp.getWidth());
                    if (isBlank(data)) {
                        return null;
                    }
                }
                g.dispose();
                return bimg;
            } catch (Exception x) {
                x.printStackTrace();
            }
        } catch (OutOfMemoryError xx) {
        }
        return null;
    }

    public static JComponent findFirst(Component parent, Class type) {
        return findFirst(parent, null, type);
    }

    /**
     * With a null type, every visible JComponent except JLabels matches.
     */
    public static ArrayList<JComponent> findAll(Component parent, Class type) {
        return findAll(parent, null, type);
    }

    /**
     * Runs the full search and returns the earliest match, or null when there is none. The search
     * adds a container before anything found inside it, and it visits children in the order their
     * first probe point is met, scanning rows top to bottom and each row left to right.
     */
    public static JComponent findFirst(Component parent, String text, Class type) {
        ArrayList<JComponent> comps = new ArrayList<JComponent>();
        findAll(parent, text, null, type, comps);
        if (comps.size() == 0) {
            return null;
        }
        return comps.get(0);
    }

    /**
     * Like findFirst, but it matches on tooltip text. There is no empty check, so when nothing
     * matches, comps.get(0) throws IndexOutOfBoundsException.
     */
    public static JComponent findFirstTT(Component parent, String text, Class type) {
        ArrayList<JComponent> comps = new ArrayList<JComponent>();
        findAll(parent, null, text, type, comps);
        return comps.get(0);
    }

    public static ArrayList<JComponent> findAll(Component parent, String text, Class type) {
        ArrayList<JComponent> comps = new ArrayList<JComponent>();
        findAll(parent, text, null, type, comps);
        return comps;
    }

    public static ArrayList<JComponent> findAllTT(Component parent, String text, Class type) {
        ArrayList<JComponent> comps = new ArrayList<JComponent>();
        findAll(parent, null, text, type, comps);
        return comps;
    }

    /**
     * Works on the first visible JTable found. It clears every row from the lowest to the highest
     * selected index, including any unselected rows between them. At least one row must be
     * selected, because rows[0] on an empty selection throws.
     */
    public static void deselectJTable(Component parent) {
        JTable table = (JTable) findFirst(parent, null, JTable.class);
        int[] rows = table.getSelectedRows();
        java.util.Arrays.sort(rows);
        table.removeRowSelectionInterval(rows[0], rows[rows.length - 1]);
    }

    public static void hitJTable(Component parent) {
        JTable table = (JTable) findFirst(parent, null, JTable.class);
        // Selects only row 0, replacing any previous selection.
        table.setRowSelectionInterval(0, 0);
    }

    public static int getJTableSize(Component parent) {
        JTable table = (JTable) findFirst(parent, null, JTable.class);
        return table.getRowCount();
    }

    public static void nextJTable(Component parent) {
        JTable table = (JTable) findFirst(parent, null, JTable.class);
        int N = table.getSelectedRow();
        // With no selection N is -1, so the first row gets selected; any exception from selecting
        // past the last row is swallowed.
        try {
            table.setRowSelectionInterval(N + 1, N + 1);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the first visible scroll pane's vertical bar forward by one visible extent, clamped to
     * maximum minus extent, and reports whether it moved, so callers can loop until it returns
     * false. With maximum 1000, extent 200 and value 700, the limit is 800 and the value becomes
     * min(800, 900) = 800, returning true; the next call sees 800, which is not below 800, and
     * returns false.
     */
    public static boolean scrollDownPage(Component parent) {
        JScrollPane pane = (JScrollPane) findFirst(parent, null, JScrollPane.class);
        JScrollBar bar = pane.getVerticalScrollBar();
        int v = bar.getVisibleAmount();
        int limit = bar.getMaximum() - bar.getVisibleAmount();
        if (bar.getValue() < limit) {
            bar.setValue(Math.min(limit, bar.getValue() + v));
            return true;
        }
        return false;
    }

    /**
     * Mirror of scrollDownPage toward zero: at value 150 with extent 200, the bar goes to max(0,
     * -50) = 0 and the method returns true; at 0 it returns false.
     */
    public static boolean scrollUpPage(Component parent) {
        JScrollPane pane = (JScrollPane) findFirst(parent, null, JScrollPane.class);
        JScrollBar bar = pane.getVerticalScrollBar();
        int v = bar.getVisibleAmount();
        int limit = 0;
        if (bar.getValue() > limit) {
            bar.setValue(Math.max(limit, bar.getValue() - v));
            return true;
        }
        return false;
    }

    /**
     * Matches buttons by a case-insensitive substring of their getText or getLabel value. The
     * click is queued on the event thread, so it has not happened yet when this method returns.
     */
    public static void hitButton(Component parent, String text) {
        doThreadedClick((AbstractButton) findFirst(parent, text, AbstractButton.class));
    }

    /**
     * Tooltip variant; through findFirstTT it throws IndexOutOfBoundsException when no button's
     * tooltip matches.
     */
    public static void hitButtonTT(Component parent, String text) {
        doThreadedClick((AbstractButton) findFirstTT(parent, text, AbstractButton.class));
    }

    /**
     * Interruption is swallowed, so the sleep can end early without the caller being told.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Minutes are multiplied by 60000 and truncated, so 0.5 gives 30000 ms. A negative value makes
     * Thread.sleep throw IllegalArgumentException, which is swallowed, so the method returns at
     * once.
     */
    public static void sleepMins(double mins) {
        try {
            Thread.sleep((long) (mins * 60000));
        } catch (Exception e) {
        }
    }

    /**
     * Selects the first tab of the first visible JTabbedPane whose title contains the text,
     * ignoring case, and returns that tab's component; throws Error when no title matches.
     */
    public static Component hitTab(Component parent, String text) {
        JTabbedPane pane = (JTabbedPane) findFirst(parent, null, JTabbedPane.class);
        int tabs = pane.getTabCount();
        for (int i = 0; i < tabs; i++) {
            String tabtext = pane.getTitleAt(i);
            pane.getIconAt(i);
            if (tabtext.toLowerCase().contains(text.toLowerCase())) {
                pane.setSelectedIndex(i);
                return pane.getSelectedComponent();
            }
        }
        throw new Error("Couldn't find tab in first JTabbedPane :(");
    }

    /**
     * Clicks a menu item whose text contains the given text, ignoring case. When a visible JMenu
     * is found under parent, only that menu's own items are checked; otherwise the item is looked
     * for in a popup menu.
     */
    public static void hitMenu(Component parent, String text) {
        text = text.toLowerCase();
        JMenu pane = (JMenu) findFirst(parent, null, JMenu.class);
        if (pane == null) {
            // Look for popup menus
            JPopupMenu popup = null;
            // getWindows already includes ownerless windows, so the combined array can hold a
            // window twice; the loops stop at the first window holding a visible popup.
            Window[] wins1 = Window.getWindows();
            Window[] wins2 = Window.getOwnerlessWindows();
            Window[] wins = new Window[wins1.length + wins2.length];
            System.arraycopy(wins1, 0, wins, 0, wins1.length);
            System.arraycopy(wins2, 0, wins, wins1.length, wins2.length);
            for (int i = 0; i < wins.length; i++) {
                System.out.println("[JWAutomate] Window " + i + " of " + wins.length + ": " + wins[i]);
                Component[] comps = wins[i].getComponents();
                for (int z = 0; z < comps.length; z++) {
                    System.out.println("[JWAutomate] Win Component " + z + " of " + comps.length + ": " + comps[z]);
                    popup = (JPopupMenu) findFirst(comps[z], null, JPopupMenu.class);
                    if (popup != null) {
                        break;
                    }
                }
                if (popup != null) {
                    break;
                }
            }
            // Fallbacks come in order: a grid search of parent's own tree, then a full depth-first
            // walk that needs only the popup itself to be visible.
            if (popup == null) {
                popup = (JPopupMenu) findFirst(parent, null, JPopupMenu.class);
                if (popup == null) {
                     popup = getFirstVisiblePopupMenu(parent);
                }
            }
            if (popup != null) {
                AbstractButton button = (AbstractButton) findFirst(popup, text, AbstractButton.class);
                doThreadedClick(button);
                return;
            }
        } else {
            // getMenuComponents returns the items held in the menu's popup, which the grid search
            // cannot reach from the JMenu itself.
            Component[] menus = pane.getMenuComponents();
            for (Component menu : menus) {
                if (menu instanceof JMenuItem) {
                    JMenuItem item = (JMenuItem) menu;
                    String s = "";
                    try {
                        s = getTextOf((JComponent) menu);
                    } catch (Exception e) {
                    }
                    if (s.toLowerCase().contains(text)) {
                        doThreadedClick(item);
                        return;
                    }
                }
            }
        }
        // Reached when neither the menu nor any popup holds a matching item, or when no menu or
        // popup was found at all.
        throw new Error("Couldn't find JMenuItem in first JMenu :(");

    }

    /**
     * Selects the first item of the first visible JList if the list has any items; an empty list
     * is left alone.
     */
    public static void hitList(Component parent) {
        JList pane = (JList) findFirst(parent, null, JList.class);
        ListModel model = pane.getModel();
        int size = model.getSize();
        if (size > 0) {
            pane.setSelectedIndex(0);
        }
    }

    public static int getListSize(Component parent) {
        JList pane = (JList) findFirst(parent, null, JList.class);
        ListModel model = pane.getModel();
        return model.getSize();
    }

    public static void nextList(Component parent) {
        JList pane = (JList) findFirst(parent, null, JList.class);
        ListModel model = pane.getModel();
        model.getSize();
        // From no selection (-1) this selects index 0. JList ignores an index at or beyond the
        // model size, so at the end of the list the selection stays where it is.
        pane.setSelectedIndex(pane.getSelectedIndex() + 1);
    }

    public static void hitList(Component parent, String text) {
        text = text.toLowerCase();
        JList pane = (JList) findFirst(parent, null, JList.class);
        ListModel model = pane.getModel();
        int size = model.getSize();
        for (int i = 0; i < size; i++) {
            // Concatenating with "" turns each element into its toString form, and turns a null
            // element into "null"; the first match wins.
            String item = model.getElementAt(i) + "";
            if (item.toLowerCase().contains(text)) {
                pane.setSelectedIndex(i);
                return;
            }
        }
        throw new Error("Couldn't find matching item in first JList :(");
    }

    /**
     * Depth-first search for the first visible JPopupMenu. A hidden popup ends its branch with
     * null, and its children are not searched. For a JFrame, only the root pane and glass pane are
     * searched.
     */
    private static JPopupMenu getFirstVisiblePopupMenu(Component c) {
        if (c instanceof JPopupMenu) {
            JPopupMenu menu = (JPopupMenu) c;
            if (menu.isVisible()) {
                return menu;
            }
            return null;
        }
        JPopupMenu menu = null;
        if (c instanceof JFrame) {
            JFrame jf = (JFrame) c;
            menu = getFirstVisiblePopupMenu(jf.getRootPane());
            if (menu == null) {
                menu = getFirstVisiblePopupMenu(jf.getGlassPane());
            }
        } else if (c instanceof Container) {
            Container cc = (Container) c;
            Component[] comps = cc.getComponents();
            for (Component comp : comps) {
                // Once a menu is found, this check skips the remaining siblings, although the loop
                // still runs to the end.
                if (menu == null) {
                    menu = getFirstVisiblePopupMenu(comp);
                }
            }
        }
        return menu;
    }

    /**
     * invokeLater runs ButtonClick.run on the event dispatch thread; although ButtonClick extends
     * Thread, it is never started as a thread.
     */
    private static void doThreadedClick(AbstractButton button) {
        SwingUtilities.invokeLater(new ButtonClick(button));
    }

    /**
     * Holds the button to click; run checks whether the button is enabled at the moment it runs,
     * not when the click was queued.
     */
    private static class ButtonClick extends Thread {

        final AbstractButton button;

        public ButtonClick(AbstractButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            // A disabled button is not clicked; a stack trace is printed instead, so the skipped
            // click shows in the output.
            if (!button.isEnabled()) {
                new Exception("Target button is not enabled!").printStackTrace();
            } else {
                button.doClick();
            }
        }
    }

    /**
     * Looks only at methods that clazz itself declares, not inherited ones, and returns the first
     * no-argument getText or getLabel it meets, in whatever order getDeclaredMethods gives. The
     * value goes through + "", so a null text comes back as "null", which getTextOf treats as
     * found. Any reflection failure gives "".
     */
    private static String getTextFor(JComponent jc, Class clazz) {
        Method[] methods = clazz.getDeclaredMethods();
        try {
            for (Method m : methods) {
                if (m.getName().equals("getText") && m.getParameterTypes().length == 0) {
                    return m.invoke(jc) + "";
                }
                if (m.getName().equals("getLabel") && m.getParameterTypes().length == 0) {
                    return m.invoke(jc) + "";
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    private static String getTextOf(JComponent jc) {
        // Climbs from the runtime class through each superclass until one yields non-empty text.
        // JButton declares no getText of its own, so for a JButton the walk reaches
        // AbstractButton, which does. The cast is unchecked; the walk continues past JComponent up
        // to Object and stops when getSuperclass returns null.
        for (Class<? extends JComponent> clazz = jc.getClass(); clazz != null; clazz = (Class<? extends JComponent>) clazz.getSuperclass()) {
            String s = getTextFor(jc, clazz);
            if (s.length() > 0) {
                return s;
            }
        }
        return "";
    }

    /*
     * Simulates a left click by sending synthetic mouse events to the target and its listeners.
     */
    private static void clickComponent(JComponent target) throws Exception {
        System.out.println("Clicking " + target);
        Rectangle r = target.getBounds();
        Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());

        MouseEvent press = new MouseEvent(target, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_MASK, p.x, p.y,
                1, //int clickCount
                false //boolean popupTrigger
                );
        MouseEvent release = new MouseEvent(target, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                InputEvent.BUTTON1_MASK, p.x, p.y,
                1, //int clickCount
                false //boolean popupTrigger
                );
        MouseEvent clicked = new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                InputEvent.BUTTON1_MASK, p.x, p.y,
                1, //int clickCount
                false //boolean popupTrigger
                );
        MouseListener[] mls = target.getMouseListeners();
        System.out.println(mls.length + " mouse listeners");
        for (MouseListener ml : mls) {
            target.dispatchEvent(press);
            target.dispatchEvent(release);
            target.dispatchEvent(clicked);

            Method m = Component.class.getDeclaredMethod("processMouseEvent", MouseEvent.class);
            m.setAccessible(true);
            m.invoke(target, press);
            m.invoke(target, release);
            m.invoke(target, clicked);
            ml.mousePressed(press);
            ml.mouseReleased(release);
            ml.mouseClicked(clicked);
        }

    }

    private static void click(Component parent, String text) {
        JComponent jc = findFirst(parent, text, null);
        if (jc instanceof AbstractButton) {
            doThreadedClick((AbstractButton) jc);
        } else {
            System.out.println("[JWAutomation] Not sure how to click a " + jc.getClass().getName());
        }
    }

    private static void dumpAll(Component c, String s) {
        System.out.println(s + c);
        if (c instanceof JFrame) {
            JFrame jf = (JFrame) c;
            dumpAll(jf.getRootPane(), s + "--");
            dumpAll(jf.getGlassPane(), s + "--");
        } else if (c instanceof Container) {
            Container cc = (Container) c;
            Component[] comps = cc.getComponents();
            for (Component comp : comps) {
                dumpAll(comp, s + "--");
            }
        }
    }

    /**
     * Returns every JComponent reachable from c, visible or not, in pre-order, with each component
     * listed before its descendants.
     */
    public static ArrayList<JComponent> findEverything(Component c) {
        ArrayList<JComponent> list = new ArrayList<JComponent>();
        findEverything(c, list);
        return list;
    }

    /**
     * Kinda interesting.  Will dump EVERY component, visible and invisible, even
     * if it isn't in the final GUI.
     */
    public static void findEverything(Component c, ArrayList<JComponent> list) {
        // A null child, such as a tab with no component, is skipped.
        if (c == null) {
            return;
        }
        // Containers that are not JComponents, such as frames and windows, are traversed but not
        // listed.
        if (c instanceof JComponent) {
            list.add((JComponent) c);
        }
        // Every tab's component is reached even when its tab is not selected. Because those
        // components are also children of the pane, the generic branch below can list them a
        // second time.
        if (c instanceof JTabbedPane) {
            JTabbedPane tabs = (JTabbedPane) c;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("Searching " + tabs.getComponentAt(i));
                findEverything(tabs.getComponentAt(i), list);
            }
        }
        // JFrame is a Container, so this check must come first; it sends the walk through the root
        // pane and glass pane instead of the frame's direct children.
        if (c instanceof JFrame) {
            JFrame jf = (JFrame) c;
            findEverything(jf.getRootPane(), list);
            findEverything(jf.getGlassPane(), list);
        } else if (c instanceof Container) {
            Container cc = (Container) c;
            boolean recurse = true;
            JWAutomatable automatable = null;
            // A JWAutomatable decides whether its subtree is walked at all and, if so, supplies
            // the child list used in place of getComponents.
            if (cc instanceof JWAutomatable) {
                automatable = (JWAutomatable) cc;
                recurse = automatable.grabScreenShotsOfChildren();
            }
            if (recurse) {
                if (automatable != null) {
                    Component[] children = automatable.getChildComponents();
                    for (Component child : children) {
                        findEverything(child, list);
                    }
                } else {
                    Component[] comps = cc.getComponents();
                    for (Component comp : comps) {
                        findEverything(comp, list);
                    }
                }
            }
        }
    }

    /**
     * Recursive search behind every public find method. A JComponent is collected when type is
     * null or assignable from its class, it is not a JLabel, it is visible, and it passes the text
     * filter, else the tooltip filter, else no filter; text wins when both are given. Matches are
     * added before the search goes inside them, and duplicates are dropped.
     */
    private static void findAll(Component parent, String text, String tooltip, Class type, ArrayList<JComponent> comps) {
        // A JFrame is not a JComponent and gets no match test of its own; the search restarts at
        // its root pane and glass pane with the same arguments.
        if (parent instanceof JFrame) {
            findAll(((javax.swing.RootPaneContainer) parent).getRootPane(), text, tooltip, type, comps);
            findAll(((javax.swing.RootPaneContainer) parent).getGlassPane(), text, tooltip, type, comps);
            return;
        }
        // Lowercasing here, at every level, makes matching case-insensitive, so "ok" finds a
        // button reading "OK".
        if (text != null) {
            text = text.toLowerCase();
        }
        if (tooltip != null) {
            tooltip = tooltip.toLowerCase();
        }
        Class<? extends Component> clazz = parent.getClass();
        if (type == null || type.isAssignableFrom(clazz)) {
            if (parent instanceof JComponent) {
                JComponent jc = (JComponent) parent;
                if (!(jc instanceof JLabel) && jc.isVisible()) {
                    if (text != null) {
                        String jctext = getTextOf(jc);
                        if (jctext.toLowerCase().contains(text)) {
                            System.out.println("[JWAutomation] Found " + jc);
                            // comps.contains is a linear scan by equals; it keeps each component
                            // once even when the search reaches it twice.
                            if (!comps.contains(jc)) {
                                comps.add(jc);
                            }
                        }
                    } else if (tooltip != null) {
                        String jctext = jc.getToolTipText();
                        if (jctext != null && jctext.toLowerCase().contains(tooltip)) {
                            System.out.println("[JWAutomation] Found " + jc);
                            if (!comps.contains(jc)) {
                                comps.add(jc);
                            }
                        }

                    } else {
                        System.out.println("[JWAutomation] Found " + jc);
                        if (!comps.contains(jc)) {
                            comps.add(jc);
                        }

                    }
                }
            }
        }

        // Records which direct children this call has already searched, so a child covering many
        // probe points is searched only once; the record is not shared across recursion levels.
        Cache<Component, Component> seen = new Cache<Component, Component>("JWAutomation", 500);
        int width = parent.getWidth();
        int height = parent.getHeight();
        int GRAN = 10;
        boolean recurse = true;
        JWAutomatable automatable = null;
        if (parent instanceof JWAutomatable) {
            automatable = (JWAutomatable) parent;
            recurse = automatable.grabScreenShotsOfChildren();
        }

        if (recurse) {
            for (int y = 0; y < height; y += GRAN) {
                for (int x = 0; x < width; x += GRAN) {
                    // Probes a grid of points 10 pixels apart and recurses into the direct child
                    // holding whatever deepest visible component sits under each one, so a child
                    // narrower or shorter than 10 pixels that falls between probe points is never
                    // found. A parent with zero width or height is never probed.
                    Component sub = ((Container) parent).findComponentAt(x, y);
                    // Climbs from the deepest component under the point up to parent's direct
                    // child. findComponentAt gives parent itself where no child sits, and the loop
                    // stops there.
                    while (sub != null && sub != parent && sub.getParent() != parent) {
                        sub = sub.getParent();
                    }
                    // Direct children that are not JComponents are not entered.
                    if (sub != parent && sub instanceof JComponent && !seen.containsKey(sub)) {
                        seen.add(sub, sub);
                        findAll(sub, text, tooltip, type, comps);
                    }
                }
            }

            // refer to recurse logic above
            if (automatable != null) {
                // Children supplied by the JWAutomatable are searched too, which covers ones the
                // probe grid did not hit; the seen check keeps any child from being searched
                // twice.
                Component[] children = automatable.getChildComponents();
                for (Component child : children) {
                    if (!seen.containsKey(child)) {
                        seen.add(child, child);
                        findAll(child, text, tooltip, type, comps);
                    }
                }
            }
        }
    }
}
