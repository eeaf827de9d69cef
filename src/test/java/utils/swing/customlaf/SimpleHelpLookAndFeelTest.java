package utils.swing.customlaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class SimpleHelpLookAndFeelTest {

    @Test
    void installsTheShDelegates() {
        SimpleHelpFrame.setLnf();
        assertInstanceOf(SimpleHelpLookAndFeel.class, UIManager.getLookAndFeel());
        assertInstanceOf(SHButtonUI.class, new JButton("b").getUI());
        assertInstanceOf(SHTextFieldUI.class, new JTextField().getUI());
        assertInstanceOf(SHScrollPaneUI.class, new JScrollPane().getUI());
        assertInstanceOf(SHLabelUI.class, new JLabel().getUI());
        assertInstanceOf(SHPasswordFieldUI.class, new JPasswordField().getUI());
        assertInstanceOf(SHTextFieldBorder.class, new JTextField().getBorder());
    }

    @Test
    void scaleFollowsForcedPercentage() {
        double before = SimpleHelpLookAndFeel.getScalingFactor();
        try {
            ScalingUtil.forceScalingPercentage(150);
            assertEquals(15, SimpleHelpLookAndFeel.scale(10));
            assertEquals(15, SHLF.scale(10));
            assertEquals(3f, SimpleHelpLookAndFeel.scale(2f));
            assertEquals(new java.awt.Insets(3, 6, 9, 12), new ScaledInsets(2, 4, 6, 8));
            assertEquals(new java.awt.Dimension(60, 30), SimpleHelpLookAndFeel.scaledDimension(40, 20));
            ScalingUtil.forceScalingPercentage(0);
            assertEquals(15, SHLF.scale(10));
        } finally {
            SimpleHelpLookAndFeel.setScalingFactor(before);
        }
    }

    @Test
    void horizontalScrollArrowsPointTheirWay() {
        double before = SimpleHelpLookAndFeel.getScalingFactor();
        try {
            ScalingUtil.forceScalingPercentage(400);
            int west = topArrowPixelX(SwingConstants.WEST), east = topArrowPixelX(SwingConstants.EAST);
            assertTrue(west > 30 && east < 30, "open ends at x " + west + " (west) and " + east + " (east)");
        } finally {
            SimpleHelpLookAndFeel.setScalingFactor(before);
        }
    }

    /** Column of the chevron's topmost pixel on a 60 px button: its open end, away from the tip. */
    private static int topArrowPixelX(int direction) {
        SHScrollButton button = new SHScrollButton(direction, 60);
        button.setSize(60, 60);
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        button.paint(g);
        g.dispose();
        int background = image.getRGB(5, 5);
        for (int y = 2; y < 58; y++)
            for (int x = 2; x < 58; x++)
                if (image.getRGB(x, y) != background) return x;
        return -1;
    }
}
