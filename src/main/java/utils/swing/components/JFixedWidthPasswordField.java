package utils.swing.components;

import java.awt.Dimension;

import javax.swing.JPasswordField;

/**
 * A password field whose preferred width is fixed by its columns and does not grow with the text.
 */
public class JFixedWidthPasswordField extends JPasswordField {

    public JFixedWidthPasswordField() {
        this(10);
    }

    public JFixedWidthPasswordField(int columns) {
        super(columns);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        Dimension d = super.getPreferredSize();
        int width = getColumns() * getFontMetrics(getFont()).charWidth('m') + getInsets().left + getInsets().right;
        return new Dimension(width, d.height);
    }
}
