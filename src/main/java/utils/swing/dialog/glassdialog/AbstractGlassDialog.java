package utils.swing.dialog.glassdialog;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SimpleHelpLookAndFeel;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * A modal glass dialog holding one AbstractDialogPanel, as AbstractDialog does on a window:
 * showDialog blocks until OK or Cancel closes it.
 */
public class AbstractGlassDialog extends GlassDialog implements DialogHandler {

    private final int width;
    protected final AbstractDialogPanel dialogPanel;
    private JComponent closeRequestor;

    public AbstractGlassDialog(RootPaneContainer rootPane, int w, AbstractDialogPanel contentPanel) {
        super(rootPane, SimpleHelpLookAndFeel.scale(w), SimpleHelpLookAndFeel.scale(100), true, false, true);
        this.width = SimpleHelpLookAndFeel.scale(w);
        this.dialogPanel = contentPanel;
        contentPanel.setDialogHandler(this);
    }

    /**
     * Lays out the panel at the dialog's width, sizes the frame to it and shows it; returns once
     * the dialog is closed.
     */
    public void showDialog() {
        dialogPanel.prepareToShow(width);
        JPanel root = dialogPanel.getRootComponent();
        SwingUtil.setWidth(root, width);
        init(false);
        getContentPane().add(root);
        Dimension preferred = root.getPreferredSize();
        Insets frameInsets = internalFrame.getInsets();
        int titleHeight = internalFrame.getUI() instanceof javax.swing.plaf.basic.BasicInternalFrameUI
                && ((javax.swing.plaf.basic.BasicInternalFrameUI) internalFrame.getUI()).getNorthPane() != null
                ? ((javax.swing.plaf.basic.BasicInternalFrameUI) internalFrame.getUI()).getNorthPane().getPreferredSize().height : 0;
        setSize(preferred.width + frameInsets.left + frameInsets.right,
                preferred.height + frameInsets.top + frameInsets.bottom + titleHeight);
        updateBoundsForCenteredOnScreen();
        setFocusComponent(dialogPanel.getFocusComponent());
        setVisible(true);
    }

    public JComponent getCloseRequestor() {
        return closeRequestor;
    }

    @Override
    public void setOkEnabled(boolean enabled) {
        if (dialogPanel instanceof OKCancelDialogPanel)
            ((OKCancelDialogPanel) dialogPanel).setOkEnabled(enabled);
    }

    @Override
    public void closeDialog(JComponent closeRequestor) {
        this.closeRequestor = closeRequestor;
        setVisible(false);
    }

    @Override
    public void okPressed() {
        if (dialogPanel instanceof OKCancelDialogPanel)
            ((OKCancelDialogPanel) dialogPanel).okPressed();
        else
            dialogPanel.invokeDefaultButton();
    }

    @Override
    public void cancelPressed() {
        if (dialogPanel instanceof OKCancelDialogPanel)
            ((OKCancelDialogPanel) dialogPanel).cancelPressed();
        else
            closeDialog(null);
    }
}
