package utils.swing.dialog.panels;

/**
 * Classes implementing this interface are interested in knowing what dialog
 * their component belongs to
 *
 */
public interface DelegateHandler {
    /**
     * Called when the component is placed in a dialog so it can later ask that dialog to close.
     */
    public void setDialogHandler(DialogHandler dialogHandler);
}
