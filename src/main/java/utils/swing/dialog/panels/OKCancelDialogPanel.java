package utils.swing.dialog.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

import utils.swing.SwingUtil;

/**
 * An extension of AbstractDialogPanel that offers a standard OK/Cancel button
 * pattern for the common case when this is required. The OK (and Cancel)
 * buttons CAN be set to null.
 *
 */
public class OKCancelDialogPanel extends AbstractDialogPanel implements ActionListener {

    // The buttons on this panel
    protected JButton okButton;
    private JButton cancelButton;

    // Ok or Cancel was pressed
    private boolean isOK = false;

    /**
     * Constructor
     *
     * @param okText
     *            text of the OK button, or null for none
     * @param cancelText
     *            text of the Cancel button, or null for none
     */
    public OKCancelDialogPanel(String okText, String cancelText) {
        // OK is added first as the default button; Cancel is then inserted in
        // front of it so it ends up on the left
        if (okText != null) {
            // OK is the default action, so Enter and invokeDefaultButton trigger it.
            okButton = addRightButton(okText, true, this);
        }
        if (cancelText != null) {
            cancelButton = addRightButton(cancelText, false, this);
        }

        // If both buttons exist, size them to the widest
        if (okText != null && cancelText != null) {
            int okWidth = okButton.getPreferredSize().width;
            int cancelWidth = cancelButton.getPreferredSize().width;
            if (cancelWidth != okWidth) {
                // Widening applies to whichever button is narrower.
                SwingUtil.setSizesToWidest(okButton, cancelButton);
            }
        }
    }

    /**
     * Catch the Press of the Ok or Cancel button
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // We only care about the two buttons on this dialog
        if (e.getSource() instanceof JButton) {
            buttonPressed((JButton) e.getSource());
        }
    }

    private void buttonPressed(JButton e) {
        if (e == okButton) {
            okPressed();
        } else if (e == cancelButton) {
            cancelPressed();
        }
    }

    /**
     * Indicates if the Ok button has been pressed to close this dialog
     *
     * @return true if closed with OK
     */
    public boolean isOK() {
        return isOK;
    }

    /**
     * Cancel has been pressed: close the dialog with a negative result
     */
    public void cancelPressed() {
        finish(false, cancelButton);
    }

    // Fire the close function on the supplied dialog
    private void finish(boolean isOK, JComponent source) {
        // The result is stored before closing so the caller reads it once the modal show returns.
        this.isOK = isOK;
        if (dialogHandler != null) {
            dialogHandler.closeDialog(source);
        }
    }

    /**
     * 'Action' to perform when Enter is pressed (or possibly any other Ok-like
     * trigger). Does nothing while the OK button is disabled.
     */
    public void okPressed() {
        // Without an OK button, Enter still closes the dialog with a positive result.
        if (okButton != null && !okButton.isEnabled()) {
            return;
        }
        finish(true, okButton);
    }

    public void setOkEnabled(boolean okEnabled) {
        if (okButton != null) {
            okButton.setEnabled(okEnabled);
            // Repaint is requested explicitly so the enabled state shows at once.
            okButton.repaint(); // as it won't necessarily otherwise
        }
    }
}
