package utils.swing.customlaf;

import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.UIManager;

import utils.swing.SafeLookAndFeel;

/**
 * The application's frame; its static setLnf installs the look and feel before any frame is built.
 */
public class SimpleHelpFrame extends JFrame {

    /**
     * Height the title bar and frame borders add to a window's content.
     */
    public static final int EMPTY_WINDOW_DECORATIONS_HEIGHT = SHLF.scale(30);

    public SimpleHelpFrame() throws HeadlessException {
        this("");
    }

    public SimpleHelpFrame(String title) throws HeadlessException {
        super(title);
        setLnf();
    }

    public static synchronized void setLnf() {
        if (UIManager.getLookAndFeel() instanceof SimpleHelpLookAndFeel)
            return;
        try {
            System.out.println("[SimpleHelpFrame] Installing look and feel");
            SafeLookAndFeel.setLookAndFeel(new SimpleHelpLookAndFeel());
        } catch (Exception ex) {
            System.out.println("[SimpleHelpFrame] Unable to set look and feel: " + ex);
        }
    }

    /**
     * A frame that disposes on close; not yet visible. Shown, it fits what was put in it and is centred.
     */
    public static SimpleHelpFrame createFrame() {
        setLnf();
        SimpleHelpFrame frame = new SimpleHelpFrame() {
            @Override
            public void setVisible(boolean visible) {
                if (visible) {
                    pack();
                    setLocationRelativeTo(null);
                }
                super.setVisible(visible);
            }
        };
        frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        return frame;
    }
}
