package utils.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import utils.swing.customlaf.ScaledInsets;

/**
 * Gives any container the grid bag helpers of GbPanel.
 */
public class GbPanelWrapper {

    private final Container container;
    private final GridBagLayout layout = new GridBagLayout();
    private Insets defaultInsets = new ScaledInsets(0, 0, 0, 0);

    public GbPanelWrapper(Container container) {
        this.container = container;
        container.setLayout(layout);
    }

    public Container getContainer() {
        return container;
    }

    public void add(Component c, int x, int y, int w, int h, int weightx, int weighty, int align, int spread) {
        add(c, x, y, w, h, weightx, weighty, align, spread, defaultInsets);
    }

    public void add(Component c, int x, int y, int w, int h, int weightx, int weighty, int align, int spread, Insets insets) {
        container.add(c, new GridBagConstraints(x, y, w, h, weightx, weighty, align, spread, insets, 0, 0));
    }
}
