package utils.swing.components;

import java.awt.Color;

/**
 * A button with a text at its left and another at its right, as painted by LeftRightButtonUI.
 */
public interface LeftRightButtonInterface {
    String getLeftText();

    String getRightText();

    /**
     * Colour of the right text, or null for the button's foreground.
     */
    Color getRightColour();
}
