/*
 * Button UI that draws two labels on one button: the left text where the base UI places text, and
 * the right text right-aligned against the button's edge. paintText ignores its text argument and
 * reads both strings, plus an optional right colour, from the component, which must implement
 * LeftRightButtonInterface. Disabled buttons get an embossed look from two passes in lighter and
 * darker background shades.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

import utils.swing.components.LeftRightButtonInterface;

public class LeftRightButtonUI extends SHButtonUI
  {
  /**
   * Swing calls this static factory when installing the UI; each call returns a new instance.
   */
  public static ComponentUI createUI(JComponent c)
    {
    return new LeftRightButtonUI();
    }

  public static void drawString(JComponent c, Graphics g, String text, int x, int y)
    {
    // Null or empty text draws nothing. The antialiasing hint is set on the passed Graphics and
    // stays for later drawing with it.
    if (text == null || text.length() <= 0)
      return;

    if(g instanceof Graphics2D)
      {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.drawString(text, x, y);
      }
    else
      g.drawString(text, x, y);
    }

  @Override
  protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text)
    {
    String leftText = ((LeftRightButtonInterface)c).getLeftText();
    String rightText = ((LeftRightButtonInterface)c).getRightText();

    AbstractButton b = (AbstractButton)c;
    ButtonModel model = b.getModel();
    FontMetrics fm = c.getFontMetrics(g.getFont());

    if (model.isEnabled())
      {
      /**
       * paint the text normally
       */
      g.setColor(b.getForeground());

      if(leftText != null)
        drawString(c, g, leftText,textRect.x + getTextShiftOffset(),(textRect.y + fm.getAscent() + getTextShiftOffset()));

      // Right colour can be null - then use default.
      Color rightColor = ((LeftRightButtonInterface)c).getRightColour();
      if(rightColor != null)
        g.setColor(rightColor);

      // Right-aligned x is width minus shift minus string width minus the SHLF.scale(10) margin;
      // for width 200, shift 0, string width 50 and margin 10, x is 140.
      if(rightText != null)
        drawString(c, g,rightText,(c.getWidth() - getTextShiftOffset() - SwingUtilities.computeStringWidth(fm, rightText)) - SHLF.scale(10), textRect.y + fm.getAscent() + getTextShiftOffset());
      }
    else
      {
      /**
       * paint the text disabled
       */
      g.setColor(b.getBackground().brighter());
      if(leftText != null)
        drawString(c, g, leftText, textRect.x, textRect.y + fm.getAscent());

      if(rightText != null)
        drawString(c, g, rightText, (c.getWidth() - getTextShiftOffset() - SwingUtilities.computeStringWidth(fm, rightText)) - SHLF.scale(10), textRect.y + fm.getAscent() + getTextShiftOffset());

      // A second pass one pixel up and left in a darker shade over the brighter first pass gives
      // the engraved disabled text.
      g.setColor(b.getBackground().darker());
      if(leftText != null)
        drawString(c, g, leftText, textRect.x - 1, textRect.y + fm.getAscent() - 1);

      if(rightText != null)
        drawString(c, g, rightText, (c.getWidth() - getTextShiftOffset() - SwingUtilities.computeStringWidth(fm, rightText)) - SHLF.scale(10) - 1, textRect.y + fm.getAscent() + getTextShiftOffset() - 1);
      }
    }
  }
