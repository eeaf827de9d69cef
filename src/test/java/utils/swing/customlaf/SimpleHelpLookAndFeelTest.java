package utils.swing.customlaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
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
}
