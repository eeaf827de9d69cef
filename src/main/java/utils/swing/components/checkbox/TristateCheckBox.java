package utils.swing.components.checkbox;

import javax.swing.JCheckBox;

/**
 * A check box that can also show an indeterminate state; clicking it leaves that state.
 */
public class TristateCheckBox extends JCheckBox {

    public TristateCheckBox() {
        this(null);
    }

    public TristateCheckBox(String text) {
        super(text);
        setModel(new TristateButtonModel());
    }

    public TristateButtonModel getTristateModel() {
        return (TristateButtonModel) getModel();
    }

    public boolean isIndeterminate() {
        return getTristateModel().isIndeterminate();
    }

    public void setIndeterminate() {
        getTristateModel().setIndeterminate();
    }
}
