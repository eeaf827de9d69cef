package utils.swing.dialog.contents;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import utils.swing.dialog.panels.DialogHandler;

/**
 * A label whose HTML text wraps at the width the dialog sets.
 */
public class FixedWidthLabel extends JLabel implements FixedWidthComponent {

    private int preferredWidth = -1;

    public FixedWidthLabel(String text) {
        super(text);
    }

    @Override
    public void setPreferredWidth(int width) {
        this.preferredWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        if (preferredWidth <= 0 || view == null)
            return d;
        Insets in = getInsets();
        view.setSize(Math.max(1, preferredWidth - in.left - in.right), 0);
        int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom;
        return new Dimension(preferredWidth, height);
    }

    /**
     * A label has nothing to tell the dialog.
     */
    @Override
    public void setDialogHandler(DialogHandler dialogHandler) {
    }
}
