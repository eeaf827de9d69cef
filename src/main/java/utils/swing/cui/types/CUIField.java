package utils.swing.cui.types;

import java.awt.Color;
import java.util.ResourceBundle;

import utils.swing.layout.GbPanel;

/**
 * One entry of a form: it lays itself out on a GbPanel, writes itself as XML and gives back what
 * was filled out, readable (localised) or storable.
 */
public interface CUIField extends Comparable<CUIField> {

    /**
     * Adds the field's components at column X, row Y and returns the number of rows used.
     */
    int populate(GbPanel panel, int X, int Y, boolean narrowLayout, int rowPadding);

    String toXML(int tabs);

    /**
     * The key under which results are stored.
     */
    String getLabel();

    void setDisplayLabel(String displayLabel);

    /**
     * The text shown beside the field; the label when none is set.
     */
    String getDisplayLabel();

    void setLabelForeground(Color labelForeground);

    ResultPair getReadableFilledOutData(ResourceBundle bundle);

    ResultPair getStorableFilledOutData();

    void setStorableFilledOutData(ResultPair storableFilledOutData);

    default boolean showToCustomer() {
        return true;
    }

    default boolean rememberLastInputBetweenSessions() {
        return false;
    }
}
