package utils.swing.customlaf;

import java.awt.FlowLayout;

/**
 * A FlowLayout whose default gaps are scaled; gaps given explicitly are used as they are.
 */
public class ScaledFlowLayout extends FlowLayout {

    public ScaledFlowLayout() {
        this(CENTER);
    }

    public ScaledFlowLayout(int align) {
        super(align, SimpleHelpLookAndFeel.scale(5), SimpleHelpLookAndFeel.scale(5));
    }

    public ScaledFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }
}
