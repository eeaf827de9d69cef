package utils.swing.dialog.contents;

/**
 * Asked whether a form may be accepted, before its fields are checked.
 */
public interface IsValidListener {
    boolean isValid();
}
