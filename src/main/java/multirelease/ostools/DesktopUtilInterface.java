package multirelease.ostools;

import java.awt.Image;
import java.awt.Window;
import java.util.function.Supplier;

/**
 * Desktop integration (dock, application menu, full screen) that differs between Java releases.
 */
public interface DesktopUtilInterface
{
    interface SHAppEventListener
    {
        void appMovedToBackground();

        void appRaisedToForeground();

        void appReOpened();
    }

    interface OSXFullScreenListener
    {
        void windowEnteredFullScreen(Window window);

        void windowExitedFullScreen(Window window);
    }

    void setAppEventListener(SHAppEventListener listener) throws Exception;

    void setAppIconBadge(String badge) throws Exception;

    void setAppImage(Image image) throws Exception;

    void requestUserAttention(boolean isCritical, boolean enabled) throws Exception;

    void setProgressValue(int progressValue) throws Exception;

    void requestForeground(boolean moveAllWindowsForeward) throws Exception;

    /** A null action disables the menu item. */
    void setAboutHandler(Supplier<Boolean> action) throws Exception;

    void setPreferencesHandler(Supplier<Boolean> action) throws Exception;

    void setQuitHandler(Supplier<Boolean> action) throws Exception;

    void addOSXFullScreenListener(Window window, OSXFullScreenListener listener);

    void removeOSXFullScreenListener(Window window);

    /** False when the platform offers no full screen control. */
    boolean enableOSXFullscreen(Window window);
}
