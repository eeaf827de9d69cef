package utils.swing.dialog.panels;

import javax.swing.JComponent;

/**
 * Provide an interface for anyone working within a dialog to call for the
 * closing of the dialog, hopefully as nice and de-coupled as possible
 *
 */
public interface DialogHandler {

    /**
     * Sets whether the Ok button is enabled or disabled for those that support such
     * things
     *
     * @param enabled
     */
    public void setOkEnabled(boolean enabled);

    /**
     * Closes the dialog
     *
     * @param closeRequestor
     *            The component requesting the close
     */
    public void closeDialog(JComponent closeRequestor);

    /**
     * Invoke regular ok press behaviour
     */
    public void okPressed();

    /**
     * Invoke close requested (cancel) behaviour
     */
    public void cancelPressed();
}
