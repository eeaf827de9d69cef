/*
 * Paints a square check box icon scaled by the look and feel factor. The rounded box is filled and
 * outlined with the button gradients and border colors from SHButtonUI. A tick is drawn when the
 * box is selected, and a dash when a TristateCheckBox is indeterminate. Both paths are built once
 * at class initialisation in icon coordinates and translated to the icon's x and y when drawn.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

import utils.swing.components.checkbox.TristateButtonModel;
import utils.swing.components.checkbox.TristateCheckBox;
import utils.switches.oem.OEMSwitches;

public class SHCheckBoxIcon implements Icon, UIResource {

	private static final GeneralPath tick, dash;
	
	static {
		// The scaling factor is read once here. With factor 2, the tick runs from (6,16) down to
		// (12,24) and up to (24,8) inside a 32-pixel icon.
		double factor = SimpleHelpLookAndFeel.getScalingFactor();
		tick = new GeneralPath();
		tick.moveTo(3 * factor, 8 * factor);
		tick.lineTo(6 * factor, 12 * factor);
		tick.lineTo(12 * factor, 4 * factor);
		
		dash = new GeneralPath();
		dash.moveTo(4 * factor, 8 * factor);
		dash.lineTo(11 * factor, 8 * factor);
	}
	
	@Override public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			int arc = SHStyle.ARC;
			boolean selected = false;
			boolean rollover = false;
			
			if (c instanceof TristateCheckBox) {
				TristateButtonModel model = ((TristateCheckBox)c).getTristateModel();
				rollover = model.isRollover();
				// An indeterminate box is filled as unselected, so only the dash marks its state.
				if (model.isIndeterminate())
					selected = false;
				else
					selected = model.isSelected();
			} else if (c instanceof AbstractButton) {
				AbstractButton button = (AbstractButton)c;
				selected = button.isSelected();
				rollover = button.getModel().isRollover();
			}
			// The box is shrunk by the border width so its right and bottom border stay inside the
			// icon.
			Shape s = new RoundRectangle2D.Float(x, y, getIconWidth() - SHButtonUI.getBorderStrokeWidth(), getIconHeight() - SHButtonUI.getBorderStrokeWidth(), arc, arc);

			
			
			// Light themes show selection through the normal gradient's selected state. Dark
			// themes instead switch a selected box to the blue fill and border, and always pass
			// false for selected.
			if (!OEMSwitches.DARK_THEME)
				g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, c.isEnabled(), getIconHeight(), selected, rollover));
			else
				if (selected)
					g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_BLUE, c.isEnabled(), getIconHeight(), false, rollover));
				else
					g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, c.isEnabled(), getIconHeight(), false, rollover));
			
			
			g2d.fill(s);
			
			g2d.setStroke(SHButtonUI.getBorderStroke());
			

			if (!OEMSwitches.DARK_THEME)
				g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, c.isEnabled()));
			else
				if (selected)
					g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_BLUE, c.isEnabled()));
				else
					g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, c.isEnabled()));

			
			
			g2d.draw(s);
			
			g2d.setStroke(new BasicStroke(SimpleHelpLookAndFeel.scale(2.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			
			if (c.isEnabled())
				g2d.setColor(SHUI.CHECKBOX_TICK);
			else
				g2d.setColor(SHUI.CHECKBOX_TICK_DISABLED);

	if (c instanceof TristateCheckBox) {
		TristateButtonModel model = ((TristateCheckBox)c).getTristateModel();
		if (model.isIndeterminate()) {
			g2d.setColor(SHUI.CHECKBOX_TICK_INDETERMINATE);
			// Each translate is undone right after drawing, so the caller's Graphics keeps its
			// origin.
			g2d.translate(x, y);
			g2d.draw(dash);
			g2d.translate(-x, -y);
		} else if (model.isSelected()) {
			g2d.translate(x, y);
			g2d.draw(tick);
			g2d.translate(-x, -y);
		}
	} else {
		if (selected) {
			g2d.translate(x, y);
			g2d.draw(tick);
			g2d.translate(-x, -y);
		}
	}
}

@Override public int getIconWidth() {
	// The cast truncates: a factor of 1.5 gives 24, and 1.3 gives 20 (from 20.8).
	return (int)(16 * SimpleHelpLookAndFeel.getScalingFactor());
}

@Override public int getIconHeight() {
	return getIconWidth();
}
}
