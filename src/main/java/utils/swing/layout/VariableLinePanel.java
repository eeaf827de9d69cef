/*
 * Stacks components one per row (vertical) or one per column (horizontal) in the inner GbPanel
 * stuff, which keeps each at its preferred height or width while pad panels take up leftover
 * space. The constructor picks one of three arrangements from the pad flags. It records in
 * stuffLayout the constraint that stuff was added with, and removeAll uses that record to put a
 * fresh stuff back in the same place. Every add overload funnels into add(Component), so
 * constraints, names and indices passed by callers are ignored.
 */
package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import utils.swing.customlaf.ScaledInsets;

/**
 * Uses a grid bag layout configured to allow the components to specify either their preferred 
 * heights (if vertical) or preferred widths (if horizontal), with extra space placed in the 
 * leftover portion of the dialog.  3rd party components like Oracle NetBeans ListView
 * which take all the space you can throw at them unless you force them to their preferred size
 * will behave better if nested in one of these.        
 *
 */
public class VariableLinePanel extends JPanel {
    final boolean vert;
    /**
     * Grid index for the next added component; it only grows, so add order alone decides position.
     */
    int next = 0;

    final GbPanel stuffContainer;

    /**
     * Holds a BorderLayout region name, or the GridBagConstraints used inside inny when both pads
     * are on.
     */
    Object stuffLayout;

    GbPanel stuff = new GbPanel();

    final GbPanel inny = new GbPanel();

    final JPanel toppad = new JPanel();

    JPanel botpad = new JPanel();

    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        // Calls that arrive while the JPanel constructor runs find these fields still null,
        // because field initializers run after the superclass constructor; the null checks let
        // such calls pass.
        if (stuff != null) {
            stuff.setBackground(c);
            toppad.setBackground(c);
            botpad.setBackground(c);
        }
        if (inny != null) {
            inny.setBackground(c);
        }
    }

    @Override
    public void setOpaque(boolean b) {
        super.setOpaque(b);
        if (toppad != null) {
            toppad.setOpaque(b);
        }
        if (botpad != null) {
            botpad.setOpaque(b);
        }
        if (stuff != null) {
            stuff.setOpaque(b);
        }
        if (inny != null) {
            inny.setOpaque(b);
        }
        if (stuffContainer != null) {
            stuffContainer.setOpaque(b);
        }
    }

    /**
     *
     * @param orientation 0 for a vertical line, any other value for a horizontal line
     * @param pad_top_or_left true if there should be space at the top
     * @param pad_bottom_or_right true if there should be empty space at the bottom
     */
    public VariableLinePanel(int orientation, boolean pad_top_or_left, boolean pad_bottom_or_right) {
        super.setLayout(new BorderLayout());
        vert = orientation == 0;
        // Both pads: stuff sits between toppad and botpad inside inny, with weight 1 against 1000
        // for each pad, so nearly all extra space goes to the pads; for example, 2001 spare pixels
        // split 1000, 1, 1000. The zero preferred sizes mean the pads claim space only through
        // that weight.
        if (pad_top_or_left && pad_bottom_or_right) {
            stuffContainer = inny;
            inny.setBorder(null);
            toppad.setPreferredSize(new Dimension(0, 0));
            botpad.setPreferredSize(new Dimension(0, 0));

            if (vert) {
                inny.add(toppad, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                GridBagConstraints gbc = new GridBagConstraints(0, 1, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0), 0, 0);
                stuffLayout = gbc;
                inny.add(stuff, gbc);
                inny.add(botpad, 0, 2, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            } else {
                inny.add(toppad, 0, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                GridBagConstraints gbc = new GridBagConstraints(1, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new ScaledInsets(0, 0, 0, 0), 0, 0);
                stuffLayout = gbc;
                inny.add(stuff, gbc);
                inny.add(botpad, 2, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            }
            super.add(BorderLayout.CENTER, inny);
        } else if (!pad_top_or_left && !pad_bottom_or_right) {
            stuffContainer = null;
            stuffLayout = BorderLayout.CENTER;
            super.add(BorderLayout.CENTER, stuff);
        } else {
            botpad = toppad;
            stuffContainer = null;
            super.add(BorderLayout.CENTER, toppad);
            if (vert) {
                if (pad_top_or_left) {
                    stuffLayout = BorderLayout.SOUTH;
                    super.add(BorderLayout.SOUTH, stuff);
                } else if (pad_bottom_or_right) {
                    stuffLayout = BorderLayout.NORTH;
                    super.add(BorderLayout.NORTH, stuff);
                }
            } else {
                if (pad_top_or_left) {
                    stuffLayout = BorderLayout.EAST;
                    super.add(BorderLayout.EAST, stuff);
                } else if (pad_bottom_or_right) {
                    stuffLayout = BorderLayout.WEST;
                    super.add(BorderLayout.WEST, stuff);
                }
            }
        }
        toppad.setOpaque(false);
    }

    public void setGridSpacing(ScaledInsets is) {
        stuff.setInsets(is);
        invalidate();
        doLayout();
        validate();
        repaint();
    }

    @Override
    public void setLayout(LayoutManager lm) {
        //squelch
    }

    @Override
    public Component add(Component comp) {
        if (vert) {
            // In vertical mode the third add lands at gridy 2 with horizontal fill, so it
            // stretches across but keeps its preferred height; horizontal mode mirrors this with
            // columns.
            stuff.add(comp, 0, next++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        } else {
            stuff.add(comp, next++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
        }
        return comp;
    }

    @Override
    public Component add(Component comp, int index) {
        return add(comp);
    }

    @Override
    public void add(Component comp, Object constraints) {
        add(comp);
    }

    @Override
    public void add(Component comp, Object constraints, int index) {
        add(comp);
    }

    @Override
    public Component add(String name, Component comp) {
        return add(comp);
    }

    @Override
    public void remove(Component comp) {
        // Removes only from stuff; next is not lowered, so the next add still takes a new row or
        // column after the last one used.
        stuff.remove(comp);
    }

    @Override
    public void removeAll() {
        super.removeAll();
        // The replacement copies the old panel's opacity, background and insets so it looks and
        // spaces the same.
        GbPanel newStuff = new GbPanel();
        newStuff.setOpaque(stuff.isOpaque());
        newStuff.setBackground(stuff.getBackground());
        newStuff.setInsets(stuff.getScaledInsets());
        if (stuffContainer != null) {
            // the old content panel still sits in the padded container
            stuffContainer.remove(stuff);
        }
        stuff = newStuff;

        // The String cast holds because stuffLayout is a region name exactly when stuffContainer
        // is null. In the padded case, stuff goes back into inny under its saved
        // GridBagConstraints. inny is then re-added through super.add, which skips this class's
        // add override; BorderLayout places a component added without a constraint in the center.
        if (stuffContainer == null) {
            super.add((String) stuffLayout, stuff);
        } else {
            stuffContainer.add(stuff, stuffLayout);
            super.add(stuffContainer);
        }
        next = 0;
    }
}
