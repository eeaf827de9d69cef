package utils.swing.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that passes a new background on to its child panels, so nested panels keep one colour.
 */
public class ColorPropagatingPanel extends JPanel {

    public ColorPropagatingPanel() {
        super();
    }

    public ColorPropagatingPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        propagate(this, bg);
    }

    static void propagate(java.awt.Container parent, Color bg) {
        for (Component c : parent.getComponents())
            if (c instanceof JPanel)
                c.setBackground(bg);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (comp instanceof JPanel)
            comp.setBackground(getBackground());
    }
}
