/*
 * Holds the shared sizes, fonts, colours and borders of the custom look and feel as static
 * constants, all set up when the class loads. Many colours are LightDarkColor instances. Each
 * keeps a light and a dark variant and paints with whichever one OEMSwitches.DARK_THEME selected
 * when it was built, while ColorType and get() let callers fetch either variant on demand. Static
 * fields and static blocks run in source order, so a constant may only read constants declared
 * above it, and each setWidth block must follow its border. Pixel sizes go through a scale call
 * rather than being raw pixels.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import utils.swing.borders.RoundRectBorder;
import utils.switches.oem.OEMSwitches;

public class SHStyle {


    /**
     * Not final, unlike the condensed height below, so callers can reassign it at run time; it
     * starts at 30 after scaling.
     */
    public static int ROW_HEIGHT = SimpleHelpLookAndFeel.scale(30);
    public static final int ROW_HEIGHT_CONDENSE = SimpleHelpLookAndFeel.scale(26);
    /**
     * Scaled through SHLF.scale rather than SimpleHelpLookAndFeel.scale, and also left non-final.
     */
    public static int BUTTON_BAR_HEIGHT = SHLF.scale(41);

    /**
     * Fonts run from 9 to 48 points. Each is fetched once from SimpleHelpLookAndFeel.getFont at
     * class load and held in a final field, so later calls to getFont do not reach these
     * constants.
     */
    public static final java.awt.Font tinyFont =                SimpleHelpLookAndFeel.getFont(9f);
    public static final java.awt.Font smallFont =               SimpleHelpLookAndFeel.getFont(10f);
    public static final java.awt.Font smallerFont =             SimpleHelpLookAndFeel.getFont(11f);
    public static final java.awt.Font normalFont =              SimpleHelpLookAndFeel.getFont(12f);
    public static final java.awt.Font bitBiggerFont =           SimpleHelpLookAndFeel.getFont(13f);
    public static final java.awt.Font mediumFont =              SimpleHelpLookAndFeel.getFont(14f);
    public static final java.awt.Font largeFont =               SimpleHelpLookAndFeel.getFont(16f);
    public static final java.awt.Font largeeFont =              SimpleHelpLookAndFeel.getFont(26f);
    public static final java.awt.Font largerFont =              SimpleHelpLookAndFeel.getFont(30f);
    public static final java.awt.Font largererFont =            SimpleHelpLookAndFeel.getFont(36f);
    public static final java.awt.Font hugeFont =                SimpleHelpLookAndFeel.getFont(48f);

    public static final SHStyle INSTANCE = new SHStyle();
    /**
     * SELECTION_BACKGROUND and AD_TAG below are assigned this same object, so all three names
     * refer to one colour.
     */
    public static final Color ROW_SELECTION_BACKGROUND = new LightDarkColor(new Color(115,163,209), new Color(80,127,186));
    public static final Color SELECTION_BACKGROUND = ROW_SELECTION_BACKGROUND;
    public static final Color TABLE_ROW_BAND_COLOR = new LightDarkColor(new Color(245, 245, 245),new Color(48,49,50));
    public static final Color TAB_BLUE_BOLD = new LightDarkColor(new Color(185,203,246),new Color(59,96,166));
    public static final Color TAB_GREEN_BOLD = new LightDarkColor(new Color(172,227,163),new Color(81,139,84));
    /**
     * A plain Color, so it has the same value in both themes, unlike the LightDarkColor constants
     * around it.
     */
    public static final Color LINK_COLOR = new Color(85, 113, 169);

    /**
     * Panel backgrounds form a ladder: the light variants darken step by step (252 down to 200
     * grey) while the dark variants lighten (31 up to 76), so each step moves away from the base
     * colour in either theme. They are typed as LightDarkColor so callers can reach both variants.
     */
    public static final LightDarkColor PANEL_BACKGROUND_LIGHT = new LightDarkColor(new Color(252,252,252),new Color(31,31,33));
    public static final LightDarkColor PANEL_BACKGROUND_MEDIUM= new LightDarkColor(new Color(245,245,245),new Color(33,36,38));
    public static final LightDarkColor PANEL_BACKGROUND_DARKER = new LightDarkColor(new Color(239,239,242),new Color(42,43,45));
    public static final LightDarkColor PANEL_BACKGROUND_DARK = new LightDarkColor(new Color(231,231,231),new Color(49,50,52));
    public static final LightDarkColor PANEL_BACKGROUND_DARKERER = new LightDarkColor(new Color(210,210,210),new Color(56,57,59));
    public static final LightDarkColor PANEL_BACKGROUND_DARKEST = new LightDarkColor(new Color(200,200,200),new Color(76,76,79));
    /**
     * Reads PANEL_BACKGROUND_LIGHT.dark, which works only because that field is declared above. If
     * it were moved earlier, the field would still be null during class initialization and the
     * LightDarkColor constructor would throw. Result: white in the light theme, 31,31,33 in the
     * dark theme.
     */
    public static final LightDarkColor PANEL_BACKGROUND_WHITE = new LightDarkColor(Color.WHITE, PANEL_BACKGROUND_LIGHT.dark);


    public static enum ColorType {
        LIGHT, DARK;
        /**
         * Reads the switch on every call, whereas a LightDarkColor's painted value was fixed when
         * it was built.
         */
        public static ColorType getCurrent() {
            if (OEMSwitches.DARK_THEME)
                return ColorType.DARK;
            return ColorType.LIGHT;
        }
        public boolean isLight() { return this == LIGHT; }
        public boolean isDark() { return this == DARK; }
    }

    /**
     * A Color whose own RGB value is the light or dark variant, chosen once in the constructor
     * from OEMSwitches.DARK_THEME. Painting with it directly uses that choice, while get() returns
     * either stored variant. Example: new LightDarkColor(white, black) paints white when the
     * switch is off and black when it is on.
     */
    public static class LightDarkColor extends Color {
        
        private final Color light, dark;
        
        public LightDarkColor(Color light, Color dark) {
            // Both arguments are dereferenced here, so neither light nor dark may be null. Any
            // alpha is carried over by getRGB and kept by the hasalpha flag of the Color(int, boolean)
            // constructor.
            super(OEMSwitches.DARK_THEME?  dark.getRGB() : light.getRGB(), true);
            this.light = light;
            this.dark = dark;
        }

        /**
         * DARK returns the dark variant, and LIGHT falls through to default and returns the light
         * one. A null argument makes the enum switch throw NullPointerException.
         */
        public Color get(ColorType type) {
            switch (type) {
                case DARK: return dark;
                default: return light;
            }
        }
    }
    
    public static final Color METRICS_GRAPH_BACKGROUND = new LightDarkColor(Color.white, Color.BLACK);
    public static final Color BLACK_BLUE = new Color(49, 51, 59);
    public static final Color CHAT_MESSAGE_BLUE = new LightDarkColor(new Color(52, 67, 118), new Color(180,214,255));
    public static final Color PANEL_BACKGROUND_BLUE = new Color(201, 219, 239);
    public static final Color PANEL_BACKGROUND_BLUE_LIGHTER = new LightDarkColor(new Color(236, 245, 255), new Color(41,60,73));
    public static final Color TAG_COLOUR_BLUE = new LightDarkColor(new Color(205,222,255), new Color(77,107,133));
    public static final Color PANEL_BACKGROUND_GREEN = new Color(204,239,213);
    public static final Color TAG_BACKGROUND = new Color(230,235,240);
    public static final Color AD_TAG = ROW_SELECTION_BACKGROUND;

    public static final Border PANEL_EMPTY_BORDER = SHBorderFactory.createEmptyBorder(5,5,5,5);
    public static final Border BUTTON_BAR_BORDER = SHBorderFactory.createEmptyBorder(6,6,6,6);

    public static final Color BUTTON_BAR_BACKGROUND = PANEL_BACKGROUND_DARK;
    public static final Color BUTTON_BAR_BACKGROUND_LARGE = PANEL_BACKGROUND_DARKER;

    public static final LightDarkColor JPANEL_BACKGROUND_COLOR_BLUE_DARKER = new LightDarkColor(new Color(99,135,197), new Color(58,94,131));
    public static final LightDarkColor THEME_COLOR_FILL = new LightDarkColor(new Color(201,219,239), new Color(211,209,209));
    public static final Color THEME_COLOR_GRAY = new Color(128,136,145);
    public static final Color THEME_COLOR_BORDER = new Color(118,151,204);
    /**
     * The dark side is itself a LightDarkColor whose RGB is already fixed to the theme, so this
     * paints 31,31,33 in the dark theme and white in the light theme.
     */
    public static final Color TECH_BACKGROUND = new LightDarkColor(Color.white, SHStyle.PANEL_BACKGROUND_LIGHT);

    public static final Color CHAT_BACKGROUND_COLOR_BLUE = new Color(240,240,240);
    public static final LightDarkColor BORDER_COLOR = new LightDarkColor(new Color(200, 200, 200),new Color(80,80,80));
    public static final LightDarkColor BORDER_COLOR_LIGHTER = new LightDarkColor(new Color(220, 220, 220),new Color(70,70,70));
    public static final LightDarkColor BORDER_COLOR_LIGHT = new LightDarkColor(new Color(238, 241, 242),new Color(50,50,50));

    /**
     * Inverted relative to BORDER_COLOR: dark grey in the light theme and light grey in the dark
     * theme.
     */
    public static final LightDarkColor BORDER_COLOR_DARK = new LightDarkColor(new Color(50, 50, 50),new Color(200,200,200));
    public static final LightDarkColor EXAMPLE_TEXT_COLOR_DARKER = new LightDarkColor(new Color(40, 40, 40),new Color(200,200,200));
    public static final LightDarkColor EXAMPLE_TEXT_COLOR = new LightDarkColor(new Color(80, 80, 80),new Color(160,160,160));
    public static final LightDarkColor EXAMPLE_TEXT_COLOR_LIGHT = new LightDarkColor(new Color(120,120,120),new Color(140,140,140));
    public static final LightDarkColor EXAMPLE_TEXT_COLOR_LIGHTEST = new LightDarkColor(new Color(160, 160, 160),new Color(120,120,120));


    /**
     * Sizes are kept as floats after scaling, separate from the Font constants above.
     */
    public static final float EXAMPLE_TEXT_FONT_SIZE = SimpleHelpLookAndFeel.scale(10f);
    public static final LightDarkColor ERROR_TEXT_COLOR = new LightDarkColor(new Color(188,36,16),new Color(223,107,103));
    public static final Color WARNING_TEXT_COLOR = new Color(201, 170, 0);
    public static final Color OK_TEXT_COLOR = new Color(3, 145, 17);
    public static final Color BLUE_TEXT_COLOR = new Color(119,149,215);
    public static final Color WHITE_TEXT_COLOR_ALWAYS = new Color(255, 255, 255);

    public static final Color RW_PURPLE = new Color(129, 127, 192);

    public static final float LARGE_FONT_SIZE = SimpleHelpLookAndFeel.scale(16f);
    public static final float SMALL_FONT_SIZE = SimpleHelpLookAndFeel.scale(12f);

    public static final Color LIGHT_GRAY_HORIZONTAL_LINE = new LightDarkColor(new Color(220, 220, 220),new Color(60,60,60));

    public static final int SMALL_BUTTON_HEIGHT = SimpleHelpLookAndFeel.scale(20);

    public static final Color NOTIFICATIONS_CIRCLE = new Color(255,127,0);

    /**
     * One shared border instance with normal padding: darker red in the light theme, 223,107,103
     * in the dark theme.
     */
    public static final SHTextFieldBorder TEXTFIELDBORDER_RED = new SHTextFieldBorder(new LightDarkColor(Color.red.darker(), new Color(223,107,103)));

    public static final Color SLACK_STYLE_DARK_BACKGROUND = new Color(0x1b2024);

    public static final Color WARNING_GRADIENT_COLOR_YELLOW = new LightDarkColor(new Color(0xFFDC4F), new Color(180,153,41));
    public static final Color WARNING_GRADIENT_COLOR_YELLOW_LIGHTER = new LightDarkColor(new Color(0xFFFBBA), new Color(164,136,43));
    public static final Color WARNING_GRADIENT_COLOR_YELLOW_BG = new LightDarkColor(new Color(0xFFFCF4), new Color(73,68,26));
    public static final Color WARNING_GRADIENT_COLOR_ORANGE = new LightDarkColor(new Color(0xFFA44D), new Color(175,102,33));
    public static final Color WARNING_GRADIENT_COLOR_ORANGE_LIGHTER =new LightDarkColor(new Color(0xffC699), new Color(199,121,59));
    public static final Color WARNING_GRADIENT_COLOR_RED = new LightDarkColor(new Color(0xE75F52), new Color(141,42,33));
    public static final Color WARNING_GRADIENT_COLOR_RED_LIGHTER = new LightDarkColor(new Color(0xFFE6E6),new Color(167,48,42));
    public static final Color WARNING_GRADIENT_COLOR_RED_BG = new LightDarkColor(new Color(0xFFF4F4), new Color(73,26,26));
    public static final Color WARNING_GRADIENT_COLOR_BLUE = new LightDarkColor(new Color(0x42A6DD), new Color(36,115,158));
    public static final Color WARNING_GRADIENT_COLOR_BLUE_LIGHTER = new LightDarkColor(new Color(0xB8E8FF), new Color(45,125,170));
    public static final Color WARNING_GRADIENT_COLOR_BLUE_BG = new LightDarkColor(new Color(0xF9F9FF),new Color(26,34,73));
    public static final Color POPUP_BORDER_COLOR = new LightDarkColor(new Color(179,195, 226), new Color(128,136,145));
    /**
     * The alpha of 100 carries into the painted colour because the LightDarkColor constructor
     * passes hasalpha as true.
     */
    public static final Color NOTIFICATION_SHADOW = new LightDarkColor(new Color(200, 200, 200, 100), new Color(100,100,100, 100));

    public static final Color MINI_PROGRESS_FILL = new Color(102,136,186);

    public static final Color TABLE_BORDER_DARK = new LightDarkColor(new Color(220,230,240), new Color(50,50,50));
    /**
     * Picks its colour directly from the switch instead of using a LightDarkColor; the two values
     * equal the dark and light variants of PANEL_BACKGROUND_LIGHT.
     */
    public static final MatteBorder lightTopBorder = SHBorderFactory.createMatteBorder(1, 0, 0, 0, OEMSwitches.DARK_THEME ? new Color(31,31,33) : new Color(252,252,252));
    public static final MatteBorder darkTopBorder = SHBorderFactory.createMatteBorder(1, 0, 0, 0, TABLE_BORDER_DARK);
    public static final MatteBorder darkBottomBorder = SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.PANEL_BACKGROUND_DARK);

    public static final Color SIMPLE_TAB_BACKGROUND_LIGHT = Color.white;
    public static final Color SIMPLE_TAB_BACKGROUND_DARK = SHStyle.PANEL_BACKGROUND_LIGHT;


    public static final Color TEXT_FIELD_BORDER = new Color(139,158,186);


    public static final RoundRectBorder ROUNDRECTBORDER = new RoundRectBorder(new LightDarkColor(new Color(200,200,200),new Color(80,80,80)), 4, 0, SHStyle.PANEL_BACKGROUND_DARKER);

    static {
        // Runs after ROUNDRECTBORDER is assigned because static blocks and field initializers
        // execute in source order; placed above the field, it would dereference null.
        ROUNDRECTBORDER.setWidth(1f);
    }

    /**
     * Takes Panel.background from UIManager at class load, so it reflects the defaults installed
     * at that moment; UIManager.getColor returns null if the key is unset then.
     */
    public static final RoundRectBorder ROUNDRECTBORDER_INV = new RoundRectBorder(new LightDarkColor(new Color(200,200,200),new Color(80,80,80)), 4, 0, UIManager.getColor("Panel.background"));

    public static final RoundRectBorder ROUNDRECTBORDER_THICKER = new RoundRectBorder(new LightDarkColor(new Color(150,150,150),new Color(80,80,80)), 4, 0, SHStyle.PANEL_BACKGROUND_DARK);
    static {
        // Same ordering rule as the first block; this border gets width 4 instead of 1.
        ROUNDRECTBORDER_THICKER.setWidth(4f);
    }


    /**
     * The light side is EXAMPLE_TEXT_COLOR, whose RGB is already themed, so this paints 80,80,80
     * in the light theme and 220,220,220 in the dark theme.
     */
    public static final Color TABLE_HEADER_FOREGROUND = new LightDarkColor(EXAMPLE_TEXT_COLOR, new Color(220,220,220));
    public static void setScrollPaneIncrements(JScrollPane sp) {
        // Both bars get the same unit increment of 8 after scaling; the pane and both of its
        // scroll bars must be non-null.
        sp.getVerticalScrollBar().setUnitIncrement(SimpleHelpLookAndFeel.scale(8));
        sp.getHorizontalScrollBar().setUnitIncrement(SimpleHelpLookAndFeel.scale(8));
    }


    public static final int ARC = SimpleHelpLookAndFeel.scale(8);


    public static final Color WEBPAGE_HEADER = new Color(244, 242, 254);


    // grid
    public static final Color FG_GRID_HEADER =                                  Color.white;
    /**
     * The grid colours are aliases: the header and selected cells share
     * JPANEL_BACKGROUND_COLOR_BLUE_DARKER, and today's date keeps ERROR_TEXT_COLOR whether or not
     * it is selected.
     */
    public static final Color BG_GRID_HEADER =                                  JPANEL_BACKGROUND_COLOR_BLUE_DARKER;
    public static final Color FG_GRID_TODAY =                                   ERROR_TEXT_COLOR;
    public static final Color BG_GRID =                                         PANEL_BACKGROUND_WHITE;
    public static final Color BG_GRID_NOT_SELECTABLE =                          SHStyle.PANEL_BACKGROUND_LIGHT;

    public static final Color FG_GRID_SELECTED =                                Color.WHITE;
    public static final Color BG_GRID_SELECTED =                                JPANEL_BACKGROUND_COLOR_BLUE_DARKER;

    public static final Color FG_GRID_TODAY_SELECTED =                          ERROR_TEXT_COLOR;
    public static final Color BG_GRID_TODAY_SELECTED =                          JPANEL_BACKGROUND_COLOR_BLUE_DARKER;

    public static final Color BG_TODAY_SELECTOR =                               PANEL_BACKGROUND_WHITE;

}
