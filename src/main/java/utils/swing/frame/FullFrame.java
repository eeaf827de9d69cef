package utils.swing.frame;

import java.awt.GraphicsDevice;

import utils.swing.customlaf.SimpleHelpFrame;

/**
 * A frame that can be switched to and from full screen on its current screen.
 */
public class FullFrame extends SimpleHelpFrame {

    public FullFrame() {
        super();
    }

    public FullFrame(String title) {
        super(title);
    }

    public boolean isFullScreen() {
        return getGraphicsConfiguration() != null && getGraphicsConfiguration().getDevice().getFullScreenWindow() == this;
    }

    public void setFullScreen(boolean fullScreen) {
        GraphicsDevice device = getGraphicsConfiguration().getDevice();
        if (fullScreen && device.isFullScreenSupported())
            device.setFullScreenWindow(this);
        else if (!fullScreen && isFullScreen())
            device.setFullScreenWindow(null);
    }
}
