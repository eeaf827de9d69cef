package utils.swing.cui.types;

/**
 * A dialog that offers a value to fill a field with.
 */
public interface CUIPopulateDialog {
    /**
     * Shows the dialog and returns the chosen value, or null when nothing was chosen.
     */
    String launchDialog();
}
