package utils.swing.dialog.contents;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DialogHandler;

/**
 * A form as dialog content: the dialog's OK button is enabled only while the form is valid.
 */
public class FixedWidthCUIPanel extends JPanel implements FixedWidthComponent {

    private CUIHorizontalPanel panel;
    private DialogHandler dialogHandler;
    private int preferredWidth = -1;

    public FixedWidthCUIPanel() {
        super(new BorderLayout());
        setOpaque(false);
    }

    public void setFields(CUIField[] fields) {
        CUIHorizontalPanel cuiPanel = new CUIHorizontalPanel(new ScaledInsets(5, 0, 5, 5), true);
        cuiPanel.addAll(fields);
        setPanel(cuiPanel);
    }

    public void setPanel(CUIHorizontalPanel cuiPanel) {
        this.panel = cuiPanel;
        removeAll();
        add(cuiPanel.getRootComponent(), BorderLayout.CENTER);
        cuiPanel.getRootComponent().setOpaque(false);
        cuiPanel.setChangeListener(source -> updateOk());
        if (preferredWidth > 0)
            setPreferredWidth(preferredWidth);
        updateOk();
    }

    public CUIHorizontalPanel getPanel() {
        return panel;
    }

    public ResultPair[] getResults(ResourceBundle bundle, boolean forPresentationToUser) {
        return panel.getFilledOutResults(bundle, forPresentationToUser);
    }

    private void updateOk() {
        if (dialogHandler != null && panel != null)
            dialogHandler.setOkEnabled(panel.isValid());
    }

    @Override
    public void setPreferredWidth(int width) {
        this.preferredWidth = width;
        if (panel != null && panel.getRootComponent() instanceof FixedWidthComponent)
            ((FixedWidthComponent) panel.getRootComponent()).setPreferredWidth(width);
        revalidate();
    }

    @Override
    public void setDialogHandler(DialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
        updateOk();
    }
}
