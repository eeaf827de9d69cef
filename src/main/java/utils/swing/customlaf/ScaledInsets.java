package utils.swing.customlaf;

import java.awt.Insets;

/**
 * Insets given in unscaled pixels and stored scaled by the current UI scaling factor.
 */
public class ScaledInsets extends Insets {

    public ScaledInsets(int top, int left, int bottom, int right) {
        super(SimpleHelpLookAndFeel.scale(top), SimpleHelpLookAndFeel.scale(left),
                SimpleHelpLookAndFeel.scale(bottom), SimpleHelpLookAndFeel.scale(right));
    }
}
