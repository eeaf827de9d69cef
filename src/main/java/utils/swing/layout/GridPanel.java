/*
 * Arranges components in a GridLayout of rows by cols. When insets are given, each component added
 * as a JComponent is wrapped in a spacer panel that carries an empty border. remove undoes this by
 * removing the spacer.
 */
package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;

/**
 * A bordered grid layout where you can specify insets
 *
 */
public class GridPanel extends JPanel {

    Border space;
    boolean transparentSpacers = false;

    public GridPanel(int rows, int cols) {
        this(rows, cols, null);
    }

    public GridPanel(int rows, int cols, Insets insets) {
        super.setLayout(new GridLayout(rows, cols));
        if (insets != null) {
            space = SHBorderFactory.createEmptyBorder(insets.top, insets.left,
                    insets.bottom, insets.right);
        }
    }

    @Override
    public void setLayout(LayoutManager mgr) {
        //squelch
    }

    /**
     * This overload is chosen only when the argument's static type is JComponent; components added
     * through the inherited add(Component) skip the spacer.
     */
    public void add(JComponent comp) {
        if (space == null) {
            super.add(comp);
            return;
        }
        JPanel spacer = new JPanel(new BorderLayout());
        spacer.setBorder(space);
        spacer.setOpaque(!transparentSpacers);
        spacer.add(comp, BorderLayout.CENTER);
        super.add(spacer);
    }

    /**
     * A component added with insets sits in its spacer, so the spacer is what is removed.
     */
    @Override
    public void remove(Component comp) {
        // The parent-of-parent test means that only a component sitting in one of this panel's
        // spacers is swapped for its spacer; anything else is removed as given.
        if (space != null && comp.getParent() != null && comp.getParent().getParent() == this) {
            comp = comp.getParent();
        }
        super.remove(comp);
    }
}
