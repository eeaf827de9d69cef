package utils.swing.dialog.jdialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpFrame;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.icons.SafeDialogIcon;

/**
 * An extension of Dialog that takes a single AbstractDialogPanel as its
 * contents.
 *
 * @see AbstractDialogPanel
 *
 */
public class AbstractDialog extends Dialog implements DialogHandler {

    private final int width;

    private final Frame rootPane;

    // The contents of this dialog
    // - access to the fields of this are useful to overriding classes
    protected final AbstractDialogPanel dialogPanel;

    // Whether or not to show the decorations (ie: title and close button)
    private boolean showDecoration;

    /**
     * Records which component asked to close; it is written but not read in this class.
     */
    private JComponent closeRequestor;

    /**
     * Constructor
     *
     * @param rootPane
     *            Root pane of calling component (for centring)
     * @param w
     *            Desired inner-width of the dialog
     * @param contentPanel
     *            The panel containing the actual contents of this dialog
     */
    public AbstractDialog(Frame rootPane, int w, AbstractDialogPanel contentPanel) {
        // The owner frame may be null; it is only used for centring, which is then skipped.
        super(rootPane);
        this.rootPane = rootPane;
        // Stored already scaled, so every later layout pass uses the scaled width, not the raw
        // value.
        this.width = SimpleHelpLookAndFeel.scale(w);
        this.dialogPanel = contentPanel;
        // Must precede showing, so key presses and close buttons can reach this dialog.
        contentPanel.setDialogHandler(this);
        add(contentPanel.getRootComponent());
        setModal(true);
    }

    public void setDialogIconImage(Image image) {
        SafeDialogIcon.setDialogIcon(this, image);
    }

    /**
     * Displays the dialog (modal).
     *
     */
    public void showDialog() {
        this.setVisible(true);
    }

    /**
     * Shows or hides this <code>Dialog</code> depending on the value of parameter
     * <code>visible</code>. When showing, the contents are laid out and the
     * dialog is sized to fit them first.
     *
     * @param visible
     *            if <code>true</code>, makes the Dialog window visible; otherwise
     *            hides it.
     */
    @Override
    public void setVisible(boolean visible) {
        // Layout and sizing happen on every show, so contents changed while hidden are
        // re-measured.
        if (visible == true) {
            // Initialise the fields' value
            dialogPanel.prepareToShow(width);
            // Size the window accordingly
            initialiseDialogSize();
            // Without native decorations the dialog is shown undecorated
            if (!showDecoration) {
                // On Windows add a line border around the contents
                if (OS.isWindows()) {
                    // Wraps the existing border rather than replacing it, keeping the panel's
                    // padding inside the line. Each show wraps it again, so a dialog shown twice
                    // gains a second line.
                    Border border = dialogPanel.getRootComponent().getBorder();
                    dialogPanel.getRootComponent().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SHStyle.BORDER_COLOR), border));
                }
                // Undecorated state can only be changed while the window is not displayable, so
                // this must run before super.setVisible, and only on the first show.
                if (!isUndecorated()) setUndecorated(true);
            }
        }
        super.setVisible(visible);
    }

    private void initialiseDialogSize() {
        JPanel rootComponent = dialogPanel.getRootComponent();
        // The width is fixed first so wrapped labels report a height for that width.
        SwingUtil.setWidth(rootComponent, width);
        Dimension preferredSize = this.dialogPanel.getRootComponent().getPreferredSize();
        // The extra height leaves room for a title bar on top of the panel's own preferred height.
        this.setSize(preferredSize.width, preferredSize.height + SimpleHelpFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
        if (rootPane != null) {
            this.setLocationRelativeTo(rootPane);
        }
    }

    /**
     * Controls whether to show the window decoration for this dialog (default is
     * false). When false the dialog will be undecorated.
     *
     * @param showDecoration
     */
    public void setShowDecoration(boolean showDecoration) {
        this.showDecoration = showDecoration;
    }

    /* -------------------- DialogHandler ---------------------- */

    @Override
    public void setOkEnabled(boolean enabled) {
        if (dialogPanel instanceof OKCancelDialogPanel) {
            ((OKCancelDialogPanel) dialogPanel).setOkEnabled(enabled);
        }
    }

    /**
     * Closes the dialog
     */
    public void closeDialog() {
        // Hiding a modal dialog returns control to the caller blocked in showDialog.
        setVisible(false);
    }

    @Override
    public void okPressed() {
        // OK/Cancel panels decide for themselves, including ignoring OK while it is disabled.
        if (dialogPanel instanceof OKCancelDialogPanel) {
            ((OKCancelDialogPanel) dialogPanel).okPressed();
        } else {
            // Not an OK/Cancel panel, so handle OK/enter being pressed by firing
            // the default button's action
            dialogPanel.invokeDefaultButton();
        }
    }

    @Override
    public void cancelPressed() {
        // Cancel simply hides the dialog; any result is left as the panel last set it.
        closeDialog();
    }

    @Override
    public void closeDialog(JComponent closeRequestor) {
        // Kept so callers can tell which button or component ended the dialog.
        this.closeRequestor = closeRequestor;
        setVisible(false);
    }
}
