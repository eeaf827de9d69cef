package utils.swing.components.checkbox;

import javax.swing.JToggleButton.ToggleButtonModel;

/**
 * A check box model with a third, indeterminate state besides selected and deselected.
 */
public class TristateButtonModel extends ToggleButtonModel {

    public enum State { SELECTED, DESELECTED, INDETERMINATE }

    private boolean indeterminate;

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate() {
        indeterminate = true;
        super.setSelected(false);
        fireStateChanged();
    }

    public State getState() {
        if (indeterminate)
            return State.INDETERMINATE;
        return isSelected() ? State.SELECTED : State.DESELECTED;
    }

    public void setState(State state) {
        if (state == State.INDETERMINATE)
            setIndeterminate();
        else
            setSelected(state == State.SELECTED);
    }

    @Override
    public void setSelected(boolean selected) {
        boolean wasIndeterminate = indeterminate;
        indeterminate = false;
        super.setSelected(selected);
        if (wasIndeterminate)
            fireStateChanged();
    }
}
