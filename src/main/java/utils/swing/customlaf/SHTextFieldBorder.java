/*
 * A text-field border that reports fixed padding insets and paints a rounded outline whose colour
 * depends on whether the component is enabled. The no-argument constructor uses the normal
 * padding. The colour constructor chains to it and then replaces the enabled colour, so every
 * border built with a colour gets PADDING_NORMAL.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class SHTextFieldBorder extends AbstractBorder implements UIResource {
    private static final Insets PADDING_NORMAL = new ScaledInsets(3, 8, 3, 8);
    public static final Insets PADDING_SHORTER = new ScaledInsets(3, 6, 3, 6);
    
    private Insets insets;
    private boolean paintTop=true, paintBottom=true, paintLeft=true, paintRight=true;

    /**
     * Used only while the component is enabled; disabled components get SHUI.TEXT_BORDER_DISABLED
     * instead.
     */
    private Color enabledColor = SHUI.TEXT_BORDER;

    public SHTextFieldBorder(Color color)
    {
        this();
        this.enabledColor =color;
    }

    public SHTextFieldBorder() {
        this(PADDING_NORMAL);
    }
    
    public SHTextFieldBorder(Insets insets)
    {
        this.insets = insets;
    }



    @Override
    public Insets getBorderInsets(Component c) {
        // Returns the stored Insets object itself, which is shared by every border built from the
        // same constant.
        return insets;
    }



    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w,
            int h) {
        Graphics2D g2d = (Graphics2D) g;
        // These hints are set on the caller's Graphics and remain set after the border is painted.
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setStroke(SHButtonUI.getBorderStroke());
        if(c.isEnabled()) {
            g2d.setColor(enabledColor);
        } else {
            g2d.setColor(SHUI.TEXT_BORDER_DISABLED);
        }
        
        float strokeWidth = SHButtonUI.getBorderStrokeWidth();
        // All four flags start true and nothing clears them, so the rounded
        // rectangle is always drawn.
        if(paintBottom && paintLeft && paintRight && paintTop) {
            java.awt.geom.RoundRectangle2D rect = new java.awt.geom.RoundRectangle2D.Float(
                    x, y, w-strokeWidth, h-strokeWidth, SHLF.scale(6), SHLF.scale(6));
            g2d.draw(rect);
        } else {
            if(paintTop)g2d.draw(new java.awt.geom.Line2D.Float(x, y, x+w-strokeWidth, y));
            if(paintBottom)g2d.draw(new java.awt.geom.Line2D.Float(x, y+h-strokeWidth, x+w-strokeWidth, y+h-strokeWidth));
            if(paintLeft)g2d.draw(new java.awt.geom.Line2D.Float(x, y, x, y+h-strokeWidth));
            if(paintRight)g2d.draw(new java.awt.geom.Line2D.Float(x+w-strokeWidth, y, x+w-strokeWidth, y+h-strokeWidth));
        }
        
    }
}
