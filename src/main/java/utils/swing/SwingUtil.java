/*
 * Static Swing helpers layered on valriza.swing.SwingUtil. They bring a window forward on the
 * event thread, walk up the component tree to a Frame, JRootPane or RootPaneContainer, following
 * popup invokers so menu items resolve to a window, and give groups of components a shared
 * preferred width or height. getRootPaneContainer relies on getRootPane, which relies on
 * getTopLevelPopup.
 */
package utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.ostools.DesktopUtil;
import utils.ostools.OS;
import utils.ostools.osx.OSMac;

public class SwingUtil extends valriza.swing.SwingUtil
{
   public static void centreFrame(JFrame frame)
   {
      // A null reference component centres the frame on the screen.
      frame.setLocationRelativeTo(null);
   }

   /**
    * Can't be used to set it to full screen, only to bring back out of it
    *
    * @param rpc
    */
   public static void frameToFront(RootPaneContainer rpc)
   {
      // Queued on the event dispatch thread, so the caller returns before the frame moves.
      EventQueue.invokeLater(() ->
      {

         if (rpc != null)
         {
            if (rpc instanceof Component) { ((Component) rpc).setVisible(true); }
            if (rpc instanceof Frame)
            {
               Toolkit.getDefaultToolkit().getScreenSize();
               Frame frame = (Frame) rpc;

               // WARNING
               // MODIFY WITH EXTREME RESEARCH.
               if (OS.isWindows())
               {
                  // On Windows the frame is iconified, shown, then restored to its saved state
                  // with the iconified bit cleared, keeping maximization. Example: ICONIFIED plus
                  // MAXIMIZED_BOTH, 1 and 6 making 7, is restored as 6.
                  int extendedState = frame.getExtendedState();
                  frame.setExtendedState(Frame.ICONIFIED);
                  frame.setVisible(true);
                  if ((extendedState & Frame.ICONIFIED) == Frame.ICONIFIED)
                  {
                     extendedState ^= Frame.ICONIFIED;
                  }
                  frame.setExtendedState(extendedState);
               }
               else
               {
                  // Elsewhere the state is forced to NORMAL, which also un-maximizes a maximized
                  // frame.
                  frame.setExtendedState(Frame.NORMAL);
                  frame.setVisible(true);
               }
               frame.toFront();
               frame.repaint();
            }
            else if (rpc instanceof Window)
            {
               ((Window) rpc).setVisible(true);
               ((Window) rpc).toFront();
               ((Window) rpc).repaint();
            }
            // On macOS the application also asks to come to the foreground.
            if (OS.isMacOS()) { DesktopUtil.requestForeground(true); }
         }
      });

   }

   /**
    * Returns the parent Frame.
    *
    * @param component
    * @return The component itself if it is a Frame, otherwise its nearest Frame
    *         ancestor, or null
    */
   public static Frame getParentFrame(Component component)
   {
      if (component == null) { return null; }

      if (component instanceof Frame) { return (Frame) component; }

      // Recurses up getParent and returns null when no ancestor is a Frame.
      return getParentFrame(component.getParent());
   }

   /**
    * {@code SwingUtilities.getRootPane()} does not work on JMenuItems.
    *
    * @param component
    * @return
    */
   public static JRootPane getRootPane(Component component)
   {
      JRootPane rootPane = SwingUtilities.getRootPane(component);

      if (rootPane == null)
      {
         // A menu item in a popup has no root pane, so step to its popup, then to the top-level
         // popup's invoker, and retry from there.
         if (component instanceof JMenuItem)
         {
            component = component.getParent();
         }
         if (component instanceof JPopupMenu)
         {
            JPopupMenu popupMenu = getTopLevelPopup((JPopupMenu) component);
            component = popupMenu.getInvoker();
         }
         rootPane = SwingUtilities.getRootPane(component);
      }
      return rootPane;
   }

   /**
    * Walks up the chain of popup menus opened from menu items and returns the
    * top-level popup.
    *
    * @param m
    * @return
    * @see #getRootPane(Component)
    */
   public static JPopupMenu getTopLevelPopup(JPopupMenu m)
   {

      Component invoker = m.getInvoker(); // Could be JMenuItem
      // Climbs while the invoker is a menu item inside another popup; stops at an invoker that is
      // not a menu item, or at one whose parent is not a popup, such as a menu on a menu bar.
      while (invoker instanceof JMenuItem)
      {// Could be JMenuItem
         Component parent = invoker.getParent(); // either JMenu or
                                                 // JPopupMenu
         if (!(parent instanceof JPopupMenu))
         {
            break;
         } // break from Parent
         m = (JPopupMenu) parent;
         invoker = m.getInvoker();
      }
      return m;
   }

   public static RootPaneContainer getRootPaneContainer(Component component)
   {
      return getRootPaneContainer(component, true);
   }

   /**
    *
    * @param c
    * @param ALLOW_JUST_INTERNAL_FRAME
    *                   true to get the internal frame
    * @return the RootPaneContainer
    */
   public static RootPaneContainer getRootPaneContainer(Component c, boolean ALLOW_JUST_INTERNAL_FRAME)
   {
      // Returns c itself when it is a RootPaneContainer, unless it is a JInternalFrame and
      // internal frames are not allowed.
      if (c instanceof RootPaneContainer && (ALLOW_JUST_INTERNAL_FRAME || !(c instanceof JInternalFrame))) return (RootPaneContainer) c;
      JRootPane rootPane = SwingUtil.getRootPane(c);
      if (rootPane == null) return null;

      RootPaneContainer rpc = (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, rootPane);

      if (ALLOW_JUST_INTERNAL_FRAME) return rpc;
      if (rpc == null) return rpc;

      // An internal frame is replaced by the container of its desktop pane, found through the
      // one-argument overload.
      if (rpc instanceof JInternalFrame) // JInternalFrame is a
      // RootPaneContainer
      {
         JInternalFrame jif = (JInternalFrame) rpc;
         rpc = getRootPaneContainer(jif.getDesktopPane());
      }

      return rpc;
   }

   public static void setWidth(final int width, final JComponent... components)
   {
      for (JComponent component : components)
      {
         // Each component goes through setWidth(JComponent, int).
         setWidth(component, width);
      }
   }

   public static void setHeight(JComponent c, int height)
   {
      Dimension dim = c.getPreferredSize();

      // Keeps the preferred width and passes the new height to setSize.
      setSize(c, dim.width, height);
   }

   public static void setSizesToWidest(final JComponent... components)
   {
      // Needs at least one component; an empty array throws ArrayIndexOutOfBoundsException.
      int width = components[0].getPreferredSize().width;
      for (int i = 1; i < components.length; i++)
         width = Math.max(width, components[i].getPreferredSize().width);
      for (JComponent component : components)
      {
         Dimension dim = component.getPreferredSize();
         dim.width = width;
         component.setPreferredSize(dim);
         // Minimum is set too, so layouts that honour minimum sizes don't shrink a component
         // narrower than the group.
         component.setMinimumSize(dim);
      }
   }

   public static void setSizesToWidest(final ArrayList<JComponent> components)
   {
      // Unlike the varargs form, an empty list just returns.
      if (components.size() == 0) { return; }
      int width = components.get(0).getPreferredSize().width;
      for (int i = 1; i < components.size(); i++)
         width = Math.max(width, components.get(i).getPreferredSize().width);
      for (JComponent component : components)
      {
         Dimension dim = component.getPreferredSize();
         dim.width = width;
         component.setPreferredSize(dim);
         component.setMinimumSize(dim);
      }
   }

   public static void setHeightToTallest(final JComponent... components)
   {
      if (components == null || components.length == 0) { return; }

      int height = components[0].getPreferredSize().height;
      for (int i = 1; i < components.length; i++)
         height = Math.max(height, components[i].getPreferredSize().height);
      for (JComponent component : components)
      {
         // Each component keeps its preferred width; only the height becomes the group's tallest.
         Dimension d = new Dimension(component.getPreferredSize().width, height);
         component.setPreferredSize(d);
         component.setMinimumSize(d);
      }
   }

   /**
    * Sets anti-alias and rendering quality hints.
    */
   public static void setRenderingHints(final Graphics2D g2d)
   {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
   }

   private static final JLabel resizer = new JLabel();
   private static final JPanel panel = new JPanel();

   public static AffineTransform prepareForRetina(Graphics2D g)
   {
      AffineTransform t = g.getTransform();
      // On a Retina display drawing is halved, so a 200 by 100 shape covers 100 by 50; the
      // returned pre-scale transform lets the caller restore it with setTransform.
      if (OSMac.isOSXRetina()) { g.scale(0.5d, 0.5d); }
      return t;
   }
}
