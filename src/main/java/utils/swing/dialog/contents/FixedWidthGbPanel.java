package utils.swing.dialog.contents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.layout.GbPanel;

/**
 * A GbPanel laid out at a fixed width; its preferred height is measured with its children laid
 * out at that width, so wrapping labels count their wrapped height.
 */
public class FixedWidthGbPanel extends GbPanel implements FixedWidthComponent {

    private int preferredWidth = -1;
    protected DialogHandler dialogHandler;

    public FixedWidthGbPanel() {
        super();
    }

    public FixedWidthGbPanel(ScaledInsets insets) {
        super(insets);
    }

    @Override
    public void setPreferredWidth(int width) {
        this.preferredWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        if (preferredWidth <= 0 || isPreferredSizeSet())
            return super.getPreferredSize();
        if (getWidth() != preferredWidth)
            setSize(preferredWidth, Math.max(1, getHeight()));
        layoutTree(this);
        return new Dimension(preferredWidth, super.getPreferredSize().height);
    }

    private static void layoutTree(Container c) {
        c.doLayout();
        for (Component child : c.getComponents())
            if (child instanceof Container)
                layoutTree((Container) child);
    }

    @Override
    public void setDialogHandler(DialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }
}
