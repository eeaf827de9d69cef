package utils.swing.components;

import java.awt.Dimension;

import javax.swing.JComboBox;

import utils.swing.customlaf.SHUI;

/**
 * A combo box at least as tall as the look and feel's text fields.
 */
public class SHComboBox<T> extends JComboBox<T> {

    public SHComboBox() {
        super();
    }

    @SafeVarargs
    public SHComboBox(T... items) {
        super(items);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = Math.max(d.height, SHUI.TEXT_FIELD_HEIGHT);
        return d;
    }
}
