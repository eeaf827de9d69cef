/*
 * A JPanel with a GridBagLayout whose add overloads place a component and set its grid constraints
 * in one call. The insets come from the call or, failing that, from the panel's default insets,
 * which are zero unless supplied. ScaledInsets is handed to GridBagConstraints as its insets.
 */
package utils.swing.layout;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import utils.swing.customlaf.ScaledInsets;

/**
 * A panel using a grid bag layout, with helpers to add components together
 * with their constraints.
 *
 */
public class GbPanel extends JPanel {
    public static class GridBagLayoutExtended extends GridBagLayout {
    }
    private GridBagLayoutExtended gridBagLayout = new GridBagLayoutExtended();
    private ScaledInsets defaultInsets;
    /**
     * Shared by every panel built with the no-argument constructor.
     */
    private static final ScaledInsets zeroInsets = new ScaledInsets(0,0,0,0);

    public GbPanel() {
        setLayout(gridBagLayout);
        defaultInsets = zeroInsets;
    }

    public GbPanel(ScaledInsets defaultInsets) {
        setLayout(gridBagLayout);
        this.defaultInsets = defaultInsets;
    }

    /**
     * Integer weights become doubles in the constraints, and ipadx and ipady are 0. The
     * constraints are built at add time, so a later setInsets does not reach components already
     * added.
     */
    public void add(Component componentToAdd, int x, int y, int w, int h, int weightx, int weighty, int align, int spread) {
        add(componentToAdd);
        gridBagLayout.setConstraints(componentToAdd, new GridBagConstraints(x, y, w, h, weightx, weighty, align, spread, defaultInsets, 0, 0));
    }

    public void add(Component componentToAdd, int x, int y, int w, int h, int weightx, int weighty, int align, int spread, ScaledInsets insets) {
        add(componentToAdd);
        gridBagLayout.setConstraints(componentToAdd, new GridBagConstraints(x, y, w, h, weightx, weighty, align, spread, insets, 0, 0));
    }

    public ScaledInsets getGbPanelInsets() {
        return defaultInsets;
    }

    public void setInsets(ScaledInsets is) {
        defaultInsets = is;
    }

    public ScaledInsets getScaledInsets() {
        return defaultInsets;
    }

    public static final class SpacerPanel extends JPanel {
        /**
         * Draws nothing, so the panel takes up its grid cell without painting a background.
         */
        @Override
        public void paintComponent(Graphics g) {
            // draw nothing
        }
    }
}
