/*
 * Wraps plain text like WrappedPlainView but draws at most lineLimit visual lines, cutting the
 * tail of the last allowed line and drawing an ellipsis when more text follows. The start of a
 * paint pass is recognized by a Graphics object different from the one in the previous call. That
 * call's y is recorded as the first line's baseline, and later lines are counted by their distance
 * from it in font heights.
 */
package utils.swing.components.truncatedarea;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.WrappedPlainView;

public class TruncatedPlainView extends WrappedPlainView
{

    private int lineLimit;

    public TruncatedPlainView(Element elem, boolean wordWrap, int lineLimit)
    {
        super(elem, wordWrap);
        this.lineLimit = lineLimit;
    }

    /**
     * Graphics and baseline of the first line drawn in the current paint pass; a different
     * Graphics starts a new count.
     */
    private Graphics previousG = null;
    private int startY;

    protected void drawLine(int startOffset, int endOffset, Graphics g, int x, int y)
    {

        Component host = getContainer();
        Font f = host.getFont();
        FontMetrics metrics = host.getFontMetrics(f);

        int end = getEndOffset();

        if ((previousG != null) && (previousG == g))
        {
            int lineCount = (y - startY) / metrics.getHeight();
            if (lineCount < lineLimit)
            {
                boolean isEnd = (endOffset==end);
                if ((lineCount == (lineLimit-1)) && (!isEnd))
                {
                    // Drops three characters from the end to make room for the ellipsis, but never
                    // ends before startOffset.
                    super.drawLine(startOffset, Math.max(startOffset, endOffset-3), g, x , y);
                    drawEllipsis(g, y);
                }
                else
                {
                    super.drawLine(startOffset, endOffset, g, x , y);
                }

            }
        }
        else
        {
            previousG = g;
            startY = y;
            super.drawLine(startOffset, endOffset, g, x , y);
        }

    }

    private void drawEllipsis(Graphics g, int y)
    {
        // Right-aligns the ellipsis against the host's full width, at the line's baseline.
        int width = SwingUtilities.computeStringWidth(g.getFontMetrics(), "...");
        Graphics2D g2d = (Graphics2D) g;
        g2d.drawString("...", getContainer().getWidth() - width, y);
    }
}
