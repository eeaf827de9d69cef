package utils.swing.components;

import javax.swing.JPanel;

import utils.swing.borders.RoundRectBorder;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;

/**
 * A panel drawn as a rounded box in the lighter panel colour.
 */
public class RoundBorderPanel extends JPanel {

    public RoundBorderPanel() {
        setOpaque(false);
        setBorder(new RoundRectBorder(SHStyle.BORDER_COLOR, SHLF.scale(6), SHLF.scale(4), SHStyle.PANEL_BACKGROUND_LIGHT));
    }
}
