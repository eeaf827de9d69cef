package utils.swing.customlaf;

/**
 * Lets the user override the automatic UI scaling with a fixed percentage.
 */
public class ScalingUtil {

    /**
     * Must run before any scaled constant (SHStyle, SHUI) is loaded to affect them.
     */
    public static void forceScalingPercentage(int percentage) {
        if (percentage <= 0)
            return;
        System.out.println("[ScalingUtil] Forcing scaling to " + percentage + "%");
        SimpleHelpLookAndFeel.setScalingFactor(percentage / 100d);
    }
}
