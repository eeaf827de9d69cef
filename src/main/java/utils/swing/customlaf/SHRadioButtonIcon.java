/*
 * Paints a scaled 16-unit radio-button indicator for a JRadioButton: a filled, bordered circle,
 * plus a smaller centred dot when the button is selected. Fill and border come from SHButtonUI
 * using BUTTON_NORMAL colours, except that under the dark theme switch a selected button uses
 * BUTTON_BLUE. The graphics transform is saved before translating to the icon's position and
 * restored in a finally block, so later painting on the same Graphics is not shifted.
 */
package utils.swing.customlaf;

import static utils.swing.customlaf.SHUI.BUTTON_BLUE;
import static utils.swing.customlaf.SHUI.BUTTON_NORMAL;
import static utils.swing.customlaf.SimpleHelpLookAndFeel.scale;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;

import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.plaf.UIResource;

import utils.switches.oem.OEMSwitches;

public class SHRadioButtonIcon implements Icon, UIResource {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {

        Graphics2D g2d = (Graphics2D) g;

        // The cast requires the icon to be painted on a JRadioButton; on any other component it
        // throws ClassCastException.
        JRadioButton button = (JRadioButton) c;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        int size = scale(16);

        // Both offsets are zero while the icon width and height return the same scale(16) as size;
        // they only centre the circle when the icon box is larger than size.
        int bufferX = (getIconWidth() - size) / 2;
        int bufferY = (getIconHeight() - size) / 2;

        AffineTransform at = g2d.getTransform();

        try {
            g2d.translate(x + bufferX, y + bufferY);

            // Width and height are size - 1 so the outline drawn over this circle ends near the
            // box's last pixel instead of running past its right and bottom edges.
            Arc2D outerCircle = new Arc2D.Float(0f, 0f, (size - 1), (size - 1), 0f, 360f, Arc2D.OPEN);

            if (!OEMSwitches.DARK_THEME) {
                // The gradient height passed is the icon height, since the origin has already
                // been translated to the icon's position.
                g2d.setPaint(SHButtonUI.getFill(BUTTON_NORMAL, c.isEnabled(), getIconHeight()));
            } else {
                if (button.isSelected()) {
                    g2d.setPaint(SHButtonUI.getFill(BUTTON_BLUE, c.isEnabled(), getIconHeight()));
                } else {
                    g2d.setPaint(SHButtonUI.getFill(BUTTON_NORMAL, c.isEnabled(), getIconHeight()));
                }
            }
            g2d.fill(outerCircle);

            g2d.setStroke(SHButtonUI.getBorderStroke());

            if (!OEMSwitches.DARK_THEME) {
                g2d.setColor(SHButtonUI.getBorderColor(BUTTON_NORMAL, button.isEnabled()));
            } else {
                if (button.isSelected()) {
                    g2d.setColor(SHButtonUI.getBorderColor(BUTTON_BLUE, button.isEnabled()));
                } else {
                    g2d.setColor(SHButtonUI.getBorderColor(BUTTON_NORMAL, button.isEnabled()));
                }
            }

            g2d.draw(outerCircle);

            if (button.isSelected()) {

                int smallerCircleSize = scale(6);

                // Centres the dot inside the circle: with size 16 and a dot of 6 at scale factor
                // 1, the origin moves by (16 - 6) / 2 = 5 in each direction. The finally block
                // undoes this second translate too.
                g2d.translate((size - smallerCircleSize) / 2, (size - smallerCircleSize) / 2);

                Shape innerCircle = new Arc2D.Float(0f, 0f, (smallerCircleSize - 1), (smallerCircleSize - 1), 0f, 360f, Arc2D.CHORD);

                g2d.setStroke(new BasicStroke(1f));

                if (button.isEnabled()) {
                    g2d.setColor(SHUI.RADIO_BLOB);
                } else {
                    g2d.setColor(SHUI.RADIO_BLOB_DISABLED);
                }

                g2d.fill(innerCircle);

                // Stroking the dot after filling it adds half a pixel of the same colour around
                // its edge, so the antialiased rim looks smoother than the fill alone.
                g2d.draw(innerCircle);

            }
        } finally {
            g2d.setTransform(at);
        }

    }

    @Override
    public int getIconWidth() {

        return scale(16);
    }

    @Override
    public int getIconHeight() {

        return scale(16);
    }
}
