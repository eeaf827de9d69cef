package utils.swing.customlaf;

/**
 * Short name for the scaling helpers of SimpleHelpLookAndFeel.
 */
public class SHLF {

    public static int scale(int value) {
        return SimpleHelpLookAndFeel.scale(value);
    }

    public static float scale(float value) {
        return SimpleHelpLookAndFeel.scale(value);
    }
}
