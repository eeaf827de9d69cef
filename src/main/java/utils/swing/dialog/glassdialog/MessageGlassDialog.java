/*
 * Builds message dialogs. A factory fills an OKCancelDialogPanel with an icon, button texts and an
 * HTML label of the message, then wraps it in a dialog. The title goes on the frame when the
 * dialog is decorated, or inside the panel when it is not.
 */
package utils.swing.dialog.glassdialog;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 *	Old-Fashioned dialog box, with icon support.
 */
public class MessageGlassDialog extends AbstractGlassDialog
{
    private final OKCancelDialogPanel okCancelDialogPanel;

    /**
     * Package-private, so callers outside this package use the factories; a factory may override
     * the decoration set here.
     */
    MessageGlassDialog(RootPaneContainer rootPane, int w, OKCancelDialogPanel contentPanel)
    {
        super(rootPane,w, contentPanel);
        setShowDecoration(true);
        this.okCancelDialogPanel = contentPanel;
    }

    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, int w, String message, String title, String okText, String cancelText, Icon icon)
    {
        return getDialog(rootPane,w,message,title,okText,cancelText,icon,true);
    }

    public static MessageGlassDialog getDialog(RootPaneContainer rootPane, int w, String message, String title, String okText, String cancelText, Icon icon, boolean decorated)
    {
        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okText,cancelText);
        if ( !decorated )
        {
            dialogPanel.setTitle(title,message!=null);
        }
        dialogPanel.setIcon(icon);
        if ( message != null )
        {
            // Newlines become HTML breaks, so "a\nb" shows as two lines, and the label is
            // top-aligned.
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>"+message.replaceAll("\n","<BR>"));
            messageLabel.setVerticalAlignment(JLabel.TOP);
            dialogPanel.setContent(messageLabel);
        }

        MessageGlassDialog dialog = new MessageGlassDialog(rootPane,w,dialogPanel);
        dialog.setShowDecoration(decorated);
        if ( decorated )
            dialog.setTitle( title );
        return dialog;
    }

    /**
     * Decorated dialog with the default width of 470.
     */
    public static MessageGlassDialog getDecoratedDialog(RootPaneContainer rootPane, String message, String title, String okText, String cancelText, Icon icon)
    {
        return getDecoratedDialog(rootPane,470,message,title,okText,cancelText,icon);
    }
}
