package utils.swing.customlaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

import utils.swing.customlaf.SHStyle.ColorType;
import utils.swing.customlaf.SHStyle.LightDarkColor;
import utils.switches.oem.OEMSwitches;

/**
 * Colours and sizes of the painted controls (buttons, check boxes, radio buttons, scroll bars and
 * text fields), each in a light and a dark variant.
 */
public class SHUI {

    /**
     * Fill gradient and border of a button. Like LightDarkColor, the object's own colours are the
     * variant of the theme in force when it was built, and get(ColorType) returns either variant.
     */
    public static class ButtonColor {
        public final Color top, bottom, border;
        private ButtonColor light = this, dark = this;

        public ButtonColor(Color top, Color bottom, Color border) {
            this.top = top;
            this.bottom = bottom;
            this.border = border;
        }

        static ButtonColor of(ButtonColor light, ButtonColor dark) {
            ButtonColor current = OEMSwitches.DARK_THEME ? dark : light;
            ButtonColor result = new ButtonColor(current.top, current.bottom, current.border);
            result.light = light;
            result.dark = dark;
            return result;
        }

        public ButtonColor get(ColorType type) {
            return type == ColorType.DARK ? dark : light;
        }

        public Color getDisabledBorder() {
            return fade(border);
        }

        /**
         * A vertical gradient over the given height; pressed buttons are darker, hovered ones
         * lighter, disabled ones faded.
         */
        public Paint getGradient(boolean enabled, int height, boolean isSelected, boolean isRollover) {
            Color t = top, b = bottom;
            if (!enabled) {
                t = fade(t);
                b = fade(b);
            } else if (isSelected) {
                t = shift(t, -0.12f);
                b = shift(b, -0.12f);
            } else if (isRollover) {
                t = shift(t, 0.06f);
                b = shift(b, 0.06f);
            }
            return new GradientPaint(0, 0, t, 0, Math.max(1, height), b);
        }

        private static Color fade(Color c) {
            return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 2);
        }

        private static Color shift(Color c, float amount) {
            int d = (int) (255 * amount);
            return new Color(clamp(c.getRed() + d), clamp(c.getGreen() + d), clamp(c.getBlue() + d), c.getAlpha());
        }

        private static int clamp(int v) {
            return Math.max(0, Math.min(255, v));
        }
    }

    public static final ButtonColor BUTTON_NORMAL = ButtonColor.of(
            new ButtonColor(new Color(255, 255, 255), new Color(240, 240, 242), new Color(180, 182, 186)),
            new ButtonColor(new Color(78, 80, 84), new Color(66, 68, 72), new Color(96, 98, 102)));
    public static final ButtonColor BUTTON_BLUE = ButtonColor.of(
            new ButtonColor(new Color(112, 162, 232), new Color(72, 126, 212), new Color(58, 100, 178)),
            new ButtonColor(new Color(64, 106, 176), new Color(52, 88, 152), new Color(74, 114, 192)));
    public static final ButtonColor BUTTON_GREEN = ButtonColor.of(
            new ButtonColor(new Color(122, 202, 122), new Color(82, 172, 82), new Color(62, 140, 62)),
            new ButtonColor(new Color(72, 146, 76), new Color(58, 124, 62), new Color(84, 160, 88)));
    public static final ButtonColor BUTTON_RED = ButtonColor.of(
            new ButtonColor(new Color(236, 102, 92), new Color(212, 72, 62), new Color(172, 52, 42)),
            new ButtonColor(new Color(160, 62, 54), new Color(138, 48, 42), new Color(178, 74, 66)));
    public static final ButtonColor BUTTON_NAKED = ButtonColor.of(
            new ButtonColor(new Color(0, 0, 0, 0), new Color(0, 0, 0, 0), new Color(0, 0, 0, 0)),
            new ButtonColor(new Color(0, 0, 0, 0), new Color(0, 0, 0, 0), new Color(0, 0, 0, 0)));

    public static final LightDarkColor TEXT_BORDER = new LightDarkColor(new Color(170, 178, 190), new Color(90, 92, 96));
    public static final LightDarkColor TEXT_BORDER_DISABLED = new LightDarkColor(new Color(214, 216, 220), new Color(62, 64, 66));
    public static final int TEXT_FIELD_HEIGHT = SimpleHelpLookAndFeel.scale(24);

    public static final LightDarkColor CHECKBOX_TICK = new LightDarkColor(new Color(50, 52, 56), Color.WHITE);
    public static final LightDarkColor CHECKBOX_TICK_DISABLED = new LightDarkColor(new Color(160, 160, 160), new Color(110, 110, 110));
    public static final LightDarkColor CHECKBOX_TICK_INDETERMINATE = new LightDarkColor(new Color(70, 70, 70), new Color(210, 210, 210));
    public static final LightDarkColor RADIO_BLOB = new LightDarkColor(new Color(50, 52, 56), Color.WHITE);
    public static final LightDarkColor RADIO_BLOB_DISABLED = new LightDarkColor(new Color(160, 160, 160), new Color(110, 110, 110));

    public static final LightDarkColor SCROLL_BUTTON_ARROW = new LightDarkColor(new Color(100, 104, 110), new Color(170, 172, 176));
    public static final LightDarkColor TRACK_FILL = new LightDarkColor(new Color(244, 244, 246), new Color(40, 41, 43));
    public static final LightDarkColor TRACK_LINE = new LightDarkColor(new Color(222, 222, 226), new Color(56, 57, 60));
}
