package utils.swing.icons;

import java.awt.Image;
import java.awt.Window;

/**
 * Sets a window's icon, ignoring platforms or images that refuse it.
 */
public class SafeDialogIcon {

    public static void setDialogIcon(Window window, Image image) {
        if (window == null || image == null)
            return;
        try {
            window.setIconImage(image);
        } catch (Throwable ex) {
            System.out.println("[SafeDialogIcon] Unable to set dialog icon: " + ex);
        }
    }
}
