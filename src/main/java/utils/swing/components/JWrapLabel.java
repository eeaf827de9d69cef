package utils.swing.components;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label whose text wraps to its width; plain text is turned into HTML so it can wrap.
 */
public class JWrapLabel extends JLabel {

    public JWrapLabel() {
        this("");
    }

    public JWrapLabel(String text) {
        super(toHtml(text));
    }

    private static String toHtml(String text) {
        if (text == null || text.isEmpty() || BasicHTML.isHTMLString(text))
            return text;
        return "<html>" + text;
    }

    @Override
    public void setText(String text) {
        super.setText(toHtml(text));
    }

    /**
     * Once laid out, the preferred height is that of the text wrapped at the current width, and
     * the preferred width no more than it, so the label can shrink and grow with its container.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        int width = getWidth();
        if (view == null || width <= 0 || isPreferredSizeSet())
            return d;
        Insets in = getInsets();
        int iconWidth = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
        float textWidth = Math.max(1, width - in.left - in.right - iconWidth);
        view.setSize(textWidth, 0);
        int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom;
        return new Dimension(Math.min(d.width, width), Math.max(height, getIcon() == null ? 0 : getIcon().getIconHeight()));
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = getPreferredSize();
        return new Dimension(Math.min(d.width, getInsets().left + getInsets().right + 1), d.height);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        boolean widthChanged = width != getWidth();
        super.setBounds(x, y, width, height);
        if (widthChanged)
            revalidate();
    }
}
