/*
 * A text-field UI that keeps the field at least SHUI.TEXT_FIELD_HEIGHT tall and paints the
 * background only inside a rounded rectangle with a scaled arc of 6, the same arc as
 * SHTextFieldBorder's outline. paintBackground narrows the clip to that shape, lets the basic UI
 * fill it, and then restores the caller's clip.
 */
package utils.swing.customlaf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

public class SHTextFieldUI extends BasicTextFieldUI {
    public static ComponentUI createUI(JComponent c) {
        return new SHTextFieldUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d =  super.getPreferredSize(c);
        // Only the height is raised to the floor; the width comes unchanged from the basic UI.
        d.height = Math.max(d.height, SHUI.TEXT_FIELD_HEIGHT);
        return d;
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        // Built from the preferred size, so the reported minimum equals the preferred size with
        // the same height floor.
        Dimension d =  super.getPreferredSize(c);
        d.height = Math.max(d.height, SHUI.TEXT_FIELD_HEIGHT);
        return d;
    }

    @Override
    public void paintBackground(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        int x=0;
        int y=0;
        int w= getComponent().getWidth();
        int h= getComponent().getHeight();
        
        float strokeWidth = 1;
        java.awt.geom.RoundRectangle2D rect = new java.awt.geom.RoundRectangle2D.Float(
                x, y, w-strokeWidth, h-strokeWidth, SHLF.scale(6), SHLF.scale(6));
        
        // clip the background to the rounded shape, keeping any existing clip
        Shape s = g.getClip();
        if(s!= null) {
            // Intersecting with the existing clip keeps painting inside both areas, so the
            // background never goes past what the caller allowed.
            java.awt.geom.Area newClipArea = new java.awt.geom.Area(rect);
            java.awt.geom.Area originalClipArea = new java.awt.geom.Area(s);
            newClipArea.intersect(originalClipArea);
            g.setClip(newClipArea);
        } else {
            g.setClip(rect);
        }
        try {
            
            super.paintBackground(g);
        } finally {
            // Restores the saved clip even if painting throws; when the original clip was null,
            // this clears the clip again.
            g.setClip(s);
        }
    }
}
