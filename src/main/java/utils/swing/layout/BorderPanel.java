/*
 * Lays out components in the five BorderLayout regions, optionally with an empty margin around
 * each one. The panel's default margin is fixed at construction from its insets. Each addX method
 * uses either that margin or one built from insets passed with the call. All of them go through
 * addTo, which wraps the component in a bordered holder when there is a margin and adds it
 * directly when there is none.
 */
package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;

/**
 * A bordery panel where you can specify borders
 *
 */
public class BorderPanel extends JPanel {
    /**
     * Default margin for the single-argument add methods; null when the panel was built without
     * insets, which means no wrapper.
     */
    private final Border space;

    public BorderPanel() {
        this(null);

    }

    public BorderPanel(Insets insets) {
        super.setLayout(new BorderLayout());
        space = getBorderFor(insets);
    }

    private Border getBorderFor(Insets insets) {
        // Null insets give no border, so an addX call with null insets adds the component bare
        // even when the panel has a default margin.
        if (insets == null) {
            return null;
        } else {
            return SHBorderFactory.createEmptyBorder(insets.top, insets.left,
                    insets.bottom, insets.right);
        }

    }

    /**
     * Ignored so the BorderLayout installed through super.setLayout cannot be replaced; the add
     * helpers depend on its region names.
     */
    @Override
    public void setLayout(LayoutManager mgr) {
        //squelch
    }

    public void addNorth(JComponent comp) {
        addTo(BorderLayout.NORTH, comp, space);
    }

    public void addNorth(JComponent comp, Insets insets) {
        addTo(BorderLayout.NORTH, comp, getBorderFor(insets));
    }

    public void addSouth(JComponent comp) {
        addTo(BorderLayout.SOUTH, comp, space);
    }

    public void addSouth(JComponent comp, Insets insets) {
        addTo(BorderLayout.SOUTH, comp, getBorderFor(insets));
    }

    public void addEast(JComponent comp) {
        addTo(BorderLayout.EAST, comp, space);
    }

    public void addEast(JComponent comp, Insets insets) {
        addTo(BorderLayout.EAST, comp, getBorderFor(insets));
    }

    public void addWest(JComponent comp) {
        addTo(BorderLayout.WEST, comp, space);
    }

    public void addWest(JComponent comp, Insets insets) {
        addTo(BorderLayout.WEST, comp, getBorderFor(insets));
    }

    public void addCenter(JComponent comp) {
        addTo(BorderLayout.CENTER, comp, space);
    }

    public void addCenter(JComponent comp, Insets insets) {
        addTo(BorderLayout.CENTER, comp, getBorderFor(insets));
    }

    private void addTo(String name, JComponent comp, Border space) {
        if (space != null) {
            // The holder copies the component's opacity and background so the margin looks like
            // part of the component. Its one-cell GridLayout stretches the component to fill the
            // area inside the border.
            JPanel tmp = new JPanel();
            tmp.setOpaque(comp.isOpaque());
            tmp.setBackground(comp.getBackground());
            tmp.setLayout(new GridLayout(1, 1));
            if (space != null) {
                tmp.setBorder(space);
            }
            tmp.add(comp);
            super.add(name, tmp);
        } else {
            super.add(name, comp);
        }
    }
}
