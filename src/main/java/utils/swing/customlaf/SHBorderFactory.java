package utils.swing.customlaf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

/**
 * Like BorderFactory, but sizes are given unscaled and scaled by the current UI scaling factor.
 */
public class SHBorderFactory {

    public static Border createEmptyBorder() {
        return BorderFactory.createEmptyBorder();
    }

    public static EmptyBorder createEmptyBorder(int top, int left, int bottom, int right) {
        return new EmptyBorder(SHLF.scale(top), SHLF.scale(left), SHLF.scale(bottom), SHLF.scale(right));
    }

    public static MatteBorder createMatteBorder(int top, int left, int bottom, int right, Color color) {
        return new MatteBorder(SHLF.scale(top), SHLF.scale(left), SHLF.scale(bottom), SHLF.scale(right), color);
    }

    /**
     * A one pixel line stays one pixel; thicker lines are scaled.
     */
    public static LineBorder createLineBorder(Color color) {
        return new LineBorder(color, 1);
    }

    public static LineBorder createLineBorder(Color color, int thickness) {
        return new LineBorder(color, thickness <= 1 ? thickness : SHLF.scale(thickness));
    }

    public static CompoundBorder createCompoundBorder(Border outside, Border inside) {
        return new CompoundBorder(outside, inside);
    }
}
