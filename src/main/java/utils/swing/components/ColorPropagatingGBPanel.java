package utils.swing.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;

import utils.swing.layout.GbPanel;

/**
 * A GbPanel that passes a new background on to its child panels.
 */
public class ColorPropagatingGBPanel extends GbPanel {

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        ColorPropagatingPanel.propagate(this, bg);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (comp instanceof JPanel)
            comp.setBackground(getBackground());
    }
}
