package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The application's look and feel: Metal with the SH delegates, borders, icons, fonts and colours
 * installed over it, light or dark by OEMSwitches.DARK_THEME. It also holds the UI scaling factor.
 */
public class SimpleHelpLookAndFeel extends MetalLookAndFeel {

    private static volatile double scalingFactor = -1;

    /**
     * The factor is fixed at first use unless it was forced before; on Linux it follows the
     * screen resolution, elsewhere the JDK scales the whole UI itself.
     */
    public static double getScalingFactor() {
        if (scalingFactor < 0) {
            synchronized (SimpleHelpLookAndFeel.class) {
                if (scalingFactor < 0)
                    scalingFactor = detectScalingFactor();
            }
        }
        return scalingFactor;
    }

    static void setScalingFactor(double factor) {
        scalingFactor = factor;
    }

    private static double detectScalingFactor() {
        try {
            if (!GraphicsEnvironment.isHeadless() && System.getProperty("os.name", "").toLowerCase().contains("linux")) {
                double f = Toolkit.getDefaultToolkit().getScreenResolution() / 96d;
                return Math.max(1d, Math.round(f * 4) / 4d);
            }
        } catch (Throwable ex) {
            System.out.println("[SimpleHelpLookAndFeel] Unable to detect scaling: " + ex);
        }
        return 1d;
    }

    public static int scale(int value) {
        return (int) Math.round(value * getScalingFactor());
    }

    public static float scale(float value) {
        return (float) (value * getScalingFactor());
    }

    public static Dimension scaledDimension(int width, int height) {
        return new Dimension(scale(width), scale(height));
    }

    /**
     * The UI font at the given point size, scaled.
     */
    public static Font getFont(float size) {
        return new Font(Font.SANS_SERIF, Font.PLAIN, 12).deriveFont(scale(size));
    }

    @Override
    public String getName() {
        return "SH";
    }

    @Override
    public String getID() {
        return "SH";
    }

    @Override
    public String getDescription() {
        return "SH look and feel";
    }

    @Override
    protected void initClassDefaults(UIDefaults table) {
        super.initClassDefaults(table);
        String pkg = "utils.swing.customlaf.";
        table.putDefaults(new Object[] {
                "ButtonUI", pkg + "SHButtonUI",
                "ToggleButtonUI", pkg + "SHToggleButtonUI",
                "ScrollBarUI", pkg + "SHScrollBarUI",
                "ScrollPaneUI", pkg + "SHScrollPaneUI",
                "SeparatorUI", pkg + "SHSeparatorUI",
                "TableUI", pkg + "SHTableUI",
                "TextFieldUI", pkg + "SHTextFieldUI",
                "PasswordFieldUI", pkg + "SHPasswordFieldUI",
                "LabelUI", pkg + "SHLabelUI",
                "InternalFrameUI", pkg + "SHInternalFrameUI",
        });
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        super.initComponentDefaults(table);
        boolean dark = SHStyle.ColorType.getCurrent().isDark();
        FontUIResource font = new FontUIResource(getFont(12f));
        Enumeration<Object> keys = table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key instanceof String && ((String) key).endsWith(".font"))
                table.put(key, font);
        }
        Color background = new ColorUIResource(SHStyle.PANEL_BACKGROUND_MEDIUM);
        Color field = new ColorUIResource(SHStyle.PANEL_BACKGROUND_WHITE);
        Color text = new ColorUIResource(dark ? new Color(220, 220, 220) : new Color(30, 30, 30));
        Color selection = new ColorUIResource(SHStyle.SELECTION_BACKGROUND);
        String[] panels = {"Panel", "Viewport", "ScrollPane", "OptionPane", "CheckBox", "RadioButton", "Button",
                "ToggleButton", "Label", "TabbedPane", "Slider", "Separator", "SplitPane", "ToolBar", "MenuBar", "Menu",
                "MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem", "PopupMenu", "InternalFrame", "Desktop"};
        for (String p : panels) {
            table.put(p + ".background", background);
            table.put(p + ".foreground", text);
        }
        String[] fields = {"TextField", "PasswordField", "TextArea", "TextPane", "EditorPane", "FormattedTextField",
                "List", "Table", "Tree", "ComboBox"};
        for (String f : fields) {
            table.put(f + ".background", field);
            table.put(f + ".foreground", text);
            table.put(f + ".caretForeground", text);
            table.put(f + ".selectionBackground", selection);
            table.put(f + ".selectionForeground", new ColorUIResource(Color.WHITE));
        }
        table.put("control", background);
        table.put("text", field);
        table.put("textText", text);
        table.put("textInactiveText", new ColorUIResource(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT));
        table.put("Label.disabledForeground", new ColorUIResource(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT));
        table.put("Table.gridColor", new ColorUIResource(SHStyle.TABLE_ROW_BAND_COLOR));
        table.put("Table.focusCellHighlightBorder", new javax.swing.plaf.BorderUIResource.EmptyBorderUIResource(0, 0, 0, 0));

        table.put("CheckBox.icon", new SHCheckBoxIcon());
        table.put("RadioButton.icon", new SHRadioButtonIcon());
        table.put("TextField.border", new SHTextFieldBorder());
        table.put("PasswordField.border", new SHTextFieldBorder());
        table.put("FormattedTextField.border", new SHTextFieldBorder());
        table.put("Button.margin", new InsetsUIResource(scale(4), scale(12), scale(4), scale(12)));
        table.put("ScrollBar.width", scale(12));
        table.put("ScrollPane.border", new javax.swing.plaf.BorderUIResource.LineBorderUIResource(SHStyle.BORDER_COLOR));
    }
}
