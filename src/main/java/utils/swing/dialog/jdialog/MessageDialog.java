package utils.swing.dialog.jdialog;

import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JLabel;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * A fairly standard, simple message box with OK and Cancel buttons (which may
 * be set to null to have zero or only one button). It is just an extension of
 * AbstractDialog and AbstractDialogPanel that creates various standard
 * configurations of the panel
 *
 * Use getDialog or getDecoratedDialog to create it for later showing
 *
 */
public class MessageDialog extends AbstractDialog {

    // The panel holding the OK/Cancel buttons and the result
    private final OKCancelDialogPanel okCancelDialogPanel;

    /**
     * Constructor
     */
    private MessageDialog(Frame rootPane, int w, OKCancelDialogPanel contentPanel) {
        super(rootPane, w, contentPanel);
        // Defaults to decorated; getDialog then overrides this with the caller's choice.
        setShowDecoration(true);
        this.okCancelDialogPanel = contentPanel;
    }

    /**
     * Returns a decorated dialog containing the passed details.
     *
     *
     * @param rootPane
     *            The frame to centre the dialog over
     * @param w
     *            The width of the dialog
     * @param message
     *            The message contents of the dialog (can be html)
     * @param title
     *            The title of the dialog
     * @param okText
     *            The text to use for the Ok button (or null for no button)
     * @param cancelText
     *            The text to use for the Cancel button (or null for no button)
     * @param icon
     *            The icon to show in the left of the message
     * @return the new dialog
     */
    public static MessageDialog getDecoratedDialog(Frame rootPane, int w, String message, String title,
            String okText, String cancelText, Icon icon) {
        return getDialog(rootPane, w, message, title, okText, cancelText, icon, true);
    }

    /**
     * Returns a dialog containing the passed details.
     *
     *
     * @param rootPane
     *            The frame to centre the dialog over
     * @param w
     *            The width of the dialog
     * @param message
     *            The message contents of the dialog (can be html)
     * @param title
     *            The title of the dialog (used as the window title if decorated,
     *            otherwise as the title of the message)
     * @param okText
     *            The text to use for the Ok button (or null for no button)
     * @param cancelText
     *            The text to use for the Cancel button (or null for no button)
     * @param icon
     *            The icon to show in the left of the message
     * @param decorated
     *            whether or not to decorate the window
     * @return the new dialog
     */
    public static MessageDialog getDialog(Frame rootPane, int w, String message, String title, String okText,
            String cancelText, Icon icon, boolean decorated) {

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okText, cancelText);
        if (!decorated) {
            // The title goes inside the panel only when there is no window title bar; it is bold
            // only when a message follows it.
            dialogPanel.setTitle(title, message != null);
        }
        dialogPanel.setIcon(icon);
        if (message != null) {
            // Prefixing html lets the label wrap to its fixed width and accept html in the
            // message.
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>" + message);
            messageLabel.setVerticalAlignment(JLabel.TOP);
            dialogPanel.setContent(messageLabel);
        }

        MessageDialog dialog = new MessageDialog(rootPane, w, dialogPanel);
        dialog.setShowDecoration(decorated);
        if (decorated) {
            // A decorated dialog shows the title in its title bar instead of in the panel.
            dialog.setTitle(title);
        }
        return dialog;
    }

    /**
     * Get whether the OK button was pressed to close this dialog
     *
     * @return true if closed with OK
     */
    public boolean isOKResult() {
        // False until OK closes the dialog, so closing any other way reads as not OK.
        return okCancelDialogPanel.isOK();
    }
}
