/*
 * Shows a styled notification panel floating near the top of a component, above its normal content
 * in the root pane's layered pane. The static showTopNotification methods build the colored,
 * bordered panel, add it to the modal layer and wrap it in an instance. Each instance listens to
 * the parent component's resize and move events and recomputes the panel's width and position,
 * centered horizontally and one padding below the parent's top edge. hideNotificationPanel removes
 * both the panel and that listener.
 */
package utils.swing.components.notifications;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;

public class InAppNotification extends ComponentAdapter {
    /**
     * Picks the fill and border colors of the panel; all styles share one shadow color.
     */
    public enum NotificationStyle {
        INFO, WARNING, ERROR;

        public Color getBackground() {
            switch (this) {
                case INFO    : return SHStyle.WARNING_GRADIENT_COLOR_BLUE_BG;
                case WARNING : return SHStyle.WARNING_GRADIENT_COLOR_YELLOW_BG;
                case ERROR   : return SHStyle.WARNING_GRADIENT_COLOR_RED_BG;
                default      : return SHStyle.PANEL_BACKGROUND_WHITE;
            }
        }

        public Color getBorderColor() {
            switch (this) {
                case INFO    : return SHStyle.WARNING_GRADIENT_COLOR_BLUE;
                case WARNING : return SHStyle.WARNING_GRADIENT_COLOR_YELLOW;
                case ERROR   : return SHStyle.WARNING_GRADIENT_COLOR_RED_LIGHTER;
                default      : return SHStyle.BORDER_COLOR;
            }
        }

        public Color getShadowColor() {
            return SHStyle.NOTIFICATION_SHADOW;
        }
    }

    public static InAppNotification showTopNotification(
            final JComponent    parentPanel,
                  String        message,
            final NotificationStyle style
    ) {
        // measure the unwrapped width first, then display a wrapping label
        JLabel label = new JLabel(message);
        // The message's width on one line plus a scaled margin becomes the desired panel width,
        // later capped by the parent's width.
        int    fullWidth = label.getMinimumSize().width + SHLF.scale(20);

        // The html prefix makes Swing render the message as HTML inside the wrapping label.
        label = new JWrapLabel("<html>" + message);
        label.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));

        return showTopNotification(parentPanel, label, style, fullWidth);
    }

    public static InAppNotification showTopNotification(
                final JComponent      parentPanel,
                final JComponent      content,
                final NotificationStyle style,
                final int               desiredWidth) {
        // parentPanel must already be inside a root pane, or this lookup fails.
        final JLayeredPane layeredPane = parentPanel.getRootPane().getLayeredPane();

        final JPanel topNotificationPanel = new JPanel(new GridLayout()) {
            @Override
            public void paintComponent(Graphics g) {
                // Fills only the area inside the border insets, leaving the border's rounded
                // corners and shadow unpainted; the panel is therefore non-opaque so Swing paints
                // what lies behind it.
                g.setColor(getBackground());
                Insets borderInsets = getBorder().getBorderInsets(this);
                g.fillRect(borderInsets.left, borderInsets.top, getWidth() - borderInsets.left - borderInsets.right, getHeight() - borderInsets.top - borderInsets.bottom);
            }
        };
        topNotificationPanel.setOpaque(false);
        topNotificationPanel.setBackground(style.getBackground());

        ImprovedRoundRectBorder border = new ImprovedRoundRectBorder(style.getBorderColor(), new Color(0,0,0,0), topNotificationPanel.getBackground());
        border.setShadow(new ScaledInsets(0, 0, 2, 0), style.getShadowColor());
        border.setWidth(1);
        topNotificationPanel.setBorder(border);
        topNotificationPanel.add(content);

        // The modal layer keeps the notification above the default layer where ordinary content
        // lives.
        layeredPane.add(topNotificationPanel, JLayeredPane.MODAL_LAYER);

        return new InAppNotification(topNotificationPanel, parentPanel, desiredWidth);
    }

    /**
     * Gap kept around the panel, scaled like the other sizes.
     */
    private static final int padding = SHLF.scale(10);

    private final JPanel      notificationPanel;
    private final JComponent  parentPanel;
    private final int         desiredWidth;

    public InAppNotification(JPanel notificationPanel, JComponent parentPanel, int desiredWidth) {
        this.notificationPanel = notificationPanel;
        this.parentPanel       = parentPanel;
        this.desiredWidth      = desiredWidth;

        // The listener stays attached until hideNotificationPanel is called.
        parentPanel.addComponentListener(this);

        setNotificationPanelBounds();
    }

    public void componentResized(ComponentEvent e) {
        setNotificationPanelBounds();
    }

    public void componentMoved(ComponentEvent e) {
        setNotificationPanelBounds();
    }

    private void setNotificationPanelBounds() {
        final JLayeredPane layeredPane = parentPanel.getRootPane().getLayeredPane();

        // Leaves at least two paddings on each side: with padding 10, a 300-wide parent and
        // desired width 400, the panel is 260 wide.
        int    notificationPanelWidth = Math.min(desiredWidth, parentPanel.getWidth() - 4 * padding);

        SwingUtil.setWidth(notificationPanel, notificationPanelWidth);

        int width = parentPanel.getWidth();
        // Centers within the parent: (300 - 260) / 2 = 20, clamped so the offset is never
        // negative.
        int x     = Math.max(0, (width - notificationPanelWidth) / 2);

        // The panel lives in the layered pane, so the parent's origin is converted into that
        // pane's coordinates before offsetting.
        Point locationInLayeredPane = SwingUtilities.convertPoint(parentPanel, 0, 0, layeredPane);

        notificationPanel.setLocation(
                locationInLayeredPane.x + x,
                locationInLayeredPane.y + padding
        );

        notificationPanel.revalidate();
        notificationPanel.repaint();
    }

    public void hideNotificationPanel() {
        Container parent = notificationPanel.getParent();

        // A panel already removed has no parent, so repeated calls do nothing.
        if (parent != null) {
            parentPanel.removeComponentListener(this);
            parent.remove(notificationPanel);
            parent.repaint();
        }
    }
}
