package utils.swing.dialog.contents;

import utils.swing.dialog.panels.DelegateHandler;

/**
 * Dialog content that lays itself out at a width the dialog gives it, its height following.
 */
public interface FixedWidthComponent extends DelegateHandler {
    void setPreferredWidth(int width);
}
