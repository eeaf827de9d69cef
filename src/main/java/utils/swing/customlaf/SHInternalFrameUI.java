package utils.swing.customlaf;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame UI whose title bar and border can be switched off (undecorated glass dialogs).
 * The title pane stays installed and only takes no room while undecorated.
 */
public class SHInternalFrameUI extends BasicInternalFrameUI {

    private boolean decorated = true;

    public SHInternalFrameUI(JInternalFrame b) {
        super(b);
    }

    public static ComponentUI createUI(JComponent c) {
        return new SHInternalFrameUI((JInternalFrame) c);
    }

    @Override
    protected JComponent createNorthPane(JInternalFrame w) {
        return new BasicInternalFrameTitlePane(w) {
            @Override
            public Dimension getPreferredSize() {
                return decorated ? super.getPreferredSize() : new Dimension(0, 0);
            }

            @Override
            public Dimension getMinimumSize() {
                return decorated ? super.getMinimumSize() : new Dimension(0, 0);
            }
        };
    }

    public boolean isDecorated() {
        return decorated;
    }

    public void setDecorated(boolean decorated) {
        this.decorated = decorated;
        if (getNorthPane() != null)
            getNorthPane().setVisible(decorated);
        frame.setBorder(decorated ? BorderFactory.createLineBorder(SHStyle.BORDER_COLOR) : BorderFactory.createEmptyBorder());
        frame.revalidate();
        frame.repaint();
    }
}
